package jp.co.callalin.dungeonstrikerg;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Static counter starting at 1. Each notification takes the current value, then bumps it, so
     * notifications never replace one another. It restarts at 1 whenever the process is recreated.
     */
    public static int NOTIFICATION_BAR_ID = 1;
    public static final String TAG = "GCM Demo";
    
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Just ignore any message
             * types you're not interested in, or that you don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
            	if (isFromGoogle(intent)) {
            		// Messages whose extras hold CMD and a "from" containing "google" are only
            		// logged, never shown.
            		Log.i(TAG, "Messsage from google");
            	} else {
            		// Unlike onLocalPush, a remote push always posts a notification, and when in
            		// the foreground it is also forwarded to Unity.
            		sendNotification(this, extras);
					// PUSH 받고 앱이 실행중이면 OnReceiveNotification() 호출
					if (isRunningForeground(this)) {
						// Goes to the Unity object "NPAccount", method "OnReceiveNotification",
						// with the JSON built by convertBundleToJsonString.
						UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification",
								convertBundleToJsonString(extras));
					}
            	}
                Log.i(TAG, "Received: " + extras.toString()); // DEBUG
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Handles a local push: forwards it to Unity when the app is in the
     * foreground, otherwise shows a notification.
     */
    public static void onLocalPush(Context ctx, Bundle extras) {
		// PUSH 받고 앱이 실행중이면 OnReceiveNotification() 호출
		if (isRunningForeground(ctx)) {
			UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(extras));
		} else {
			sendNotification(ctx, extras);
		}
	}
    
    /**
     * Icon and title are looked up by resource name in the fixed package. The body is the
     * "message" extra.
     */
    private static void sendNotification(Context ctx, Bundle msg) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        int curNotiID = NOTIFICATION_BAR_ID;
        NOTIFICATION_BAR_ID++;

        Intent intent = new Intent(ctx, ToyDsgUnityActivity.class);
        // The per-notification request code keeps PendingIntents distinct, because with flags 0 an
        // equal Intent under the same code would reuse the existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, curNotiID, intent, 0);

        int resID = ctx.getResources().getIdentifier("notification_icon", "drawable", "jp.co.callalin.dungeonstrikerg");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(resID)
                .setContentTitle(ctx.getResources().getString(ctx.getResources().getIdentifier("app_name", "string", "jp.co.callalin.dungeonstrikerg")))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getString("message")))
                .setContentText(msg.getString("message"));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(curNotiID, mBuilder.build());
    }
    
    /**
     * Missing strings become "", a missing notificationID becomes 0, and missing booleans become
     * false. A meta of "{\"a\":1}" is nested as an object, meta "abc" stays a string, and other
     * failures such as a null meta store "".
     */
    private static String convertBundleToJsonString(Bundle extras) {
		JSONObject rootObject = new JSONObject();
		
		String meta = extras.getString("meta");
		String msgType = extras.getString("msgType");
		String senderNPSN = extras.getString("senderNPSN");
		String message = extras.getString("message");
		int notificationID = extras.getInt("notificationID");
		boolean repeat = extras.getBoolean("repeat");
		boolean isLocalPush = extras.getBoolean("isLocalPush");
		try {
			rootObject.put("msgType", msgType != null ? msgType : "");
			rootObject.put("senderNPSN", senderNPSN != null ? senderNPSN : "");
			rootObject.put("message", message != null ? message : "");
			rootObject.put("notificationID", notificationID);
			rootObject.put("repeat", repeat);
			rootObject.put("isLocalPush", isLocalPush);
			try {
				// JSON 오브젝트가 있으면
				JSONObject json = new JSONObject(meta);
				rootObject.put("meta", json);
			} catch (JSONException e) {
				// String 이면
				rootObject.put("meta", meta);
			} catch (Exception e) {
				// meta 가 null 인 경우
				rootObject.put("meta", "");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return rootObject.toString();
	}
    
    private static boolean isRunningForeground(Context context) {
		// Counts as foreground only when the screen is on and the top task's top activity is the
		// launcher activity. Any other activity on top, or no task at all, counts as background.
		return isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context));
	}
    
    private static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/* 사용 안함 */
	private static String getTopActivityPackageName(Context con) {
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) con
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
	}

	private static String getTopActivity(Context con) {
		// The list is empty when the app has no task of its own, e.g. a process started only for a push.
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) con
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		return tasks.isEmpty() ? null : tasks.get(0).topActivity.getClassName();
	}
	
	private static String getMainActivity(Context ctx) {
		String pName = ctx.getPackageName();
		Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pName);
		return launchIntent.getComponent().getClassName();
	}

	public static boolean isFromGoogle(Intent intent) {
		Bundle extra = intent.getExtras();
		if (extra == null)
			return false;
		// Both CMD and "from" must be present; "from" alone is not enough.
		if (extra.containsKey("CMD") && extra.containsKey("from"))
			if (extra.getString("from").contains("google"))
				return true;
		return false;
	}
}
