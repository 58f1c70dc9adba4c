/*
 * Shows a RecyclerView of ringtones for either the full list tab or the favorites tab, chosen by
 * the stored tab ordinal. The list tab first shows the info ringtones, then a background task
 * builds a merged list from saved ringtones and online ringtones, marking favorites by ids from a
 * cache file. The favorites tab filters the stored favorites by those ids and prefers the matching
 * entry from the ringtone list. Three paths trigger refreshes: adapter "updateDownload" events,
 * EventBus ModelChangeTab events, and the "UpdateListView" broadcast.
 */
package com.veldavia.ringtone.remix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.RingtonePlayer;
import com.veldavia.ringtone.remix.adapter.ListRingtoneAdapter;
import com.veldavia.ringtone.remix.event.Event;
import com.veldavia.ringtone.remix.event.EventListener;
import com.veldavia.ringtone.remix.model.ModelChangeTab;
import com.veldavia.ringtone.remix.model.Ringtone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows either all ringtones or favorites, chosen by tabSource. Adapters and the favorites list
 * are static, so all instances share them; a new activity gets a new list adapter.
 */
public class ListRingtoneFragment extends AdsBaseFragment {
    /**
     * Cache file that getDataIdFavorite reads the favorite id text from.
     */
    public final static String FILE_SAVE_ID_FAVORITE = "id_favorite.txt";


