/*
 * Handles incoming push messages for the signed-in user. onMessageReceived first restores the
 * current user into the shared Singleton if needed. It then checks that user against the stored
 * "userid" preference and dispatches on the "action" extra. Message pushes start network fetches,
 * raise the unread count and post an inbox-style notification through sendNotification; block and
 * unblock pushes edit the Singleton's who-blocked-me collection. Live-call pushes on Lollipop and
 * later post a call notification unless the call screen is on top, then post an event on the
 * default EventBus; appHasStarted and isActivityRunning read the running task list to choose
 * targets.
 */
package gr.fenlavel.lola.Services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import gr.fenlavel.lola.ConversationActivity;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.MainActivity;
import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Splash;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import gr.fenlavel.lola.VideocallActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GcmIntentService extends GcmListenerService {

	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;
	static final String GROUP_KEY_MSGS = "group_key_messages";
	private NotificationManager mNotificationManager;
	private PowerManager powerManager;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final int VISIBILITY_PUBLIC = 1;
	/**
	 * Counts message notifications posted by this service instance; sendNotification raises it
	 * before building the title, so the first gives "1 new message" and the third "3 new
	 * messages". Nothing shown resets it.
	 */
	int counter = 0;
	private String userloggedin;
	/**
	 * Reread from the "Notifications" preference, default true, on every push; after a message
	 * push it is set back to false until the next push reads it again.
	 */
	private boolean notsEnabled = false;
	private boolean activityVisible = false;
	Utilities mUtilities;
	Lolas currUser;
	private String TAG = GcmIntentService.class.getSimpleName();

	@Override
	public void onMessageReceived(String from, Bundle extras) {

		// A new Utilities is made for each push, and when no user is held in memory, the user is
		// rebuilt from the local database record for the saved id and stored in the Singleton so
		// later code sees it.
		mUtilities = new Utilities(this);

        currUser = mUtilities.getCurrentUser();
        if (currUser == null) {
            //getting the user info back from the local database
            String userid = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE).getString("userid", "none");
            CurrUser myuserinDB = mUtilities.getCurrentUserFromDB(userid);
            if (myuserinDB != null) {
                currUser = mUtilities.userFromDBtoLola(myuserinDB);
                Singleton.getInstance(this).setCurrLola(currUser);
            }
        }

		Log.d("VideoCallTest GCM","User just got a message!");

		notsEnabled = getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE).getBoolean("Notifications", true);
		userloggedin = getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE).getString("userid", "none");
		String actionType;

		extras.getString("callerPic");
		// The push is handled only when a user is known and its id equals the saved "userid"
		// preference; otherwise nothing happens.
		if (currUser != null && (userloggedin.equals(currUser.getUserid()))) {

			actionType = extras.getString("action");

			// Action values other than the four cases fall through with no effect; a push without
			// an "action" extra makes the switch on a null string throw.
			switch (actionType) {
				case "message":
					// Messages whose sender name equals the current user's username are ignored.
					if(!extras.getString("from_user").equals(currUser.getUsername())){
                        String lastTimestamp = null;
                        // The latest-message marker comes from the Singleton when it holds one,
                        // otherwise from the local store for this user, and is passed with "1000"
                        // to startFindNewMessages.
                        if(Singleton.getInstance(this).getLastMessageGot() == null) {
                            lastTimestamp = mUtilities.getLastMsgID(currUser.getUserid());
                        }else{
                            lastTimestamp = Singleton.getInstance(this).getLastMessageGot();
                        }

						NetworkOperationsService.startFindFirstFiftyMsgs(this, currUser.getUserid(), null, "initial");

						Log.d("GCM", "Simple message---> " + extras.toString());
						// The unread count held in the Singleton rises by one for each message
						// push from another user.
						int newmsgs = Singleton.getInstance(this).getNewMessages();
						Singleton.getInstance(this).setNewMessages(newmsgs + 1);
						NetworkOperationsService.startFindNewMessages(this, currUser.getUserid(), lastTimestamp, "1000");

						if (notsEnabled) {
							sendNotification(extras);
						}

						// Leaves notifications off for the rest of this push; the next push
						// rereads the preference.
						notsEnabled = false;
					}
					break;
				case "block":
					Log.d("GCM", "Block Message ---> someone blocked me! " + extras.toString());
					// sendNotification checks this collection against the "senderId" extra, so
					// senders added here get no message notification until an "unblock" push
					// removes them.
					Singleton.getInstance(this).getWhoBlockedMe().add(extras.getString ("foruserid"));
					break;
				case "liveCall":
					Log.d("VideoCallTest","Video Call message ---> notification for video call received : " + extras.toString());
					// Live calls are acted on only from API 21 up; older devices ignore the push.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Log.d("VideoCallTest", "sdk is appropriate for a video call");

						// The notification is posted only when VideocallActivity is not the top
						// activity; the EventBus event is posted in both cases with false.
						if (!isActivityRunning(VideocallActivity.class)) {
							Log.d("VideoCallTest"," activity isn't running");
							notifyForLiveCall(extras);
							activityVisible = false;
						}
						EventBus.getDefault().post(new EventsProvider.NotifyForLiveCallNotificationEvent(extras,false));
					}
					break;

				case "unblock":
					Singleton.getInstance(this).getWhoBlockedMe().remove(extras.getString("foruserid"));
					Log.d("GCM", "Unblock Message ---> size of blocked : " + Singleton.getInstance(this).getWhoBlockedMe().size());
					break;

			}
		}
	}

    /**
     * Builds a maximum-priority notification whose tap opens VideocallActivity with caller and
     * room details from the push. The keys forUserId, callerName, callerId, callerPic, roomId and
     * message must all be present, since toString() is called on each value.
     */
    private void notifyForLiveCall(Bundle data){
        Log.d("VideoCallTest","time to notify the user for the call");
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    if(!powerManager.isInteractive()){ // if screen is not already on, turn it on (get wake_lock)
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Video-Call");
            // The lock is released right after acquiring; ACQUIRE_CAUSES_WAKEUP turns the screen
            // on at the acquire.
            wl.acquire();
            wl.release();
        }

        Intent intent = new Intent(this, VideocallActivity.class);
		intent.putExtra("called", data.get("forUserId").toString());
		intent.putExtra("callerUsername", data.get("callerName").toString());
		intent.putExtra("caller", data.get("callerId").toString());
		intent.putExtra("callerpicture", data.get("callerPic").toString());
		intent.putExtra("roomId", data.get("roomId").toString());
		intent.putExtra("call_from_notifications", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The caller id parsed as an int is the request code, so each caller gets a separate
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras on a repeat call; a
        // non-numeric id throws NumberFormatException.
        PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.valueOf(data.get("callerId").toString()), intent,
               PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
				        .setSmallIcon(R.drawable.lolapushicon)
						.setContentTitle(data.get("message").toString())
						.setContentText("Tap to answer.")
                        .setContentIntent(contentIntent)
                        .setPriority(Notification.PRIORITY_MAX)
						.setSound(alarmSound);


		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		// Posting depends on the preference read earlier in this push, and the caller id is the
		// notification id, so a new call from the same caller replaces the older notification.
		if(notsEnabled){
            notsEnabled = false;
		    notificationManager.notify(Integer.parseInt(data.get("callerId").toString()), mBuilder.build());

	    }


    }

	/**
	 * Posts or replaces one notification per sender for a message push, unless the sender is in
	 * the blocked collection or the push's "to_user" differs from the current username.
	 */
	private void sendNotification(Bundle msg) {


		counter++;



        String sender = msg.getString("from_user");
        String thumbpath = msg.getString("senderThumbPath");
        String senderID = msg.getString("senderId");
		String receiver = msg.getString("to_user");

		Log.e("GCM sender", senderID);

        // This fallback uses only the in-memory user from Utilities, not the database lookup done
        // in onMessageReceived.
        if(currUser == null){
            mUtilities = new Utilities(this);
            currUser = mUtilities.getCurrentUser();
        }

		// The receiver match ignores case and outer spaces, so " User1 " matches a username of
		// "user1".
		if (!Singleton.getInstance(this).getWhoBlockedMe().contains(senderID) && currUser.getUsername().toLowerCase().trim().equals(receiver.toLowerCase().trim())){

			Intent notificationIntent;

			// A tap opens ConversationActivity when the task list shows MainActivity at the base
			// or on top, else Splash.
			if (appHasStarted()) {
				notificationIntent = new Intent(getApplicationContext(), ConversationActivity.class); // Gcm
			} else {
				notificationIntent = new Intent(getApplicationContext(), Splash.class); // Gcm
			}
			// The target activity receives action "Gcm" with the sender id, thumbnail path and
			// sender name as extras.
			notificationIntent.setAction("Gcm");
			notificationIntent.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", senderID);
			notificationIntent.putExtra("fenlavel.lola.gr.TEMP", thumbpath);
			notificationIntent.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE2", sender);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			int icon = R.drawable.lolapushicon;        // icon from resources
			long when = System.currentTimeMillis();         // notification time

			String ms;
			if (counter == 1) {
				ms = "1 new message";
			} else {
				ms = counter + " new messages";

			}
			Log.e("Gcm sender counter", "current counter---> " + counter);

			NotificationCompat.Builder not = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle(ms)
					.setSmallIcon(icon)
					.setStyle(new NotificationCompat.InboxStyle()
							.addLine("from " + sender)
							.setBigContentTitle("New Lola Message")
							.setSummaryText(msg.getString("to_user"))
					).setWhen(when).setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true);

			// The sender id is both the request code here and the notification id below, so each
			// sender has one notification. A new message from that sender replaces it, while the
			// title count covers all senders.
			PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(senderID),
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = not.build();
			// Pink LED blinking 1000 ms on and 300 ms off.
			notification.ledARGB = Color.rgb(255, 51, 153);
			notification.ledOnMS = 1000;
			notification.ledOffMS = 300;

			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// FLAG_ONLY_ALERT_ONCE keeps a replacement of an existing notification with the same
			// id from sounding again.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notification.contentIntent = pintent;
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			notificationManager.notify(Integer.valueOf(senderID), notification);


		}
	}

	/**
	 * Handles a login result posted on EventBus; a result of 0 opens MainActivity with CLEAR_TOP,
	 * and any other value does nothing.
	 */
	@Subscribe
	public void onEvent(EventsProvider.LoginSuccessEvent e){
		int result = e.result;
		if (result == 0) {
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}

	}



	/**
	 * Reads the front task from up to 10 running tasks. It returns true when MainActivity is the
	 * base with 2 to 4 activities, or the only activity and on top. Example: MainActivity then
	 * ConversationActivity gives 2 activities with MainActivity as base, so true.
	 */
	private boolean appHasStarted() {
		boolean returner = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
		if ((taskList.get(0).numActivities == 3 || taskList.get(0).numActivities == 2 || taskList.get(0).numActivities == 4) && taskList.get(0).baseActivity.getClassName().equals(MainActivity.class.getName())) {
			// This is not the last activity in the stack so...
			Log.i(TAG, "This is not the last activity in the stack");
			returner = true;
		} else if (taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(MainActivity.class.getName())) {
			returner = true;
		} else {
			returner = false;
		}
		return returner;
	}

	/**
	 * Compares only the top activity of the front task with the class's canonical name, ignoring
	 * case.
	 */
	protected boolean isActivityRunning(Class activityClass)
	{
		boolean returner  = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		ComponentName componentInfo = tasks.get(0).topActivity;
		String className = componentInfo.getClassName();
		if (className.equalsIgnoreCase(activityClass.getCanonicalName())){
			returner = true;
		}
		return returner;
	}



}
