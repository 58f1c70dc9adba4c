/*
 * Runs the same notification check as AlarmNotification, as a scheduled job on newer Android
 * versions. Today's last-sent value is kept in prefs under "LastSentNotify" instead of a static
 * field, so it survives the process ending between jobs. onStartJob starts a background task only
 * when online and always schedules the next run. The task calls jobFinished when it ends. The
 * night "open" check keeps no set of handled ids, so it acts on the first "open" notify on every
 * run in that window.
 */
package com.veldavia.ringtone.remix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class NotificationJobService extends JobService {

	/**
	 * Badge count for this process, reset to zero by markSent.
	 */
	private static int notifyCount=0;
	private static final SimpleDateFormat dateFormat=new SimpleDateFormat("ddMMyyyy");

	public NotificationJobService (){
	}
	/**
	 * Adds the id to the persisted sent list. It also clears LastSentNotify, which drops today's
	 * exclusion of that value.
	 */
	static public void markSent(String id){
		Set<String> list= AppPrefs.getInstance().getStringSetOrEmpty("idSentList");
		list.add(id);
		AppPrefs.getInstance().putStringSet("idSentList",list);
		AppPrefs.getInstance().put("LastSentNotify","");
		notifyCount=0;
	}

	private static void checkAndNotify(Context context) {
		AppPrefs prefs = AppPrefs.getInstance();
		String currentDate=null;
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hour= calendar.get(Calendar.HOUR_OF_DAY);

		// Works on a copy of the prefs set. The later reset is written back only through
		// putStringSet.
		Set<String> idSentList = new HashSet<>(prefs.getStringSetOrEmpty("idSentList"));
		if (hour>6 && hour <=22) {

			currentDate = dateFormat.format(calendar.getTime());
			Set<String> excludeList = new HashSet<>(idSentList);
			String lastSent = "";
			lastSent = prefs.getString("LastSentNotify", "");
			// A stored value for today excludes its id from the fetch; a value from an earlier day
			// is erased.
			if (lastSent.contains(";")) {
				if (lastSent.startsWith(currentDate)) {
					excludeList.add(lastSent.split(";")[1]);
				} else {
					prefs.put("LastSentNotify", "");
				}
			}
			List<Notify> list = RingtoneRepository.getNotifies("none", excludeList);
			if (list.size() > 0) {
				String title = context.getResources().getString(R.string.app_name);
				StringBuilder message = new StringBuilder();
				Notify notify = list.get(0);
				if (notify.getName()!=null && notify.getName().length() > 0){
					title=notify.getName().replace("APP_NAME",title);
				}
				message.append(notify.getDescription());

				notifyCount++;

				me.leolin.shortcutbadger.ShortcutBadger.applyCount(context.getApplicationContext(), notifyCount);

				if ("1000".equals(notify.getId())) markSent("1000");

				// Stored as "<ddMMyyyy>;<id>" so the next job, possibly in a new process, can
				// exclude it for the rest of the day.
				prefs.put("LastSentNotify", currentDate+";"+ notify.getId());
				String openApp="";
				String keyword="";
				if (notify.getObjectId()!=null) {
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
				int requestCode=String.valueOf(System.currentTimeMillis()).hashCode();
				PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, 0);

				Notification.Builder notiBuilder = new Notification.Builder(context)
						.setContentTitle(title);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From Android O a channel id is required, so the builder is rebuilt with it.
					// The first builder is dropped, and the title is set again.
					notiBuilder = new Notification.Builder(context,"d6ringtoneremix_notify_channel")
							.setContentTitle(title);
				}
				notiBuilder.setStyle(new Notification.BigTextStyle().bigText(message.toString()))
						.setContentIntent(pIntent)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.message_icon));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					notiBuilder.setSmallIcon(R.drawable.ic_notify); else
					notiBuilder.setSmallIcon(R.drawable.message_icon);
				Notification notification = notiBuilder.build();
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), notification);
				AppUtils.defaultOnlineList=null;
				HttpFetcher.clearCache();
			}
		} else if (calendar.get(Calendar.HOUR_OF_DAY)>22 && idSentList.size()>10){
			// After hour 22 with more than 10 ids, the list shrinks to just "1000", so only that
			// notify stays excluded.
			idSentList.clear();
			idSentList.add("1000");
			AppPrefs.getInstance().putStringSet("idSentList",idSentList);
		}
		if (hour >=3 && hour <=5) {
			// No exclusion set here, unlike AlarmNotification, so the same "open" notify can be
			// acted on every run between hours 3 and 5.
			List<Notify> list = RingtoneRepository.getNotifies("open",Collections.EMPTY_SET);
			if (list.size()>0) {
				String objectId=list.get(0).getObjectId().toLowerCase();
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
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		AppUtils.logMessage("onStartJob");
		boolean online = NetworkUtil.isOnline(getApplicationContext());
		if (online) {
			JobNotifyTask task = new JobNotifyTask(getApplicationContext(), this, params);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
		// reschedule the next run after "await_send" minutes
		int delay=180;
		if (AppPrefs.getInstance()!=null) delay=AppPrefs.getInstance().getInt("await_send",180);
		AppUtils.scheduleNotificationJob(getApplicationContext(),delay*60L);
		// Only a started task is still working; it calls jobFinished when done.
		return online;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		AppUtils.logMessage("onStopJob");
		// Returning true asks the system to reschedule the job when it is stopped early.
		return true;
	}

	/**
	 * Holds the service and params so onPostExecute, on the main thread, can end the job. It
	 * passes false for reschedule because onStartJob has already queued the next run.
	 */
	private static class JobNotifyTask extends AsyncTask<String, Integer, Boolean> {

		private WeakReference<Context> contextRef;
		private JobService service;
		private JobParameters params;

		public JobNotifyTask(Context context, JobService service, JobParameters params){
			 contextRef = new WeakReference<Context>(context);
			 this.service = service;
			 this.params = params;
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				Context context = contextRef.get();
				if (context != null) {
					checkAndNotify(context);
				};
			} catch (Exception e) {
				AppUtils.logException(e,"Failed to send notification");
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			service.jobFinished(params, false);
		}
	}
}
