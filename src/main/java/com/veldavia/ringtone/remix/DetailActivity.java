/*
 * Shows one ringtone, passed as JSON in the ring_data extra, and lets the user favorite it, set it
 * as a system sound, or download it. Each action button is tagged with a RingtoneCategory, and
 * startAction sends the choice through dispatchRingtone. A local file is registered in MediaStore
 * and applied at once. An online item goes to SetRingtoneTask, which builds the entry off the UI
 * thread and applies it in onPostExecute. The static fields pendingAction, setAllowed and
 * pendingIds outlive any single instance. A CloseReceiver finishes the screen once finishOnSet is
 * true, or continues a permission request from the confirm dialog.
 */
package com.veldavia.ringtone.remix;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.veldavia.ringtone.remix.adapter.ListRingtoneAdapter;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.event.Event;
import com.veldavia.ringtone.remix.event.EventListener;
import com.veldavia.ringtone.remix.fragment.ListRingtoneFragment;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.category.RingtoneCategory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetailActivity extends BaseAdActivity {

    /**
     * Maps layout view ids to the category each action button performs. bindActionButtons walks it
     * by index, so every key must be a view inside layout_detail_action, or setTag fails on null.
     */
    private static final SparseArray<RingtoneCategory> actionButtons = new ActionIconMap();
    /**
     * Shared by all instances. dispatchRingtone resets it to true before each online set, and
     * SetRingtoneTask clears it when its background step throws; onPostExecute checks it before
     * recording a download.
     */
    private static boolean setAllowed = true;
    /**
     * Ids for which a fetch task has already been started.
     **/
    private static CopyOnWriteArrayList<Integer> pendingIds = new CopyOnWriteArrayList<>();
    /**
     * Static, so it outlives this instance. onResume and onRequestPermissionsResult replay it
     * through startAction, which clears it after dispatch.
     */
    static RingtoneCategory pendingAction;
    Ringtone ringtone;
    RingtonePlayer controller;
    ProgressBar progressBar2;
    /**
     * Raised after a successful set, or when back shows an interstitial. Only then does a
     * MainApplication broadcast to CloseReceiver finish the screen.
     */
    boolean finishOnSet = false;
    /**
     * Cleared by startAction. On API 23 and up, onResume replays pendingAction only while this is
     * true.
     */
    boolean awaitingPermission = false;
    /**
     * Written by SetRingtoneTask on its worker thread and read in its onPostExecute. Null means no
     * MediaStore row was made, which is always the case for DOWNLOAD.
     */
    private Uri downloadedUri = null;
    private TextView setOnlineText;
    private ImageView favoriteIcon, playingStatusIcon;
    private CloseReceiver closeReceiver = null;
    private SetRingtoneTask setTask;
    private View.OnClickListener playClickListener = new FavoriteClickListener(this);
    private View.OnClickListener actionClickListener = new SetRingtoneClickListener(this);

    /**
     * The stored favorite list's remove relies on Ringtone equality: a hit means the item was a
     * favorite, so its id leaves the id cache and the plain icon returns. Otherwise the ringtone,
     * marked favorite, is added along with its id. Both paths save and reload the list, then
     * return the new state.
     */
    final boolean toggleFavorite() {
        Context context = getApplicationContext();
        List<Ringtone> rings = ListRingtoneFragment.getListFavorite(context);
        boolean isNowFavorite;
        if (rings.remove(ringtone)) {
            removeFavoriteId(context, ringtone.favorite(false).id());
            isNowFavorite = false;
            favoriteIcon.setImageResource(R.drawable.favorite);
        } else {
            rings.add(ringtone.favorite(true));
            addFavoriteId(context, ringtone.id());
            isNowFavorite = true;
            favoriteIcon.setImageResource(R.drawable.favorite_pre);
        }
        AppUtils.saveFavorites(context, rings);
        ListRingtoneFragment.reloadListFavorite(rings);
        return isNowFavorite;
    }

    /**
     * Returns the new MediaStore row's URI, or null. Each category column is true only when its
     * key equals the chosen action's key; for a ringtone action, the ringtone key is true and the
     * others are false. Once a file exists, the item takes its path and goes offline before
     * DOWNLOAD returns null, so a download ends with an offline item and no URI.
     */
    private Uri createRingtoneUri(Ringtone item, final RingtoneCategory action) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        for (RingtoneCategory type : RingtoneCategory.values()) {
            values.put(type.getSettingKey(), type.getSettingKey().equals(action.getSettingKey()));
        }
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = AppUtils.getRingtoneFile(getApplicationContext(), item, action);
        if (file == null) return null;
        item.setFile(file.getPath()).isOnline(false).getHash();
        if (action == RingtoneCategory.DOWNLOAD) return null;
        try {
            final Uri contentUri;
            values.put(MediaStore.Audio.Media.ARTIST, "media.example");
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Deleting any row with the same file path first keeps the insert from leaving a
            // second entry for that file.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            if (contentUri != null)
                return getContentResolver().insert(contentUri, values);
        } catch (Exception e) {
            // A resolver failure is only logged; the null that follows makes applyRingtone show
            // the action's error message.
            AppUtils.logException(e, "DetailActivity", "Exception");
        }
        return null;
    }

    /**
     * Posts through runOnUiThread, so callers need not be on the UI thread.
     */
    private void showMessage(final int resId, final int length) {
        runOnUiThread(new ToastRunnable(this, resId, length));
    }

    /**
     * Final step of every action. A null URI is an error, except for a DOWNLOAD whose item is now
     * offline. For other actions, the URI becomes the system default for the category's flag. That
     * write needs write-settings access, so a SecurityException adds a permission toast. On
     * success, the id is saved under the category's pref key and an event such as set_ plus the
     * lowercase folder name is reported. finishOnSet is also raised.
     */
    private void applyRingtone(Uri newRingtoneUri, final RingtoneCategory action, Ringtone setItem) {
        if (newRingtoneUri == null && !(action == RingtoneCategory.DOWNLOAD && !setItem.isOnline())) {
            showStatus(action.getErrorMessage());
            return;
        }
        if (action != RingtoneCategory.DOWNLOAD) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), action.getFlag(), newRingtoneUri);
            } catch (final Exception error) {
                showStatus(action.getErrorMessage());
                if (error instanceof SecurityException)
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                return;
            }
        }
        AppPrefs.getInstance().put(action.getPrefKey(), setItem.id());
        showStatus(action.getSuccessMessage());
        getMainApp().reportEventDetail("SetRingtone", "set_" + action.getFolderName().toLowerCase(), setItem.id(), "1");
        controller.bindViews(null, null);
        finishOnSet = true;
        com.veldavia.ringtone.remix.ads.AdManager.getInstance().showInterstitialIfReady();
    }

    private void bindActionButtons(final View view) {
        final Typeface typeface = AppUtils.getAppTypeface(getApplicationContext());
        for (int index = 0; index < actionButtons.size(); index++)
            bindActionButton(view, actionButtons.keyAt(index), actionButtons.valueAt(index), typeface);
    }

    /**
     * The tag lets the one shared actionClickListener tell which category was tapped. Only
     * TextView buttons get the app typeface.
     */
    private void bindActionButton(final View view, final int id, final RingtoneCategory action, Typeface typeface) {
        View actionButton = view.findViewById(id);
        actionButton.setTag(action);
        actionButton.setOnClickListener(actionClickListener);
        if (actionButton instanceof TextView) {
            ((TextView) actionButton).setTypeface(typeface);
        }
    }

    /**
     * The cache is comma-delimited with a leading and trailing comma. Example: a blank cache
     * becomes ",", adding 42 gives ",42,", and adding 7 gives ",42,7,". Collapsing ",," drops
     * empty ids, and whitespace is stripped. The in-memory copy is updated before the file write.
     */
    private synchronized boolean addFavoriteId(Context context, String id) {
        String cache = ListRingtoneFragment.getDataIdFavorite(context);
        if (AppUtils.isBlank(cache)) cache = ",";
        cache += id + ",";
        cache = cache.replaceAll(",,", ",").replaceAll("\\s", "");
        ListRingtoneFragment.dataIdFavorite = cache;
        // Returns whether the file write succeeded; the in-memory value is already updated even if
        // it fails.
        return AppUtils.writeCacheFile(context, ListRingtoneFragment.FILE_SAVE_ID_FAVORITE, cache);
    }

    /**
     * A null or non-numeric id becomes 0, which startFetch treats as nothing to fetch.
     */
    private static Integer parseId(String id) {
        try {
            return Integer.valueOf(id);
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * For an online item, shows a status line first: the plain downloading text for DOWNLOAD,
     * otherwise set_online filled with the setting name. If that lookup throws, the downloading
     * text is formatted with the name instead. Local items go straight to dispatch.
     */
    void startAction(final RingtoneCategory action) {
        awaitingPermission = false;
        if (ringtone.isOnline()) {
            String message = getString(R.string.downloading);
            try {
                if (action != RingtoneCategory.DOWNLOAD)
                    message = getString(R.string.set_online, action.getSettingName());
            } catch (Exception exception) {
                message = String.format(message, action.getSettingName());
            }
            setOnlineText.setText(message);
            setOnlineText.setVisibility(View.VISIBLE);
            showLoading();
        }
        dispatchRingtone(ringtone, action);
        pendingAction = null;
    }

    /**
     * Local items are registered and applied on the calling thread. Online items reset setAllowed
     * and downloadedUri so a previous run's values are not reused, then run in SetRingtoneTask on
     * the shared thread pool.
     */
    private void dispatchRingtone(final Ringtone item, final RingtoneCategory action) {
        if (!item.isOnline()) {
            applyRingtone(createRingtoneUri(item, action), action, item);
            return;
        }
        setAllowed = true;
        downloadedUri = null;
        showLoading();
        setTask = new SetRingtoneTask(this);
        setTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SetRequest(item, action));
    }

    /**
     * The id is matched with commas on both sides, so removing 4 from ",42,7," changes nothing,
     * while removing 7 gives ",42,". When nothing matched, it returns true without writing.
     */
    private synchronized boolean removeFavoriteId(Context context, String id) {
        String cache = ListRingtoneFragment.getDataIdFavorite(context);
        String updatedCache = cache.replace("," + id + ",", ",");
        if (!cache.equals(updatedCache)) {
            ListRingtoneFragment.dataIdFavorite = updatedCache;
            return AppUtils.writeCacheFile(context, ListRingtoneFragment.FILE_SAVE_ID_FAVORITE, updatedCache);
        } else {
            return true;
        }
    }

    /**
     * Ids that parse to zero or below are skipped. Because addIfAbsent is atomic, only the first
     * call for an id starts a FetchRingtoneTask, even with several screens open.
     */
    private void startFetch(String id) {
        Integer ringtoneId = parseId(id);
        if (ringtoneId <= 0) return;
        if (pendingIds.addIfAbsent(ringtoneId))
            new FetchRingtoneTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    final void showStatus(final int resId) {
        showMessage(resId, Toast.LENGTH_SHORT);
    }

    @Override
    protected void setupViews(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail);
        controller = RingtonePlayer.getInstance();
        controller.setRingtoneId(-1);
        favoriteIcon = findViewById(R.id.icon_favorite);
        playingStatusIcon = findViewById(R.id.icon_playing_status);
        progressBar2 = findViewById(R.id.progressBarTimeRing);
        setOnlineText = findViewById(R.id.text_set_online);
        bindActionButtons(findViewById(R.id.layout_detail_action));
        findViewById(R.id.layout_back_icon).setOnClickListener(new BackClickListener(this));
        playingStatusIcon.setOnClickListener(playClickListener);
        final String data = getIntent().getStringExtra("ring_data");
        // ring_data must hold the ringtone JSON; Gson yields null for a null string, and the next
        // line dereferences the result.
        ringtone = new Gson().fromJson(data, Ringtone.getType());
        // A saved file that still exists on disk overrides the online flag, so later actions skip
        // the download and the download controls are hidden.
        if (ringtone.getFile() != null && !ringtone.getFile().isEmpty() && new File(ringtone.getFile()).exists()) {
            ringtone.isOnline(false);
            findViewById(R.id.text_download).setVisibility(View.GONE);
            findViewById(R.id.icon_download).setVisibility(View.GONE);
        }
        List<Ringtone> rings = ListRingtoneFragment.getListFavorite(getApplicationContext());
        // Either the JSON flag or a match in the stored list marks the item, and the flag is then
        // set so toggleFavorite sees a consistent state.
        if (ringtone.favorite() || rings.contains(ringtone)) {
            ringtone.favorite(true);
            favoriteIcon.setImageResource(R.drawable.favorite_pre);
        }
        finishOnSet = false;
        closeReceiver = new CloseReceiver();
        // Unregistered in finish or onDestroy, whichever runs first; nulling the field there keeps
        // the other from unregistering it a second time.
        registerReceiver(closeReceiver, new IntentFilter("CloseDetailActivity"));
        if (getIntent().getBooleanExtra("isPlay", false)) {
            playClickListener.onClick(playingStatusIcon);
        }
        com.veldavia.ringtone.remix.ads.AdManager.getInstance().initAds();
    }

    @Override
    public void finish() {
        AppUtils.resetSessionCount();
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        controller.removeListener(DetailActivity.class.getSimpleName());
        super.finish();
    }


    /**
     * When online and interstitials are supported, back leaves the screen open, raises finishOnSet
     * and shows the interstitial, so a later MainApplication broadcast can finish it. Otherwise it
     * hides loading and runs normal back navigation.
     */
    @Override
    public void onBackPressed() {
        if (NetworkUtil.isOnline(this) && AppPrefs.getInstance().isSupportInter()) {
            finishOnSet = true;
            com.veldavia.ringtone.remix.ads.AdManager.getInstance().showInterstitialIfReady();
        } else {
            hideLoading();
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        AppUtils.resetSessionCount();
        // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute for a
        // cancelled task.
        if (setTask != null) setTask.cancel(true);
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's request code is handled. The pending action runs only when one
        // exists and Settings.System.canWrite also confirms write-settings access; any other
        // outcome shows permission denied.
        if (requestCode == requestCodePermissions) {
            if ((grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && pendingAction != null && Settings.System.canWrite(this)) {
                startAction(pendingAction);
            } else {
                showMessage(R.string.permission_denied, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.resetSessionCount();
        // On API 23 and up, with a permission wait flagged and an action pending, the action runs
        // once write access and all permissions are present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && awaitingPermission && pendingAction != null)
            if (Settings.System.canWrite(this) && hasAllPermissions(getApplicationContext()))
                startAction(pendingAction);
    }

    /**
     * Requests one ringtone by id in the background through
     * RingtoneRepository.downloadText. It skips the request if the screen is gone.
     */
    private static class FetchRingtoneTask extends AsyncTask<String, Void, Void> {

        private WeakReference<DetailActivity> activityRef;

        public FetchRingtoneTask(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... ids) {
            final DetailActivity activity = activityRef.get();
            if (activity == null || activity.getApplicationContext() == null) return null;
            // The returned text is not used; only ids[0] is read, matching the single id
            // startFetch passes.
            RingtoneRepository.downloadText(ApiConfig.getInstance().newListFactory().newRequest(ids[0]).getUrl());
            return null;
        }
    }

    /**
     * doInBackground runs createRingtoneUri off the UI thread and stores the URI on the activity.
     * It returns the ringtone, which is now offline if a file was obtained. onPostExecute, on the
     * UI thread, records a finished download and then calls applyRingtone. Both steps reach the
     * activity through a weak reference and do nothing if it is gone.
     */
    private static class SetRingtoneTask extends AsyncTask<SetRequest, Integer, Ringtone> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible to the UI thread.
         */
        private RingtoneCategory action;
        private WeakReference<DetailActivity> activityRef;

        public SetRingtoneTask(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Ringtone doInBackground(SetRequest... requests) {
            final DetailActivity activity = activityRef.get();
            if (activity == null) return null;
            try {
                action = requests[0].action;
                Ringtone ringtone = requests[0].ringtone;
                activity.downloadedUri = activity.createRingtoneUri(ringtone, requests[0].action);
                return ringtone;
            } catch (Exception error) {
                AppUtils.logException(error);
                // A throw returns null, so onPostExecute skips all of its steps.
                setAllowed = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Ringtone ringtone) {
            final DetailActivity activity = activityRef.get();
            if (activity == null || ringtone == null) return;
            activity.hideLoading();
            try {
                // Only a DOWNLOAD that left the item offline is recorded. A clone is added to
                // RINGTONE_CACHE_DATA with index size plus one, so a set of 3 entries gives index
                // 4. The cached list is dropped, and each update listener gets an updateDownload
                // event.
                if (action == RingtoneCategory.DOWNLOAD && setAllowed && !ringtone.isOnline()) {
                    final AppPrefs prefs = AppPrefs.getInstance();
                    Set<String> rings = prefs.getStringSet("RINGTONE_CACHE_DATA", new HashSet<String>());
                    rings.add(ringtone.clone().isOnline(false).setIndex(rings.size() + 1).toString());
                    prefs.putStringSet("RINGTONE_CACHE_DATA", rings);
                    AppUtils.cachedList = null;
                    for (EventListener updateEventListener : ListRingtoneAdapter.getUpdateEventListeners()) {
                        updateEventListener.onEvent(new Event<>("updateDownload", ringtone));
                    }
                }
                // && binds tighter than ||, so this applies when a URI was made, or when a
                // DOWNLOAD left the item offline. Each apply is followed by a fetch for the id.
                if (activity.downloadedUri != null || action == RingtoneCategory.DOWNLOAD && !ringtone.isOnline()) {
                    activity.applyRingtone(activity.downloadedUri, action, ringtone);
                    activity.startFetch(ringtone.id());
                }
            } catch (Exception error) {
                AppUtils.logException(error, "DetailActivity", "Process set ringtone error: ");
            }
        }
    }

    /**
     * Carries the ringtone and action into SetRingtoneTask as its single varargs argument.
     */
    private class SetRequest {

        public Ringtone ringtone;
        private RingtoneCategory action;

        private SetRequest(Ringtone ringtone, RingtoneCategory action) {
            this.ringtone = ringtone;
            this.action = action;
        }
    }

    /**
     * Handles CloseDetailActivity intents, told apart by SendFrom. From MainApplication, it
     * finishes only when finishOnSet is true. From Dialog, as built by DialogPermissionConfirm,
     * approval calls ensurePermissions and refusal shows the rejection toast. A null or any other
     * sender is ignored.
     */
    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("MainApplication"))
            {
                if (finishOnSet) finish();
            } else if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                if (intent.getBooleanExtra("isApproved", false)) {
                    ensurePermissions();
                } else showMessage(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        }
    }

}
