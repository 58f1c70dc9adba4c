/*
 * Plays ringtones through one shared MediaPlayer, from a local file or streamed from a URL, and
 * reports progress and state to keyed listeners and to a bound progress bar and icon. play()
 * records the ringtone in startPlayback and posts a PlayRunnable to a background HandlerThread.
 * That runnable sets the data source and calls prepareAsync under a ten-second
 * PlayerCountDownTimer, and the prepared listener then starts playback. On a timeout or a setup
 * failure, PrepareSourceTask can switch the storage host, and UrlPlaybackRunnable prepares again
 * from it. MediaPlayer work is posted to the worker handler and view updates go to a main-thread
 * handler.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.model.Ringtone;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RingtonePlayer {

    /**
     * Views last bound by play() or bindViews(); a null argument to play() keeps the previous
     * view, and release() drops both.
     */
    private ImageView iconView;
    ProgressBar progressBar;
    /**
     * A local file path or, for online ringtones, the ringtone URL; streaming passes it to
     * newRequestForPath to build the final address.
     */
    private String filePath;

    Ringtone ringtone = null;
    /**
     * -1 means no active ringtone. stop() and startPlayback reset it, and it stays -1 when the
     * ringtone id string is not an integer.
     */
    private int ringtoneId = -1;

    /**
     * busy spans one playback cycle, from startPlayback until resetState; playing is what
     * isPlaying() returns on Lollipop and later.
     */
    boolean busy = false;
    boolean playing = false;
    /**
     * When false, the next play() call only sets it back to true and returns without playing;
     * PlayRunnable clears it right after its own fallback play().
     */
    private boolean allowPlay = true;

    /**
     * One instance is shared by every task. After release() nulls it, the position and duration
     * getters catch the exception and return 0.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Keys are chosen by callers, so adding with an existing key replaces that listener.
     */
    Map<String, PlaybackListener> listeners = new HashMap<String, PlaybackListener>();

    private Handler mainHandler = null;
    private Handler workerHandler;
    private HandlerThread playerThread;

    /**
     * Kept by reference so stop() and the next play() or startPlayer() can remove them from the
     * worker queue before they run.
     */
    private Runnable progressRunnable;
    private Runnable pendingPlayRunnable = null;
    private PlayRunnable playRunnable = null;

    /**
     * Created lazily; release() clears it, so the next getInstance() builds a fresh player with a
     * new thread.
     */
    private static RingtonePlayer instance;

    public static synchronized RingtonePlayer getInstance(){
        if (instance == null){
            instance = new RingtonePlayer();
        }
        return instance;
    }

    /**
     * The HandlerThread is started here, and its Handler is built later in getWorkerHandler, where
     * getLooper waits until the looper exists.
     */
    private RingtonePlayer() {
        mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));

        playerThread = new HandlerThread("ThePlayerThread", Process.THREAD_PRIORITY_BACKGROUND);
        playerThread.start();
    }

    /**
     * Shared retry path for the error listener, the timeout and PlayRunnable's failure branch.
     */
    static void retryPrepare(){
        prepareInBackground();
    }

    /**
     * Runs on the AsyncTask pool. It stops current playback, resolves the streaming URL for
     * filePath, and switches the storage host when that URL is on the current one. It then posts
     * the new preparation to the worker thread, and onPostExecute reports a failure on the main
     * thread.
     */
    static class PrepareSourceTask extends AsyncTask<String, Integer, Boolean> {
        private Exception error;
        private String resolvedUrl = "";

        private PrepareSourceTask() {}

        @Override
        protected Boolean doInBackground(String... params) {
            RingtonePlayer player = RingtonePlayer.getInstance();

            try {
                if (player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.stop();
                }

                resolvedUrl = ApiConfig.getInstance().newListFactory()
                            .newRequestForPath(player.filePath).getUrl();

                // Switch to the other storage host when the resolved URL points at the current one
                if (resolvedUrl.contains(ApiConfig.defaultStorageSetting)) {
                    // Alternates between primaryStorage and secondaryStorage, so repeated retries
                    // swap hosts each time.
                    ApiConfig.defaultStorageSetting = ApiConfig.defaultStorageSetting.equalsIgnoreCase(ApiConfig.primaryStorage) ? ApiConfig.secondaryStorage : ApiConfig.primaryStorage;
                }
                // Applying the host to ApiConfig makes later requests use it too;
                // UrlPlaybackRunnable prefixes the ringtone URL with the same value.
                ApiConfig.getInstance().setOriginStorage(ApiConfig.defaultStorageSetting);

                // The reset and prepare run on the worker thread that PlayRunnable also uses.
                player.getWorkerHandler().post(new UrlPlaybackRunnable(this, player));
            } catch (Exception e) {
                AppUtils.logException(e);
                error = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            super.onPostExecute(succeed);
            try {
                // False only when doInBackground caught an exception. resolvedUrl may still be
                // empty then, and with an empty message reportError sends no crash log.
                if (!succeed) {
                    RingtonePlayer.getInstance().reportError(resolvedUrl, error);
                }
            } catch (Exception ignore) {
                AppUtils.logException(ignore);
            }
        }
    }

    // Times out preparation after ten seconds and retries with another source
    static class PlayerCountDownTimer extends CountDownTimer {

        /**
         * Only the most recently started timer is tracked; starting one cancels the one before.
         */
        private static PlayerCountDownTimer activeTimer;

        public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public static void cancelTimer() {
            if (activeTimer != null) {
                activeTimer.cancel();
            }
        }

        /**
         * 10000 ms with 1000 ms ticks: onTick logs about ten times, and onFinish fires only if
         * neither listener cancels the timer within ten seconds. The timer runs on the calling
         * thread's looper, which is the worker thread when PlayRunnable starts it.
         */
        public static void startTimer() {
            cancelTimer();
            activeTimer = new PlayerCountDownTimer(10000, 1000);
            activeTimer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            AppUtils.logMessage(new String[]{"PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName()});
        }

        @Override
        public void onFinish() {
            // A timeout resets the cycle and reports ERROR without a crash log (empty message,
            // null exception), then retries from the other host while a ringtone is still set.
            RingtonePlayer player = RingtonePlayer.getInstance();
            try {
                player.reportError("", null);
                if (player.ringtone != null) {
                    retryPrepare();
                }
            } catch (Exception e) {
                AppUtils.logException(e, "PlayerCountDownTimer.onFinish()");
                player.reportError(player.ringtone.getUrl(), e);
            }
        }
    }

    /**
     * Holds the player weakly and does nothing once it is gone. Each run writes the position in
     * tenths to the bar and reschedules itself, so the loop ends when isPlaying() turns false.
     */
    private static class ProgressUpdater implements Runnable {

        private WeakReference<RingtonePlayer> hostRef;

        public ProgressUpdater(RingtonePlayer host) {
            hostRef = new WeakReference<>(host);
        }

        @Override
        public void run() {
            RingtonePlayer host = hostRef.get();
            if (host == null) {
                return;
            }
            if (host.progressBar != null) {
                host.progressBar.setProgress(host.getCurrentPositionTenths());
            }
            host.scheduleProgressUpdate();
        }
    }

    /**
     * With the isPlayHandler preference on, the start is posted to the worker thread and replaces
     * any start still queued; otherwise start() runs on the calling thread. Either way listeners
     * get PLAY at once, even before a posted start has run.
     */
    final synchronized void startPlayer() {
        if (AppPrefs.getInstance().isPlayHandler()) {
            if (pendingPlayRunnable != null) {
                getWorkerHandler().removeCallbacks(pendingPlayRunnable);
            }
            pendingPlayRunnable = new PlayerStartTask(this);
            getWorkerHandler().post(pendingPlayRunnable);
        } else {
            mediaPlayer.start();
            refreshUi();
        }
        notifyPlaying();
    }

    final void notifyPlaying() {
        updateIcon(PlayState.PLAY);
        refreshUi();
        notifyState(PlayState.PLAY);
    }

    /**
     * Polls every 600 ms on the worker thread. One ProgressUpdater is reused so stop() can remove
     * it by reference.
     */
    final void scheduleProgressUpdate() {
        if (!isPlaying()) {
            return;
        }
        if (progressRunnable == null) {
            progressRunnable = new ProgressUpdater(this);
        }
        updateIcon(PlayState.PLAY);
        if (playerThread != null) {
            getWorkerHandler().postDelayed(progressRunnable, 600);
        }
    }

    /**
     * Synchronized so concurrent first callers share one Handler; after release() it stays null
     * because playerThread is null.
     */
    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null && playerThread != null) {
            workerHandler = new Handler(playerThread.getLooper());
        }
        return workerHandler;
    }

    /**
     * View changes and listener notifications go through here, so they run on the UI thread
     * whichever thread calls.
     */
    private synchronized void postToMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    final void refreshUi() {
        postToMainThread(new UpdateProgressRunnable(this));
    }

    private void resetProgressBar() {
        if (progressBar != null) {
            postToMainThread(new HideProgressRunnable(this, progressBar));
        }
    }

    /**
     * Ends any prior cycle, starts a new busy cycle and binds the new views. It then resolves
     * filePath: an online ringtone, or one without a file, uses its URL, and a local ringtone
     * whose file no longer exists is switched to online and uses its URL.
     */
    private void startPlayback(Ringtone ringtone, ProgressBar progress,
                               ImageView icon, Context context) {

        if (isPlaying()) {
            stop();
        } else {
            resetState();
        }
        markBusy();

        playing = true;
        // The old bar is zeroed before a new one replaces it, so the previous view does not keep
        // showing stale progress.
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (progress != null) {
            this.progressBar = progress;
        }
        if (icon != null) {
            this.iconView = icon;
        }
        ringtoneId = -1;
        try {
            // A non-numeric id throws in Integer.valueOf and leaves ringtoneId at -1.
            setRingtoneId(Integer.valueOf(ringtone.id()));
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        filePath = ringtone.getFile();
        Ringtone online;
        // Fall back to streaming when there is no local file or it was removed
        if (!AppUtils.isBlank(filePath) && !ringtone.isOnline()) {
            if (!new File(filePath).exists()) {
                online = ringtone
                        .setFile("")
                        .isOnline(true);
                filePath = online.getUrl();
            }
        } else {
            online = ringtone.isOnline(true);
            filePath = online.getUrl();
        }
        this.ringtone = ringtone;

        // Sent after this.ringtone is assigned because notifyState reads the field when it is
        // called.
        notifyState(PlayState.BEFORE_PLAY);
    }

    private static void prepareInBackground(){
        // THREAD_POOL_EXECUTOR lets retries run without queuing behind other AsyncTasks on the
        // default serial executor.
        new PrepareSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void markBusy() {
        busy = true;
    }

    private void clearBusy() {
        busy = false;
    }

    /**
     * The reset and the ERROR notification always happen; a crash log needs all three of an
     * exception, a non-empty message and the isLogPlay preference.
     */
    void reportError(String message, Exception e) {
        resetState();
        notifyState(PlayState.ERROR);
        if (e != null && !TextUtils.isEmpty(message) && AppPrefs.getInstance().isLogPlay()) {
            com.crashlytics.android.Crashlytics.logException(new CountryException("Play error: " + message + "\n", e));
        }
    }

    /**
     * The ringtone is captured now, so listeners get the item that was current at the change even
     * if a later play() replaces it first.
     */
    final void notifyState(PlayState state) {
        Ringtone ringtone = this.ringtone;
        postToMainThread(new ListenerNotifyTask(this, state, ringtone));
    }

    public void setRingtoneId(int x) {
        ringtoneId = x;
    }

    public void bindViews(ProgressBar progressBar, ImageView icon) {
        this.iconView = icon;
        this.progressBar = progressBar;
        if (busy && (this.progressBar != null)) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void updateIcon(PlayState state) {
        if ((iconView == null) || (ringtone == null)) {
            return;
        }

        final int resId;
        // The list status icon shows playing for PLAY and PAUSE, otherwise normal or download
        // depending on isOnline. Any other icon view shows the big playing icon only for PLAY.
        if (iconView.getId() == R.id.icon_list_ringtone_status) {
            if (PlayState.PAUSE.equals(state) || PlayState.PLAY.equals(state)) {
                resId = R.drawable.icon_playing;
            } else {
                resId = ringtone.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download;
            }
        } else {
            resId = PlayState.PLAY.equals(state) ? R.drawable.icon_playing_big : R.drawable.icon_ringtone;
        }

        final ImageView icon = iconView;
        final RingtonePlayer player = this;
        postToMainThread(new SetImageRunnable(player, icon, resId));
    }

    /**
     * Synchronized so startPlayback and the swap of playRunnable happen together. A previous
     * PlayRunnable that has not run yet is removed, so only the latest request prepares the
     * player.
     */
    public synchronized void play(Ringtone ringtone, Activity activity,
                                  ProgressBar progress,
                                  ImageView icon) {
        if (!allowPlay) {
            allowPlay = true;
            return;
        }

        startPlayback(ringtone, progress, icon, activity);

        if (playRunnable != null) {
            getWorkerHandler().removeCallbacks(playRunnable);
        }
        playRunnable = new PlayRunnable(activity);
        getWorkerHandler().post(playRunnable);
    }

    public void addListener(final String key, PlaybackListener listener) {
        listeners.put(key, listener);
    }

    public void removeListener(final String key) {
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }

    /**
     * If any step throws, the exception is logged and the later fields keep their values.
     */
    public synchronized void release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            progressBar = null;
            iconView = null;
            ringtone = null;

            progressRunnable = null;
            if (playerThread != null) playerThread.quit();
            playerThread = null;
            workerHandler = null;
            mainHandler = null;

            instance = null;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Units are tenths of a second: 12345 ms gives 123. It matches getDurationTenths(). Any
     * exception, such as after release(), gives 0.
     */
    public int getCurrentPositionTenths() {
        try {
            return (mediaPlayer.getCurrentPosition() / 100);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getDurationTenths() {
        try {
            return (mediaPlayer.getDuration() / 100);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getRingtoneId() {
        return ringtoneId;
    }

    /**
     * On Lollipop and later the playing flag is used instead of asking MediaPlayer. Earlier
     * versions query the player, and an exception there gives false.
     */
    public boolean isPlaying() {
        try {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? playing : mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Does nothing outside a busy cycle. The actual pause runs on the worker thread, while PAUSE
     * is reported to listeners immediately.
     */
    public void pause() {
        if (!busy) {
            return;
        }
        markBusy();

        getWorkerHandler().post(new PausePlayerTask(this));

        notifyState(PlayState.PAUSE);
        updateIcon(PlayState.PAUSE);
    }

    /**
     * When not playing, the flag is cleared and ResumePlayerTask is posted; the resume itself is
     * left to that task.
     */
    public void togglePlayPause() {
        markBusy();
        if (isPlaying()) {
            pause();
        } else {
            playing = false;
            getWorkerHandler().post(new ResumePlayerTask(this));
        }
    }

    public void resumeIfPaused() {
        if (!isPlaying()) {
            togglePlayPause();
        }
    }

    /**
     * Order matters. The stop is posted while isPlaying() is still true. Then queued progress,
     * start and prepare callbacks are removed so none of them runs after it, and resetState clears
     * busy last.
     */
    public void stop() {
        ringtoneId = -1;

        if (isPlaying()) {
            playing = false;
            getWorkerHandler().post(new MediaStopTask(this));
        }

        if (progressRunnable != null) {
            getWorkerHandler().removeCallbacks(progressRunnable);
        }
        if (pendingPlayRunnable != null) {
            getWorkerHandler().removeCallbacks(pendingPlayRunnable);
            pendingPlayRunnable = null;
        }

        if (playRunnable != null) {
            getWorkerHandler().removeCallbacks(playRunnable);
            playRunnable = null;
        }

        resetState();
    }

    /**
     * Acts only while busy, so repeated calls hide the bar and reset the icon once.
     */
    public void resetState() {
        if (busy) {
            clearBusy();
            resetProgressBar();
            updateIcon(PlayState.NORMAL);
        }
    }

    /**
     * Holds the activity weakly; run gives up if the activity is gone or no ringtone is set.
     */
    static class PlayRunnable implements Runnable {
        private WeakReference<Activity> activityRef;

        public PlayRunnable(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Applies only before Lollipop, to an online ringtone with no network. It returns true
         * after reporting an error, telling the caller not to start or retry. markBusy comes first
         * because resetState acts only while busy.
         */
        final boolean tryFallback(Activity activity, RingtonePlayer player, Ringtone ringtone) {
            if (ringtone.isOnline()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    && !NetworkUtil.isOnline(activity, true)) {
                player.markBusy();
                player.reportError("", null);
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            RingtonePlayer player = RingtonePlayer.getInstance();
            Ringtone item = player.ringtone;
            if (activity == null || item == null) {
                return;
            }

            try {
                // reset returns the player to the idle state, which setDataSource requires.
                RingtonePlayer.getInstance().mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Started before the source is set, so a preparation that neither completes nor fails
            // within ten seconds ends in onFinish.
            PlayerCountDownTimer.startTimer();
            try {
                // When this check fails nothing is prepared, and the cancelled timer means no
                // retry follows.
                if (!AppUtils.isSameAppPackage(activity)) {
                    PlayerCountDownTimer.cancelTimer();
                    return;
                }

                MediaPlayer mediaPlayer = player.mediaPlayer;
                if (item.isOnline()) {
                    // Android O and later set the stream type through AudioAttributes;
                    // setAudioStreamType is used on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    mediaPlayer.setDataSource(ApiConfig.getInstance().newListFactory()
                            .newRequestForPath(player.filePath).getUrl());
                } else {
                    mediaPlayer.setDataSource(activity, Uri.fromFile(new File(player.filePath)));
                }

                mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this, player, activity, item));
                mediaPlayer.setOnErrorListener(new PlayerErrorListener(this, player, activity, item));
                mediaPlayer.prepareAsync();

                // On Lollipop and later with no network, the cycle stays busy and the timeout is
                // cancelled, so no timed retry happens.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        && item.isOnline()
                        && !NetworkUtil.isOnline(activity, true)) {
                    player.markBusy();
                    PlayerCountDownTimer.cancelTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();

                PlayerCountDownTimer.cancelTimer();
                if (item == null) {
                    return;
                }
                // A broken local file is deleted and the ringtone is played online instead
                if (!item.isOnline()) {
                    try {
                        File fileItem = new File(item.getFile());
                        if (fileItem.exists()) {
                            fileItem.delete();
                        }
                    } catch (Exception ignore) {

                    }
                    // The ringtone object itself is switched to online, so the nested play()
                    // resolves filePath to its URL.
                    item.setFile("").isOnline(true).getUrl();
                    player.play(item, activity, player.progressBar, player.iconView);
                    // Set after the nested play() returns, so it swallows the next play() request
                    // rather than that one.
                    player.allowPlay = false;
                    return;
                }
                // An online source that fails to set up goes to the storage host switch.
                RingtonePlayer.retryPrepare();
            }
        }
    }

    /**
     * Callbacks are named after PlayState values; notifyState delivers them through
     * ListenerNotifyTask on the main thread.
     */
    public interface PlaybackListener {
        void onBeforePlay(Ringtone item);
        void onPlay(Ringtone item);
        void onPause(Ringtone item);
        void onNormal(Ringtone item);
        void onError(Ringtone item);
    }

    public enum PlayState {
        BEFORE_PLAY,
        PLAY,
        PAUSE,
        NORMAL,
        ERROR
    }
}
