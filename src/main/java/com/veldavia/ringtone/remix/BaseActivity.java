/*
 * Base screen for the app: onCreate locks portrait, lets the subclass build its views, finds the
 * shared loading bar, ties it to RingtonePlayer events and installs the crash-restart handler.
 * onPause and onResume pause and resume the shared RingtonePlayer and OriginStorageManager, and
 * finish stops playback. The permission helpers check runtime permissions and the system
 * write-settings grant, either requesting them directly or opening DialogPermissionConfirm.
 * Results of those requests come back under the request codes held here.
 */
package com.veldavia.ringtone.remix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.veldavia.ringtone.remix.service.OriginStorageManager;

public abstract class BaseActivity extends AppCompatActivity {

	private ProgressBar progressBar;
	/**
	 * requestDefault asks checkAndRequestPermissions for both checks; each of the other two codes
	 * limits it to one check and is also the code the result comes back under.
	 */
	protected final int requestDefault = 0;
	protected final int requestCodePermissions = 111;
	protected final int requestCodeWriteSettings = 222;
	/**
	 * All of these are asked for together, but hasAllPermissions treats MODIFY_AUDIO_SETTINGS as
	 * optional.
	 */
	protected final String[] requiredPermissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
	};

	/**
	 * Called from onCreate before the loading bar is looked up, so an implementation must set the
	 * content view here.
	 */
	abstract protected void setupViews(Bundle savedInstanceState);

	/**
	 * Returns true below Android M or for a null context, because nothing is checked then. A
	 * denied MODIFY_AUDIO_SETTINGS is skipped. Any other denial makes it false: for example, if
	 * only READ_EXTERNAL_STORAGE is denied, the loop stops there and returns false.
	 */
	protected boolean hasAllPermissions(Context ctx) {
		boolean isAllowPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx != null) {
			for (String permission : requiredPermissions) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
					if (permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
						continue;
					}
					isAllowPermission = false;
					break;
				}
			}
		}
		return isAllowPermission;
	}

	/**
	 * Returns true only if nothing had to be asked. False means the permission dialog or the
	 * write-settings screen was started, and the answer arrives later under its request code.
	 * Below Android M it is always true.
	 */
	protected boolean checkAndRequestPermissions(final int source) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean requested = false;
			if (source == requestDefault || source == requestCodePermissions) {
				if (!hasAllPermissions(this)) {
					requested = true;
					ActivityCompat.requestPermissions(this, requiredPermissions, requestCodePermissions);
				}
			}
			if (source == requestDefault || source == requestCodeWriteSettings) {
				if (!Settings.System.canWrite(this)) {
					requested = true;
					openWriteSettings();
				}
			}

			return !requested;
		}
		return true;
	}

	@Override
	public void finish() {
		try {
			// Errors here are only logged, so super.finish still runs; an id of -1 leaves no
			// ringtone marked as the current one.
			getMainApp().setRefreshRequested(false);

			RingtonePlayer.getInstance().stop();
			RingtonePlayer.getInstance().setRingtoneId(-1);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must come before findViewById, since the layout holding progress_bar_loading is only set
		// inside setupViews.
		setupViews(savedInstanceState);

		progressBar = findViewById(R.id.progress_bar_loading);

		// The listener is registered under the activity's simple class name, so every screen of
		// one class uses the same key.
		RingtonePlayer.getInstance().addListener(this.getClass().getSimpleName(), new BaseActivityEventListener(this));
		// report tracking
		getMainApp().logEvent(this.getClass().getSimpleName());
		// register uncaught exception handle
		Thread.UncaughtExceptionHandler exceptionHandle = Thread.getDefaultUncaughtExceptionHandler();
		// The current default handler is wrapped only when it is not already a
		// CrashRestartHandler; otherwise every created activity would nest one more wrapper.
		if (!(exceptionHandle instanceof CrashRestartHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(exceptionHandle));
		}

		AppUtils.fetchRemoteConfig(this);
	}

	@Override
	protected void onPause() {
		RingtonePlayer.getInstance().pause();
		OriginStorageManager.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback resumes only if the player is still busy with a ringtone, so a stopped ringtone
		// stays stopped.
		getMainApp().setRefreshRequested(true);
		if (RingtonePlayer.getInstance().isBusy()) {
			RingtonePlayer.getInstance().resumeIfPaused();
		}
		OriginStorageManager.getInstance().resume();
	}

	protected boolean ensurePermissions() {
		return checkAndRequestPermissions(requestDefault);
	}

	public MainApplication getMainApp() {
		MainApplication app = (MainApplication) getApplication();
		// Falls back to the static instance when getApplication gives null.
		if (app == null) {
			app = MainApplication.getInstance();
		}
		return app;
	}

	public void hideLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	protected void openWriteSettings() {
		try {
			// Opens the system page where the user grants this package write-settings access. The
			// result returns under requestCodeWriteSettings, and a failure to start it is only
			// logged.
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, requestCodeWriteSettings);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	protected boolean showWriteSettingsDialogIfNeeded() {
		boolean isShowDialog = false;
		// Greater than LOLLIPOP_MR1 is the same test as Android M or later, where
		// Settings.System.canWrite exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (!Settings.System.canWrite(this) || !hasAllPermissions(this)) {
				isShowDialog = true;
			}
			if (isShowDialog) {
				// Rather than requesting directly, the confirm dialog screen is opened; a true
				// result tells the caller to wait instead of acting now.
				Intent intent = new Intent(this, DialogPermissionConfirm.class);
				this.startActivity(intent);
			}
		}
		return isShowDialog;
	}

	public void showLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

}
