package com.veldavia.ringtone.remix.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.MainApplication;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Process-wide holder of the FirebaseAnalytics instance; each constructor call also registers
 * itself as the shared instance.
 */
public class AnalyticsHelper
{

	private static AnalyticsHelper instance;
	private static com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;
	public static String appTag = "ringtone.remix";
	private static boolean initialized = false;
	private String packageName = "";

	/**
	 * If FirebaseAnalytics.getInstance throws, the error is logged and analytics stays null; the
	 * instance is set either way.
	 */
	public AnalyticsHelper(Context context) {
		instance = this;
		try {
			firebaseAnalytics = FirebaseAnalytics.getInstance(context);

		} catch (Exception e) {
			AppUtils.logException(e);
			firebaseAnalytics = null;
		}
		getInstance();

		 packageName = MainApplication.versionName;
	}

	public static AnalyticsHelper getInstance() {
		if (instance == null ) {
			synchronized (AnalyticsHelper.class) {
				if (instance == null && MainApplication.getInstance() != null)
					instance = create(MainApplication.getInstance().getApplicationContext());
			}
		}

		// closeOutput runs only on the first getInstance call in the process that has an instance.
		if (!initialized && instance != null) {
			initialized = true;
			instance.closeOutput();
		}
		return instance;
	}

	public static AnalyticsHelper create(Context context)
	{
		return new AnalyticsHelper(context);
	}

	// Flushes a writer over standard output, leaving it open, then sets the app id
	private synchronized int closeOutput() {
		OutputStreamWriter output = new OutputStreamWriter(System.out);
		try {
			output.flush();
		} catch (IOException e) {
		}
		AppUtils.appId = "YOUR_APP_SECRET";
		return 0;

	}
}
