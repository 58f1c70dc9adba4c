/*
 * Handles a repeating alarm broadcast and shows server-supplied notifications. On the "notifies"
 * action, with a network connection, a background task runs checkAndNotify. From hour 7 to 22 it
 * fetches notifies that are neither in the persisted sent list nor sent earlier today, and posts
 * the first one with a badge count. From hour 3 to 5 it fetches an "open" notify and either opens
 * a search screen or a link. The static fields keep state for the whole process, shared by every
 * receiver instance.
 */
package com.veldavia.ringtone.remix.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import app.rate.RateDialog;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.MainActivity;
import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.NetworkUtil;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.model.Notify;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class AlarmNotification extends BroadcastReceiver {
	/**
	 * In-memory record of today's notify as "<ddMMyyyy>;<id>". markSent resets it, and so does a
	 * run on a different day.
	 */
	private static String lastSent = "";
	/**
	 * Ids of "open" notifies already handled in this process. Cleared after hour 5 once more than
	 * 10 have built up.
	 */
	private static Set<String> sentIds = new HashSet<>();
	private static final SimpleDateFormat dateFormat=new SimpleDateFormat("ddMMyyyy");
	/**
	 * Badge count shown on the launcher icon. Goes up by one for each notification posted and back
	 * to zero on markSent.
	 */
	private static int notifyCount=0;
	private AlarmNotifyTask task;

	public AlarmNotification() {

	}
	public  static void markSent(String id){
		// On M and later the record goes through NotificationJobService, which keeps its own
		// persisted last-sent value. Older versions update the prefs set here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationJobService.markSent(id);
		}else {

			Set<String> list = AppPrefs.getInstance().getStringSetOrEmpty("idSentList");
			list.add(id);
			AppPrefs.getInstance().putStringSet("idSentList", list);
			lastSent = "";
			notifyCount=0;
		}

	}
	private static void checkAndNotify(Context context) {
		String currentDate=null;
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour= calendar.get(Calendar.HOUR_OF_DAY);
		Set<String> idSentList = AppPrefs.getInstance().getStringSetOrEmpty("idSentList");

		// The daytime window covers hours 7 through 22. At 22:45 the hour is 22 and notifications
		// still go out; at 23 the reset branch below is checked.
		if (hour>6 && hour <=22) {
			currentDate = dateFormat.format(calendar.getTime());
			Set<String> excludeList = new HashSet<>(idSentList);
			// If lastSent begins with today's date, the id after ";" is excluded, so the same
			// notify is not shown twice in a day. A value from another day is cleared.
			if (lastSent != null && lastSent.contains(";")) {
				if (lastSent.startsWith(currentDate)) {
					excludeList.add(lastSent.split(";")[1]);
				} else {
					lastSent = "";
				}
			}
			List<Notify> list = RingtoneRepository.getNotifies("none", excludeList);
			if (list.size() > 0) {
				String title = context.getResources().getString(R.string.app_name);
				StringBuilder message = new StringBuilder();
				Notify notify = list.get(0);
				if (notify.getName()!=null && notify.getName().length() > 0){
					// The placeholder "APP_NAME" in the server title is replaced by the app's own
					// label.
					title=notify.getName().replace("APP_NAME",title);
				}
				message.append(notify.getDescription());

				notifyCount++;

				me.leolin.shortcutbadger.ShortcutBadger.applyCount(context.getApplicationContext(), notifyCount);

				// Notify "1000" is written to the sent list so later runs exclude it for good.
				if ("1000".equals(notify.getId())) markSent("1000");

				lastSent = currentDate + ";" + notify.getId();

				String openApp="";
				String keyword="";
				if (notify.getObjectId()!=null) {
					// The object id is lowercased and its prefix removed. For example
					// "MoreApp:abc" gives openApp "abc". The two prefixes are checked
					// independently.
					if (notify.getObjectId().toLowerCase().contains("moreapp:")) {
						openApp = notify.getObjectId().toLowerCase().replace("moreapp:", "");
					}
					if (notify.getObjectId().toLowerCase().contains("keysearch:")) {
						keyword = notify.getObjectId().toLowerCase().replace("keysearch:", "");
					}
				}


				// Prepare intent which is triggered if the notification is selected

				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("openApp", openApp);
				intent.putExtra("onSearchKey",keyword);
				intent.putExtra("idLastSent", notify.getId());

				// A time-based request code gives each notification its own PendingIntent. With
				// flags 0, an equal intent under the same code would reuse the earlier extras.
				int requestCode=String.valueOf(System.currentTimeMillis()).hashCode();
				PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, 0);

				Notification.Builder notiBuilder = new Notification.Builder(context)
						.setContentTitle(title)
						.setStyle(new Notification.BigTextStyle().bigText(message.toString()))
						.setContentIntent(pIntent)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.message_icon));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					notiBuilder.setSmallIcon(R.drawable.ic_notify);
				else
					notiBuilder.setSmallIcon(R.drawable.message_icon);

				Notification notification = notiBuilder.build();
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The id also comes from the time, so each notification is posted alongside the
				// others rather than replacing one.
				notificationManager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), notification);
				// Clears cached lists so the next fetch reloads from the server.
				AppUtils.defaultOnlineList=null;
				HttpFetcher.clearCache();
			}
		} else if (calendar.get(Calendar.HOUR_OF_DAY)>22 && idSentList.size()>10){
			// After hour 22 with more than 10 ids, the list shrinks to just "1000". Other notifies
			// become eligible again, while 1000 stays excluded.
			idSentList.clear();
			idSentList.add("1000");
			AppPrefs.getInstance().putStringSet("idSentList",idSentList);
		}
		// This is a separate check from the daytime block, so it runs on every alarm whatever
		// happened above.
		if (hour >=3 && hour <=5) {
			currentDate = dateFormat.format(calendar.getTime());
			List<Notify> list = RingtoneRepository.getNotifies("open",sentIds);
			if (list.size()>0) {
				sentIds.add(list.get(0).getId());
				// String.valueOf turns a null object id into "null", which matches neither prefix,
				// so nothing happens.
				String objectId=String.valueOf(list.get(0).getObjectId()).toLowerCase();
				String keyword="";

				if (objectId.contains("keysearch:")) {
					keyword = objectId.replace("keysearch:", "");
				}
				Intent intent = null;
				if (objectId.contains("keysearch:")) {
					intent = new Intent(context, MainActivity.class);
					intent.putExtra("onSearchKey",keyword);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				} else if (objectId.contains("moreapp:")){
					RateDialog.openLink(context.getApplicationContext(),objectId.replace("moreapp:",""));
					MainApplication app=MainApplication.getInstance();
					if (app!=null) app.reportEvent("GPlayMore",objectId.replace("moreapp:",""),list.get(0).getId());
				}

			}

		} else if (sentIds.size()>10 && hour>5) {
			// The else-if runs only outside hours 3 to 5; the hour > 5 test limits the clearing to
			// hours 6 to 23.
			sentIds.clear();
		}
	}

	public void scheduleAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmNotification.class);
		intent.putExtra("ActionType","notifies");
		// Request code 0 and an equal intent each time, so calling this again replaces the earlier
		// alarm rather than adding one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		// first run after two minutes, then every "await_send" minutes
		long alarmDelay=AppPrefs.getInstance().getInt("await_send",60);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000L, alarmDelay * 60000L, alarmIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The wake lock covers only onReceive. The task it starts runs on after the lock is
		// released.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ""); // wake lock
		wakeLock.acquire();

		String actionType=intent.getStringExtra("ActionType");
		if ("notifies".equals(actionType)) {
			// A task still held by this receiver instance is cancelled before a new one starts.
			if (task!=null) try {task.cancel(true);}catch (Exception e){e.printStackTrace();};
			if (NetworkUtil.isOnline(context)){
				task = new AlarmNotifyTask(context);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}
		wakeLock.release();

	}

	/**
	 * Keeps the context weakly and does nothing if it has been collected. Any exception is logged,
	 * and the result is always true.
	 */
	private static class AlarmNotifyTask extends AsyncTask<String, Integer, Boolean> {

		private WeakReference<Context> contextRef;

		public AlarmNotifyTask(Context context){
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				Context context = contextRef.get();
				if (context != null) {
					checkAndNotify(context);
				}
			} catch (Exception e) {
				AppUtils.logException(e,"Failed to send notification");
			}
			return true;
		}

	}
}
