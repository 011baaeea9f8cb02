package jp.co.callalin.dungeonstrikerg;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The start: Robolectric, the host, launches the activity with the link given as -Dlink, the example
 * calls what Unity calls and delivers the push given as -Dmessage, and prints each answer (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * Names the package in the shadowed package info, in the task's top component and in the
	 * broadcast's package and category.
	 */
	static final String PACKAGE = "jp.co.callalin.dungeonstrikerg";

	/** The device's state that the jobs read: the package's signing certificate and the network's country. */
	static void setDevice(Context context, Signature[] signatures, String networkCountry) {
		// The package manager returns this mutable record, so getKeyHash later reads these
		// signatures; tests also pass null or an empty array here.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
		info.signatures = signatures;
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountry);
	}

	/** Puts the given activity on top of the running task. */
	static void setTopActivity(Context context, String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(PACKAGE, className);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Delivers a push as the push service would, then runs the service that the receiver started. */
	static void push(Context context, Bundle extras) {
		// The action is the one GCM pushes use; setPackage confines delivery to this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(PACKAGE).addCategory(PACKAGE);
		context.sendOrderedBroadcast(push.putExtras(extras), null);
		// The broadcast is delivered on the main looper, so idling runs the receiver. The receiver
		// queues the service start, which getNextStartedService then returns with its component
		// set to GcmIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf((Application) context).getNextStartedService();
		// Robolectric does not run a started service by itself, so the service is built from that
		// intent, and handleIntent runs its work synchronously before push returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		// A fixed certificate and the country "kr" give getKeyHash and GetCountryCodeNetwork
		// something to print.
		setDevice(context, new Signature[] {new Signature("0123456789abcdef".getBytes())}, "kr");
		setTopActivity(context, ToyDsgUnityActivity.class.getName());
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", "x://open")));
		ToyDsgUnityActivity activity = Robolectric.buildActivity(ToyDsgUnityActivity.class, launch).setup().get();

		System.out.println("GetArgumentWhenStart_on_AD: " + activity.GetArgumentWhenStart_on_AD());
		System.out.println("m_hackDetected: " + activity.m_hackDetected + ", m_code: " + activity.m_code + ", m_info: " + activity.m_info);
		activity.SetUserInfoOnXigncode("user-1");
		System.out.println("GetCookie: \"" + activity.GetCookie("seed") + "\"");
		System.out.println("GetCountryCodeNetwork: " + activity.GetCountryCodeNetwork());
		System.out.println("GetCountryCodeLocale: " + activity.GetCountryCodeLocale());
		// print rather than println, because the key hash already ends in a newline.
		System.out.print("getKeyHash: " + ToyDsgUnityActivity.getKeyHash(activity));

		Bundle extras = new Bundle();
		extras.putString("message", System.getProperty("message", "Hello"));
		extras.putString("msgType", "1");
		// The text sits in "message" with msgType "1", the same shape as the remote push in
		// GcmIntentServiceTest.
		push(context, extras);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Engine got: " + item.msg);
		}
	}
}
