/*
 * Shows a one-off rating prompt over an activity and fills it, in the background, with a grid of
 * other apps. with() wraps the config, and show() builds the dialog, wires the rating bar and
 * buttons to choose(), then starts AppsLoadTask. The dialog field set in show() is used later by
 * choose(), the tasks and the adapter, so show() must run first. AppsLoadTask fills the grid on
 * the main thread, each grid tap opens that app's link and starts a ClickReportTask, and every
 * close ends in the dismiss listener's broadcast.
 */
package app.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.rate.loader.HttpHelper;
import app.rate.loader.ImageDownloadTask;
import app.rate.loader.ImageRequest;
import app.rate.model.AppItem;
import app.rate.model.DialogConfig;

import java.util.List;

/**
 * Opens links and store pages, and shows the rating dialog: a rating bar, Rate, Later, No and
 * Cancel, and a grid of more apps. The config's title is the URL of the apps list, its message the
 * URL format that reports a tapped app (one %s for the app id) and its email the storage root the
 * icon paths hang off. Rating or Rate, Later or No stores "dontshowagain", closes the dialog and
 * finishes the activity; Cancel only closes it. Any close sends the activity a "CLOSE_WAIT" intent.
 */
public class RateDialog {
    private static final String TAG = "RateDialog";
    private final DialogConfig config;
    /**
     * Set only in show(); null until then.
     */
    private Dialog dialog;

    private RateDialog(DialogConfig config) {
        this.config = config;
    }

    public static RateDialog with(DialogConfig config) {
        return new RateDialog(config);
    }

