/*
 * Checks, under Robolectric, how push messages travel through GcmIntentService to the status bar
 * and to the engine. Each test builds string extras with extras() and delivers them through
 * StartExample.push (broadcast, receiver, then service) or GcmIntentService.onLocalPush (direct
 * call). It then reads back the shadow notification manager and the "Unity" log tag, where
 * UnityPlayer.UnitySendMessage records each engine message. setUp puts ToyDsgUnityActivity on top
 * of the running task, so by default the app counts as in the foreground. Tests that need the
 * background switch the top activity, empty the task list or turn the screen off.
 */
package jp.co.callalin.dungeonstrikerg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private Context context;
	/**
	 * Shadow of the real notification service, so that posted notifications can be read back by
	 * id, by count or in posting order.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// The foreground checks in these tests read this task list; the last test shows that with
		// an empty list nothing reaches the engine.
		StartExample.setTopActivity(context, ToyDsgUnityActivity.class.getName());
	}

	/**
	 * Pairs are read as key, value, key, value. For example, extras("message", "Hi", "msgType",
	 * "1") gives two string entries. An odd count throws ArrayIndexOutOfBoundsException, because
	 * pairs[i + 1] runs past the end. Only strings go in, so typed values must be put afterwards.
	 */
	private static Bundle extras(String... pairs) {
		Bundle extras = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			extras.putString(pairs[i], pairs[i + 1]);
		}
		return extras;
	}

	/** The JSON of each message that reached the engine's NPAccount.OnReceiveNotification. */
	private static JSONObject engineGot(int index) throws Exception {
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		String prefix = "NPAccount.OnReceiveNotification ";
		// UnitySendMessage logs object, dot, method, a space, then the JSON, so the prefix is
		// stripped before parsing; the assertion fails if a different method was sent at that
		// index.
		assertTrue(sent.get(index).msg.startsWith(prefix));
		return new JSONObject(sent.get(index).msg.substring(prefix.length()));
	}

	@Test
	public void remotePushPostsANotificationAndReachesTheEngineInTheForeground() throws Exception {
		// The first posted push takes NOTIFICATION_BAR_ID, and the test expects the next one to
		// take id + 1.
		int id = GcmIntentService.NOTIFICATION_BAR_ID;
		StartExample.push(context, extras("message", "Hi", "msgType", "1", "senderNPSN", "42", "meta", "{\"a\":1}"));
		// The receiver took a wake lock through startWakefulService; by the time the service has
		// run, it must be released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Notification posted = notifications.getNotification(id);
		assertEquals("Toy Game", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TEXT));
		// The message fills both the short text and the expanded big text.
		assertEquals("Hi", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()),
				posted.getSmallIcon().getResId());
		// Tapping the notification must reopen ToyDsgUnityActivity.
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(ToyDsgUnityActivity.class.getName(), opens.getComponent().getClassName());
		// Because the activity is on top, the same push also reaches the engine as JSON carrying
		// message and senderNPSN.
		JSONObject json = engineGot(0);
		assertEquals("Hi", json.getString("message"));
		assertEquals("42", json.getString("senderNPSN"));

		StartExample.push(context, extras("message", "Again"));
		assertEquals("Again", notifications.getNotification(id + 1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void googleCommandsAndOtherMessageTypesAreNotShownAndReleaseTheWakeLock() {
		StartExample.push(context, extras("CMD", "RST_FULL", "from", "google.com/iid"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// getMessageType returns this extra and falls back to "gcm" only when it is absent, so
		// "deleted_messages" is neither posted nor sent, even with a message present; the wake
		// lock is still released.
		StartExample.push(context, extras("message_type", "deleted_messages", "message", "Hi"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, notifications.size());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	@Test
	public void isFromGoogleNeedsCmdAndAGoogleSender() {
		// Both a CMD extra and a sender of "google.com/iid" are needed: either one alone, or CMD
		// from a numeric sender, gives false.
		assertFalse(GcmIntentService.isFromGoogle(new Intent()));
		assertFalse(GcmIntentService.isFromGoogle(new Intent().putExtras(extras("from", "google.com/iid"))));
		assertFalse(GcmIntentService.isFromGoogle(new Intent().putExtras(extras("CMD", "RST", "from", "1234"))));
		assertTrue(GcmIntentService.isFromGoogle(new Intent().putExtras(extras("CMD", "RST", "from", "google.com/iid"))));
	}

	@Test
	public void localPushReachesTheEngineInTheForegroundAndIsPostedOtherwise() throws Exception {
		// A local push skips the receiver and the wake lock; in the foreground it goes to the
		// engine only and posts nothing.
		GcmIntentService.onLocalPush(context, extras("message", "Local"));
		assertEquals("Local", engineGot(0).getString("message"));
		assertEquals(0, notifications.size());

		// Another activity of the same package on top counts as background: the engine log stays
		// at one entry and the message is posted instead.
		StartExample.setTopActivity(context, "jp.co.callalin.dungeonstrikerg.OtherActivity");
		GcmIntentService.onLocalPush(context, extras("message", "Later"));
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		assertEquals("Later", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aScreenThatIsOffOrNoTaskOfItsOwnIsNotTheForeground() {
		// With the screen off, the game on top still counts as background, so the push is only
		// posted.
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		StartExample.push(context, extras("message", "Hi"));
		assertEquals(1, notifications.size());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		// With the screen on but no running task, the push is still only posted, which takes the
		// count to 2.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		StartExample.push(context, extras("message", "Started for the push"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(2, notifications.size());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	@Test
	public void engineJsonNestsObjectMetaKeepsStringMetaAndDefaultsMissingFields() throws Exception {
		Bundle withObject = extras("meta", "{\"a\":1}");
		// Typed values are added after extras(), since that helper stores only strings.
		withObject.putInt("notificationID", 5);
		withObject.putBoolean("repeat", true);
		withObject.putBoolean("isLocalPush", true);
		GcmIntentService.onLocalPush(context, withObject);
		// Meta that is not a JSON object is passed on as a plain string, while "{\"a\":1}" is
		// nested as an object.
		GcmIntentService.onLocalPush(context, extras("meta", "abc"));
		GcmIntentService.onLocalPush(context, new Bundle());

		JSONObject nested = engineGot(0);
		assertEquals(1, nested.getJSONObject("meta").getInt("a"));
		assertEquals(5, nested.getInt("notificationID"));
		assertTrue(nested.getBoolean("repeat"));
		assertTrue(nested.getBoolean("isLocalPush"));
		assertEquals("abc", engineGot(1).getString("meta"));
		// An empty bundle still yields every field: "" for the strings, 0 for notificationID and
		// false for the flags, rather than leaving them out.
		JSONObject empty = engineGot(2);
		assertEquals("", empty.getString("meta"));
		assertEquals("", empty.getString("msgType"));
		assertEquals("", empty.getString("senderNPSN"));
		assertEquals("", empty.getString("message"));
		assertEquals(0, empty.getInt("notificationID"));
		assertFalse(empty.getBoolean("repeat"));
		assertFalse(empty.getBoolean("isLocalPush"));
	}
}
