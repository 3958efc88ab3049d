package com.solbetor;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalmelio.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.startup_nav.MyControllersActivity;

// This service is started by the GcmBroadcastReceiver when GCM notifies us that a message has been received.
// It first populates the Intent with the message contents
// It then starts it up, which calls onHandleIntent

public class GcmIntentService extends IntentService {
	/**
	 * Fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Static so that a second "Answer" message arriving while one is being handled is dropped; it
	 * is cleared once the reconnect attempt returns.
	 */
	protected static boolean	g_bInHandler = false;
	private static final String TAG = null;

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
	  super("GcmIntentService");
	  System.out.println("#################### ctor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("#################### onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; message types not
			 * handled here are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString(), "error", extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString(), "error", extras);
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.keySet());

				String szPost  = extras.getString("msg");
				String szConnectName = extras.getString("cid");
				String szConnectPass = extras.getString("pw");
				String szVerb  = extras.getString("act");

				// Empty strings count as absent, so the check below needs all four fields to be
				// non-empty.
				if(szPost != null && szPost.length() < 1) {
					szPost = null;
				}
				if(szConnectName != null && szConnectName.length() < 1) {
					szConnectName = null;
				}
				if(szConnectPass != null && szConnectPass.length() < 1) {
					szConnectPass = null;
				}
				if(szVerb != null && szVerb.length() < 1) {
					szVerb = null;
				}
				// A message missing any of the four fields posts nothing; only the wake lock
				// release at the end runs.
				if (szVerb != null && szPost != null && szConnectName != null && szConnectPass != null) {
					if (szVerb.equals("Answer")) {
						// A duplicate "Answer" releases its wake lock and returns before any
						// reconnect.
						if (g_bInHandler) {
							System.err.println("ERROR: Already handling a message, bailing...");
							GcmBroadcastReceiver.completeWakefulIntent(intent);
							return;
						}
						g_bInHandler = true;

						GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_G;
						GConnectActivity.Init(getBaseContext());

						System.out.println("GcmIntentService::onHandleIntent calling ExecuteReconnect");
						// The viewer starts only when the reconnect returns true; on false the
						// wake lock is released, the flag cleared and no notification posted.
						if(HLCommunicationServer.instance().ExecuteReconnect(getBaseContext(), null, szConnectName, szConnectPass)) {
							// starts the viewer afterwards...
							GViewerActivity.g_bTerminateOnDisconnect = true;

							Intent ViewerIntent = new Intent(getBaseContext(), GViewerActivity.class);
							// Needed because the activity is started from a service context rather
							// than an activity.
							ViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The viewer receives the same msg, cid, pw and act values.
							ViewerIntent.putExtras(extras);

							// Explicitly specify that GcmIntentService will finish the processing of the message.
							GcmBroadcastReceiver.completeWakefulIntent(intent);

							Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
							if(v != null) {
								// No delay, then vibrate 500 ms; -1 plays the pattern once without
								// repeating.
								long lPattern[] = {0,500,0};
								v.vibrate(lPattern, -1);
							}

							getApplication().startActivity(ViewerIntent);
						} else {
							GcmBroadcastReceiver.completeWakefulIntent(intent);
						}
						g_bInHandler = false;
						return;
					}

					if(szPost != null) {
						// The connection name from "cid" becomes the notification title.
						sendNotification(szPost, szConnectName, extras);

						Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
						if(v != null) {
							// Two 250 ms pulses with a 250 ms pause between them, not repeated.
							long lPattern[] = {0,250,250,250};
							v.vibrate(lPattern, -1);
						}
					}
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String szControllerName, Bundle extras) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping the notification opens the controller list
		Intent ConnectIntent = new Intent(this, MyControllersActivity.class);
		ConnectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ConnectIntent.putExtras(extras);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest message's.
		PendingIntent MyPendingIntent =
			PendingIntent.getActivity(this, 0, ConnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.g_notify)
		.setContentTitle(szControllerName)
		.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(msg))
			.setSound(alarmSound)
			.setContentText(msg);

		mBuilder.setContentIntent(MyPendingIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