    /**
     * Raw favorite id text cached for all instances; it is read again from the file while it is
     * blank or one character long.
     */
    public static String dataIdFavorite;
    protected static ListRingtoneAdapter adapterListRingTone;
    protected static ListRingtoneAdapter adapterListFavorite;
    protected static List<Ringtone> listFavorite;
    /**
     * Only "updateDownload" events are handled. The favorites tab redraws its current adapter in
     * place, while the list tab rebuilds through getListAfterDownload and pushes the result into
     * the shared list adapter.
     */
    public EventListener<Ringtone> listener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            if (event.getName().equals("updateDownload")) {
                if (tabSource == AppUtils.RingtoneSource.FAVORITE) {
                    ((ListRingtoneAdapter) lvRingtone.getAdapter()).ringNotifyDataSetChanged();
                } else if (tabSource == AppUtils.RingtoneSource.LISTRINGTONE) {
                    List<Ringtone> temp = getListAfterDownload();
                    adapterListRingTone.setDataChange(temp);
                }
            }
        }
    };
    protected AppUtils.RingtoneSource tabSource;
    private EventBus bus = EventBus.getDefault();
    protected RecyclerView lvRingtone;
    /**
     * Rebuilds the shared home list only when the TabName extra equals the LISTRINGTONE name,
     * whichever tab this instance shows; the rebuild runs on the main thread.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabname = intent.getStringExtra("TabName");
            if (AppUtils.RingtoneSource.LISTRINGTONE.name().equals(tabname)) {
                adapterListRingTone.setDataChange(buildHomeList());
            }
        }
    };
    private BuildHomeListTask buildHomeListTask;

    public static String getDataIdFavorite(Context context) {
        if (AppUtils.isBlank(dataIdFavorite) || dataIdFavorite.length() == 1) {
            dataIdFavorite = AppUtils.readCacheFile(context, FILE_SAVE_ID_FAVORITE);
        }
        return dataIdFavorite;
    }

    /**
     * The list is rebuilt only when it is null or empty, so an empty result is rebuilt on every
     * call. For example, with favorites [A, B], ids containing only A's id, and a ringtone list
     * holding an entry equal to A, the result is that entry marked as a favorite.
     */
    public static List<Ringtone> getListFavorite(Context context) {
        if (listFavorite == null || listFavorite.isEmpty()) {
            listFavorite = new ArrayList<>();

            synchronized (ListRingtoneFragment.class) {
                List<Ringtone> favorites = AppUtils.getFavorites(context);
                List<String> ids = AppUtils.splitToList(getDataIdFavorite(context));
                List<Ringtone> ringTonesOnline = AppUtils.getRingtoneList();
                for (Ringtone ringtone : favorites) {
                    if (ids.contains(ringtone.id())) {
                        int index = ringTonesOnline.indexOf(ringtone);
                        if (index >= 0) {
                            listFavorite.add(ringTonesOnline.get(index).favorite(true));
                        } else {
                            listFavorite.add(ringtone.favorite(true));
                        }
                    }
                }
            }

        }
        return listFavorite;
    }


    /**
     * Replaces the shared list reference and pushes it into the favorites adapter if one exists.
     */
    public static void reloadListFavorite(List<Ringtone> listRingtoneFavorite) {
        ListRingtoneFragment.listFavorite = listRingtoneFavorite;
        if (adapterListFavorite != null) {
            adapterListFavorite.setDataChange(listFavorite);
        }
    }

    /**
     * Merges the ringtone list with the default online ringtones, marking favorites.
     */
    protected List<Ringtone> buildHomeList() {
        // Saved ringtones are added first, so when entries are equal the saved one is kept; for
        // example, saved [X] with online [X, Y] gives [X, Y]. When the default online list is
        // empty, the info ringtones are used instead.
        List<String> ids = AppUtils.splitToList(getDataIdFavorite(getContext()));
        List<Ringtone> savedRingtones = AppUtils.getRingtoneList();
        List<Ringtone> temp = new ArrayList<>();
        addList(temp, savedRingtones, ids);

        List<Ringtone> onlines = AppUtils.getDefaultOnlineRingtones();
        onlines = onlines.isEmpty() ? AppUtils.getInfoRingtones(getContext()) : onlines;

        addList(temp, onlines, ids);
        return temp;
    }

    private void showListRingTone(List<Ringtone> ringTones) {

        // An adapter an earlier activity left behind is replaced, so the list serves this
        // fragment's view and listener.
        if (adapterListRingTone == null || adapterListRingTone.getActivity() != getBaseActivity()) {
            adapterListRingTone = new ListRingtoneAdapter(getBaseActivity(), ringTones, lvRingtone);
            adapterListRingTone.addUpdateEventListener(listener);
        } else {
            adapterListRingTone.setDataChange(ringTones);
        }
        lvRingtone.setItemAnimator(new DefaultItemAnimator());

        lvRingtone.setAdapter(adapterListRingTone);
    }

    /**
     * Keeps the first of any equal entries and the source order. The favorite mark is set on the
     * source object itself, not on a copy.
     */
    private void addList(List<Ringtone> temp, List<Ringtone> listAdd, List<String> ids) {
        for (Ringtone ringtone : listAdd) {
            if (!temp.contains(ringtone)) {
                if (ids.contains(ringtone.id())) {
                    ringtone.favorite(true);
                }
                temp.add(ringtone);
            }
        }
    }

    /**
     * Removes from ringtones every entry equal to a non-online item of list, changing that list
     * in place.
     */
    private void removeOfflineCopies(List<Ringtone> list, List<Ringtone> ringtones) {
        for (Ringtone ringtone : list) {
            if (!ringtone.isOnline() && ringtones.contains(ringtone)) {
                // remove(Object) removes only the first equal entry.
                ringtones.remove(ringtone);
            }
        }
    }

    /**
     * Skips the build and returns a fresh empty list when no favorite ids are stored.
     */
    public List<Ringtone> getDataFavorite() {
        if (!AppUtils.isBlank(getDataIdFavorite(getContext()))) {
            return getListFavorite(getContext());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Entries in the saved list that equal a non-online default or info ringtone are dropped
     * first, so those later lists supply that ringtone instead. Then the saved, default online and
     * info lists are merged in that order.
     */
    protected synchronized List<Ringtone> getListAfterDownload() {

        List<String> ids = AppUtils.splitToList(getDataIdFavorite(getContext()));
        List<Ringtone> list = AppUtils.getRingtoneList();
        List<Ringtone> temp = new ArrayList<>();
        removeOfflineCopies(AppUtils.getDefaultOnlineRingtones(), list);
        removeOfflineCopies(AppUtils.getInfoRingtones(getContext()), list);
        addList(temp, list, ids);
        addList(temp, AppUtils.getDefaultOnlineRingtones(), ids);
        addList(temp, AppUtils.getInfoRingtones(getContext()), ids);
        return temp;
    }

    @Override
    protected View getRootView(LayoutInflater inflateLayout, ViewGroup container) {
        return inflateLayout.inflate(R.layout.fragment_base_fragment_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; EventBus delivers ModelChangeTab to the
        // onEvent method.
        bus.register(this);
        if (getArguments() != null) {
            int position = getArguments().getInt(TAB_POSITION, 0);
            // Maps the ordinal back to the enum; with no arguments tabSource stays null, and
            // neither list is built in processCreateView.
            tabSource = AppUtils.RingtoneSource.values()[position];
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listFavorite != null) {
            // Clears the shared favorites list in place, so the next getListFavorite call rebuilds
            // it.
            listFavorite.clear();
        }
        bus.unregister(this);
        // Exceptions from unregistering, such as for a receiver never registered because view
        // setup failed, are logged.
        unregisterReceiver();
        // The shared listener list would otherwise keep this fragment and its view alive.
        ListRingtoneAdapter.getUpdateEventListeners().removeAll(Collections.singleton(listener));
    }

    @Override
    public void onDestroyView() {
        if (buildHomeListTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no list is shown into a view that is
            // gone.
            buildHomeListTask.cancel(true);
        }

        super.onDestroyView();
    }

    /**
     * Stops any playback when the tab changes, then refreshes the list shown by this tab.
     */
    public void onEvent(ModelChangeTab modelChangeTab) {
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (player.isPlaying()) {
            player.stop();
        }
        if (tabSource == AppUtils.RingtoneSource.FAVORITE) {
            ((ListRingtoneAdapter) lvRingtone.getAdapter()).ringNotifyDataSetChanged();
        } else if (tabSource == AppUtils.RingtoneSource.LISTRINGTONE) {
            adapterListRingTone.setDataChange(buildHomeList());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favorites are rebuilt on resume only while the cached id text is blank.
        if (tabSource == AppUtils.RingtoneSource.FAVORITE && AppUtils.isBlank(dataIdFavorite)) {
            showListFavorite();
        }

    }

    private void showListFavorite() {
        List<Ringtone> ringtonesFavo = getDataFavorite();
        // Boolean.compareTo puts false first, so offline favorites come before online ones;
        // Collections.sort is stable and keeps the order within each group. The sort works in
        // place on the shared favorites list that getListFavorite returns.
        Collections.sort(ringtonesFavo, new Comparator<Ringtone>() {
            @Override
            public int compare(Ringtone c1, Ringtone c2) {
                return c1.isOnline().compareTo(c2.isOnline());
            }
        });

        // A new adapter is built on every call and becomes the shared favorites adapter that
        // reloadListFavorite updates.
        adapterListFavorite = new ListRingtoneAdapter(getBaseActivity(), ringtonesFavo, lvRingtone);
        adapterListFavorite.addUpdateEventListener(listener);
        lvRingtone.setItemAnimator(new DefaultItemAnimator());
        lvRingtone.setAdapter(adapterListFavorite);
    }

    @Override
    protected void processCreateView(View view) {
        lvRingtone = view.findViewById(R.id.lv_ringtone);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        lvRingtone.setLayoutManager(linearLayoutManager);
        if (tabSource == AppUtils.RingtoneSource.FAVORITE) {
            showListFavorite();
        } else if (tabSource == AppUtils.RingtoneSource.LISTRINGTONE) {
            // The info ringtones are shown at once, so the list is not empty while
            // BuildHomeListTask runs.
            List<Ringtone> ringTones = AppUtils.getInfoRingtones(getContext());

            showListRingTone(ringTones);

            buildHomeListTask = new BuildHomeListTask(this);
            buildHomeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Registered on each view creation and unregistered in onDestroy.
        getContext().registerReceiver(updateReceiver, new IntentFilter("UpdateListView"));
    }

    private void unregisterReceiver() {
        try {
            getContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    /**
     * Holds the fragment weakly so the task does not keep it alive, and returns an empty list once
     * the fragment has been collected.
     */
    private static class BuildHomeListTask extends AsyncTask<Void, Void, List<Ringtone>> {
        private WeakReference<ListRingtoneFragment> weakReference;

        public BuildHomeListTask(ListRingtoneFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<Ringtone> doInBackground(Void... params) {
            ListRingtoneFragment fragment = weakReference.get();
            if (fragment == null) {
                return Collections.emptyList();
            }

            return fragment.buildHomeList();
        }

        @Override
        protected void onPostExecute(List<Ringtone> ringtones) {
            ListRingtoneFragment fragment = weakReference.get();
            if (fragment == null) {
                return;
            }

            // Runs on the main thread and does nothing if the fragment has been collected.
            fragment.showListRingTone(fragment.buildHomeList());
        }
    }
}