    /**
     * A link starting with "http" opens in the browser; anything else is taken as a package name
     * and opens its store page, on the web when no store app is there.
     */
    public static void openLink(Context context, String link) {
        // Trimmed first so surrounding spaces neither break the "http" test nor end up in the
        // package name.
        link = link.trim();
        boolean web = link.startsWith("http");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web ? link : "market://details?id=" + link));
        // Starting an activity from a context that is not an Activity needs a new task, so a
        // service or application context gets the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A web link has no further fallback; a package name is retried as a web store page
            // with the same intent, which keeps its flags.
            if (web) {
                Log.e(TAG, "No browser for " + link, e);
                return;
            }
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + link));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "No browser for " + link, e2);
            }
        }
    }

    public void show() {
        final Activity activity = config.getActivity();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.fragment_dialog);
        ((TextView) dialog.findViewById(ViewIds.title)).setText(StringIds.dialog_title);
        ((TextView) dialog.findViewById(ViewIds.tv_show_note)).setText(StringIds.rate_message);
        TextView note = (TextView) dialog.findViewById(ViewIds.tv_note_more_app);
        note.setText(StringIds.note_more_app);
        // The note and grid stay hidden until AppsLoadTask has at least one app to show, so an
        // empty list leaves a plain rating dialog.
        note.setVisibility(View.GONE);
        dialog.findViewById(ViewIds.gridview).setVisibility(View.GONE);

        ViewGroup container = (ViewGroup) dialog.findViewById(ViewIds.ratingBarContainer);
        RatingBar ratingBar = (RatingBar) container.findViewById(ViewIds.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Only a user's touch counts, and any star value, one or five, is treated like
                // Rate; changes made in code are ignored.
                if (fromUser) {
                    choose(true, true);
                }
            }
        });
        // Rate keeps the dialog from coming back and opens the store page; Later allows it again
        // and opens nothing; No keeps it away without opening the store.
        bindButton(ViewIds.btn_yes, StringIds.rate, true, true);
        bindButton(ViewIds.btn_later_yes, StringIds.later, false, false);
        bindButton(ViewIds.btn_no, StringIds.no, true, false);
        // Cancel goes through cancel() rather than choose(), so the preference stays as it was and
        // the activity stays open.
        dialog.findViewById(ViewIds.btn_rate_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // The listener covers every way the dialog closes, including choose(), Cancel and back, so
        // the broadcast goes out once per close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent intent = new Intent("CLOSE_WAIT");
                intent.putExtra("showRater", true);
                activity.sendBroadcast(intent);
            }
        });
        dialog.show();
        // The thread pool lets the list load run beside other AsyncTasks instead of queuing behind
        // them on the default serial executor; the config's title is the list URL.
        new AppsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.getTitle());
    }

    private void bindButton(int viewId, int textId, final boolean dontShowAgain, final boolean openStore) {
        TextView button = (TextView) dialog.findViewById(viewId);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose(dontShowAgain, openStore);
            }
        });
    }

    /**
     * The order matters: the preference is written with apply() before anything closes, and the
     * dialog is dismissed before the activity finishes, so its window is not left attached to a
     * finished activity.
     */
    private void choose(boolean dontShowAgain, boolean openStore) {
        Activity activity = config.getActivity();
        config.getPreferences().edit().putBoolean("dontshowagain", dontShowAgain).apply();
        Toast.makeText(activity, StringIds.thanks_for_use, Toast.LENGTH_LONG).show();
        if (openStore) {
            // The app's own package name takes openLink's store branch, ending on the store app or
            // the store's web page.
            openLink(activity, activity.getPackageName());
        }
        dialog.dismiss();
        activity.finish();
    }

    /**
     * Fills the grid once the apps list arrives; with no apps the grid and its note stay hidden.
     */
    private class AppsLoadTask extends AsyncTask<String, Void, List<AppItem>> {
        @Override
        protected List<AppItem> doInBackground(String... urls) {
            // Runs off the main thread: the list is fetched from the URL that show() passed and
            // parsed into items.
            return HttpHelper.parseApps(HttpHelper.readStream(HttpHelper.openStream(urls[0])));
        }

        @Override
        protected void onPostExecute(final List<AppItem> apps) {
            // The list can arrive after the user has closed the dialog; then nothing is touched.
            if (apps.isEmpty() || !dialog.isShowing()) {
                return;
            }
            GridView grid = (GridView) dialog.findViewById(ViewIds.gridview);
            grid.setAdapter(new AppsAdapter(apps));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions match the adapter because the adapter was built on this same list.
                    AppItem item = apps.get(position);
                    openLink(config.getActivity(), item.getUrl());
                    // The config's message is the report format: with "x?id=%s" and id 42 it
                    // becomes "x?id=42".
                    new ClickReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            String.format(config.getMessage(), item.getId()));
                }
            });
            grid.setVisibility(View.VISIBLE);
            dialog.findViewById(ViewIds.tv_note_more_app).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports a tapped app; the reply is not used.
     */
    private static class ClickReportTask extends AsyncTask<String, Void, Void> {
        /**
         * Static, so it holds no reference to the dialog and can finish after the dialog is gone.
         */
        @Override
        protected Void doInBackground(String... urls) {
            HttpHelper.readStream(HttpHelper.openStream(urls[0]));
            return null;
        }
    }

    private class AppsAdapter extends BaseAdapter {
        private final List<AppItem> apps;

        AppsAdapter(List<AppItem> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppItem getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the click listener looks items up by position
            // anyway.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Activity activity = config.getActivity();
            // A recycled view is reused as it is; only a fresh cell is inflated.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(LayoutIds.signle_more_app, parent, false);
            }
            ImageView icon = (ImageView) view.findViewById(ViewIds.icon_more_app);
            ((TextView) view.findViewById(ViewIds.title_more_app)).setText(getItem(position).getName());
            // Each bind, recycled or not, starts a new icon download into this cell's ImageView.
            // The full path is the config's email root with the item's image path appended, e.g.
            // root "R/" and path "i.png" give "R/i.png".
            ImageRequest request = ImageRequest.create(activity, icon).setFolder(activity.getPackageName());
            ImageDownloadTask.create(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    config.getEmail() + getItem(position).getImages());
            return view;
        }
    }
}
