/*
 * Runs the app's main screen: a navigation drawer of menu actions, a three-tab pager and two
 * search buttons, all wired in setupViews along with first-launch bookkeeping, a background
 * notification service or job, and ad mediation. On first launch it saves the current default
 * ringtone, notification and alarm URIs so resetRingtones can later restore them after the user
 * confirms through a dialog whose answer arrives as a broadcast. The awaitingWriteSettings flag
 * carries a pending reset across a trip to the write-settings screen or a permission prompt, and
 * onResume or onRequestPermissionsResult retries it. Back presses step tabs leftwards, then show
 * the rate or exit dialog; finish releases shared singletons.
 */
package com.veldavia.ringtone.remix;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.rate.RateDialog;
import app.rate.model.DialogConfig;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.veldavia.ringtone.remix.adapter.TabAdapter;
import com.veldavia.ringtone.remix.ads.AdManager;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.service.AlarmNotification;
import com.veldavia.ringtone.remix.service.NotificationService;
import com.veldavia.ringtone.remix.service.OriginStorageManager;

import de.greenrobot.event.EventBus;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it outlives this instance: onBackPressed clears it after showing the startup
     * dialogs once, finish sets it back to true, and setShowRater or a CLOSE_WAIT intent in
     * sendBroadcast can also change it.
     */
    private static boolean showRater = true;
    /**
     * True while a ringtone reset is waiting for write-settings access; only a reset that actually
     * runs clears it, so onResume and onRequestPermissionsResult know whether to retry.
     */
    private boolean awaitingWriteSettings = false;
    private CloseDetailReceiver closeDetailReceiver;
    private ResetConfirmReceiver resetReceiver;
    private TabLayout tabLayout;
    /**
     * One listener instance serves both the search button and the toolbar search icon.
     */
    private View.OnClickListener searchClickListener = new SearchButtonListener(this);

    private void showStartupDialogs() {
        AppPrefs appPrefs = AppPrefs.getInstance();
        DialogConfig dialogConfig = DialogConfig.create();
        dialogConfig.setActivity(this);
        // The title and message fields get request URLs built by ApiConfig, the message one
        // keeping a %s placeholder, and the email field gets the storage default.
        dialogConfig.setTitle(ApiConfig.getInstance().newMoreAppsRequest().getUrl());
        dialogConfig.setMessage(ApiConfig.getInstance().newAdClickRequest("%s").getUrl());
        dialogConfig.setPreferences(appPrefs.getPreferences());
        dialogConfig.setEmail(ApiConfig.getInstance().getStorageDefault());
        // The rate dialog appears while FirstOpen is still true (finish sets it false) or when
        // dontshowagain was stored as false; both defaults are true, so missing keys mean first
        // open and no rating shown. Otherwise the exit dialog activity starts. The loading view
        // shown here is hidden when a CLOSE_WAIT intent reaches sendBroadcast.
        if (appPrefs.getBoolean("FirstOpen", true) || !appPrefs.getBoolean("dontshowagain", true)) {
            showLoading();
            RateDialog.with(dialogConfig).show();
            return;
        }
        startActivity(new Intent(this, DialogExitActivity.class));
    }

    /**
     * Wraps registerReceiver so both in-app actions get the not-exported flag where the platform
     * supports it; the receivers are unregistered in onDestroy.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // Other apps can't deliver these actions; the flag exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private String[] getTabTitles() {
        // onBackPressed treats position 0, the first title here, as the home tab it stops at.
        return new String[]{getString(R.string.title_ringtone), getString(R.string.title_favorite), getString(R.string.more_app)};
    }

    private void showToast(int messageRes, int duration) {
        // Posts through runOnUiThread, so broadcast callbacks and permission results can call it
        // without already being on the UI thread.
        runOnUiThread(new ShowToastTask(this, messageRes, duration));
    }

    /**
     * Walks the TabLayout's first child, the strip holding one view per tab, and bolds every
     * TextView inside each tab with the app typeface. It depends on that internal view layout, so
     * any cast failure is caught and printed and the tabs keep the default font; it must run after
     * setupWithViewPager has created the tabs.
     */
    private void applyTabFont(TabLayout tabLayout) {
        try {
            Typeface appTypeface = AppUtils.getAppTypeface(getApplicationContext());
            ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ViewGroup tabView = (ViewGroup) viewGroup.getChildAt(i);
                int tabChildCount = tabView.getChildCount();
                for (int j = 0; j < tabChildCount; j++) {
                    View child = tabView.getChildAt(j);
                    if (child instanceof TextView) {
                        ((TextView) child).setTypeface(appTypeface, Typeface.BOLD);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Restores the default ringtones saved on first launch, once write-settings access is granted.
    private void resetRingtones(String... keys) {
        // Set before the access check so that, when the check defers the reset by returning true,
        // a later onResume or permission result runs it again.
        this.awaitingWriteSettings = true;
        if (!showWriteSettingsDialogIfNeeded()) {
            int messageRes;
            this.awaitingWriteSettings = false;
            int length = keys.length;
            // Success is assumed up front; only a SecurityException switches to the
            // permission-denied message and stops the loop, while any other failure is logged and
            // the remaining keys are still tried.
            messageRes = R.string.reset_ringtone_success;
            int index = 0;
            while (index < length) {
                String key = keys[index];
                try {
                    Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
                    int type;
                    // Any unknown key is treated as the ringtone.
                    if (key.equals("defaultNotificationURI")) {
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    } else if (key.equals("defaultAlarmURI")) {
                        type = RingtoneManager.TYPE_ALARM;
                        uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                    } else {
                        type = RingtoneManager.TYPE_RINGTONE;
                    }
                    // A URI saved on first launch wins; if none was saved the type's system
                    // default URI is used, e.g. key defaultAlarmURI with nothing stored sets
                    // TYPE_ALARM to DEFAULT_ALARM_ALERT_URI.
                    String savedUri = AppPrefs.getInstance().getString(key, "");
                    if (!TextUtils.isEmpty(savedUri)) {
                        uri = Uri.parse(savedUri);
                    }
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type, uri);
                    // Reported once per key, so a full reset with three keys sends three events.
                    getMainApp().reportEvent("ResetRingtone", "LeftMenu", "1");
                } catch (Exception e) {
                    AppUtils.logException(e);
                    if (e instanceof SecurityException) {
                        messageRes = R.string.permission_denied;
                        break;
                    }
                }
                index++;
            }
            showToast(messageRes, Toast.LENGTH_LONG);
        }
    }

    public static void setShowRater(boolean value) {
        showRater = value;
    }

    /**
     * Records the current defaults only while FirstOpenTime is unset, so it must run before
     * persistOpenDate stores that time or the URIs would never be saved. A null URI leaves its key
     * absent, and resetRingtones then falls back to the system default.
     */
    private void saveDefaultRingtoneUris() {
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            if (prefs.getLong("FirstOpenTime", 0L) <= 0L) {
                Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if (ringtoneUri != null) {
                    prefs.put("defaultRingtoneURI", ringtoneUri.toString());
                }
                Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (notificationUri != null) {
                    prefs.put("defaultNotificationURI", notificationUri.toString());
                }
                Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
                if (alarmUri != null) {
                    prefs.put("defaultAlarmURI", alarmUri.toString());
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns true only on the call that first stores FirstOpenTime; LastOpenTime is refreshed on
     * every call, and a failure is logged and reported as false.
     */
    private boolean persistOpenDate() {
        boolean isFirstOpen = false;
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            if (prefs.getLong("FirstOpenTime", 0L) <= 0L) {
                prefs.put("FirstOpenTime", System.currentTimeMillis());
                isFirstOpen = true;
            }
            prefs.put("LastOpenTime", System.currentTimeMillis());
        } catch (Exception e) {
            AppUtils.logException(e, "persistOpenDate error");
        }
        return isFirstOpen;
    }

    @Override
    protected void setupViews(Bundle bundle) {
        String idLastSent;
        setContentView(R.layout.activity_new_ringtones);
        AppUtils.initServerUrls(null);
        // Order matters: saveDefaultRingtoneUris checks FirstOpenTime, which persistOpenDate sets
        // on first launch.
        saveDefaultRingtoneUris();
        persistOpenDate();
        // Below API 23 a long-running service is started unless one is already running; from API
        // 23 a job is scheduled with 120 as its argument instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!AppUtils.isServiceRunning(this, NotificationService.class)) {
                startService(new Intent(this, NotificationService.class));
            }
        } else {
            AppUtils.scheduleNotificationJob(getApplicationContext(), 120L);
        }
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // A null tint list keeps the menu icons in their own colours.
            navigationView.setItemIconTintList(null);
        }
        findViewById(R.id.search_btn).setOnClickListener(this.searchClickListener);
        findViewById(R.id.icon_search_top).setOnClickListener(this.searchClickListener);
        // Answers to the reset dialog arrive as RESET_CONFIRM, and CloseDetailActivity broadcasts
        // may trigger a permission check.
        this.resetReceiver = new ResetConfirmReceiver();
        registerAppReceiver(this.resetReceiver, "RESET_CONFIRM");
        this.closeDetailReceiver = new CloseDetailReceiver();
        registerAppReceiver(this.closeDetailReceiver, "CloseDetailActivity");
        TabAdapter tabAdapter = new TabAdapter(getSupportFragmentManager(), getTabTitles());
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(tabAdapter);
        this.tabLayout = findViewById(R.id.tablayout);
        // The three tabs share the full width.
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        this.tabLayout.setupWithViewPager(viewPager);
        // Fonts are applied only after setupWithViewPager, which builds the tab views they are set
        // on.
        applyTabFont(this.tabLayout);
        this.tabLayout.addOnTabSelectedListener(new TabChangeListener(this));
        idLastSent = getIntent().getStringExtra("idLastSent");
        // A launch from a notification carries idLastSent; it is marked as sent and the launcher
        // badge count is cleared.
        if (!TextUtils.isEmpty(idLastSent)) {
            AlarmNotification.markSent(idLastSent);
            ShortcutBadger.removeCount(getApplicationContext());
        }
        String searchKey = getIntent().getStringExtra("onSearchKey");
        if (!TextUtils.isEmpty(searchKey)) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("onSearchKey", searchKey);
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.show_search, R.anim.hide_search).toBundle());
            // idLastSent may be null here when the intent carried only a search key.
            getMainApp().reportEventDetail(MainActivity.class.getSimpleName(), "OpenFromNotify", searchKey, idLastSent);
        }
        String openApp = getIntent().getStringExtra("openApp");
        // A non-empty openApp extra is handed to RateDialog.openLink at startup.
        if (openApp != null && openApp.length() > 0) {
            RateDialog.openLink(this, openApp);
        }
        RingtonePlayer.getInstance();

        // Initialise ad mediation for interstitial and banner units
        IronSource.init(this, getString(R.string.ironsrc_app_id), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
        IntegrationHelper.validateIntegration(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.privacy_policy) {
            RateDialog.openLink(this, "https://policy.example/privacy/");
        } else if (itemId != R.id.vote_app) {
            if (itemId == R.id.request_ringtone) {
                getMainApp().reportEvent("RequestNewRingtone", "LeftMenu", "1");
                intent = new Intent(getApplicationContext(), RequestNewRingActivity.class);
                startActivity(intent);
            } else if (itemId == R.id.reset_ringtone) {
                intent = new Intent(this, DialogConfirmResetRingtone.class);
                startActivity(intent);
            } else if (itemId == R.id.email) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The recipient comes from the menu item's own title with the "Email:" prefix
                // removed.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{menuItem.getTitle().toString().trim().replace("Email:", "")});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Send request via email");
                intent.putExtra(Intent.EXTRA_TEXT, "Hello, ");
                try {
                    // If no app can handle the chooser intent, the exception is caught and a toast
                    // reports that no email client is installed.
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Storing dontshowagain as true stops showStartupDialogs from offering the rate dialog
            // once FirstOpen is false.
            AppPrefs.getInstance().put("dontshowagain", true);
            getMainApp().reportEvent("Give5Stars", "LeftMenu", "1");
            RateDialog.openLink(this, getPackageName());
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unchecked in the drawer.
        return false;
    }

    @Override
    public void finish() {
        try {
            // Both flags are reset here because showRater is static and FirstOpen decides which
            // startup dialog comes next time.
            showRater = true;
            AppPrefs.getInstance().put("FirstOpen", false);
            AppUtils.clearAllLists();
            HttpFetcher.clearCache();
            AdManager.getInstance().destroy();
            RingtonePlayer.getInstance().release();
            OriginStorageManager.getInstance().shutdown();
            String supportOpenWeb = AppPrefs.getInstance().getStringOrEmpty("supportOpenWeb");
            // Only a value starting with http or com. after trimming is opened, e.g. "  com.app"
            // opens but "market" does not; super.finish sits in finally so the activity closes
            // even if cleanup throws.
            if (!(supportOpenWeb == null || (!supportOpenWeb.trim().startsWith("http") && !supportOpenWeb.trim().startsWith("com.")))) {
                RateDialog.openLink(this, supportOpenWeb);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Any back press stops playback first, even one that only closes the drawer.
        RingtonePlayer.getInstance().stop();
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout == null || !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Away from the first tab, back moves one tab left and is consumed; on the first tab
            // the startup dialogs are shown at most once until showRater becomes true again.
            if (this.tabLayout.getSelectedTabPosition() > 0) {
                ((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(this.tabLayout.getSelectedTabPosition() - 1);
                return;
            }
            if (showRater) {
                showRater = false;
                showStartupDialogs();
            }
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Cleanup steps share one try, so an exception from any of them is logged instead of
            // crashing the teardown.
            OriginStorageManager.getInstance().shutdown();
            EventBus.getDefault().unregister(this);
            unregisterReceiver(this.resetReceiver);
            unregisterReceiver(this.closeDetailReceiver);
            super.onDestroy();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);

        // Resumes a reset deferred for write access once the user returns with write access
        // granted and every required permission held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.awaitingWriteSettings && Settings.System.canWrite(this) && hasAllPermissions(getApplicationContext())) {
            resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
        }
    }

    private class CloseDetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an approved message whose SendFrom is "Dialog" (any letter case) triggers the
            // permission check.
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                if (intent.getBooleanExtra("isApproved", false)) {
                    ensurePermissions();
                }
            }
        }
    }

    private class ResetConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Approval restores all three saved defaults: ringtone, notification and alarm.
            if (intent.getBooleanExtra("isApproved", false)) {
                resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // When this branch matches, the intent is handled here and never broadcast: showRater
        // takes the intent's extra (false if absent) and the loading view from showStartupDialogs
        // is hidden.
        if (intent.getAction() == "CLOSE_WAIT") {
            showRater = intent.getBooleanExtra("showRater", false);
            hideLoading();
            return;
        }
        super.sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for this activity's permission request code are handled; a pending reset
        // with write access resumes, otherwise a permission-denied toast is shown.
        if (requestCode == requestCodePermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) && this.awaitingWriteSettings && Settings.System.canWrite(this)) {
                resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            } else {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            }
        }
    }
}
