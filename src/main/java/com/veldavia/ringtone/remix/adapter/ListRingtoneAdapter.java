/*
 * Binds a list of ringtones to a RecyclerView with three row types: ringtone rows, hidden native
 * placeholder rows, and a loading row for entries named "loading". The constructor reads the
 * listen limit and interstitial flag from AppPrefs, builds the display list and adds a scroll
 * listener that asks for the next page when the end draws near; updateData appends that page and
 * setLoadMoreDone re-arms the request. Tapping a row's name or icon plays it through the shared
 * RingtonePlayer, or, once the session count has reached maxListen with interstitials on, opens
 * DetailActivity as the target button does.
 */
package com.veldavia.ringtone.remix.adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.BaseActivity;
import com.veldavia.ringtone.remix.DetailActivity;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.RingtonePlayer;
import com.veldavia.ringtone.remix.event.EventListener;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.model.Ringtone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * displayList is what is displayed and listModel is the data. They are the same list object unless
 * native slots are enabled.
 */
public class ListRingtoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Marks that no row's target is selected; positionClickTarget starts here and returns here
     * when the same row is tapped twice.
     */
    private static final int MY_NO_POSITION = -2;
    /**
     * Static, so every adapter instance adds to and hands out the same listener list.
     */
    private static List<EventListener<Ringtone>> listenerList = new ArrayList<>();
    private final WeakReference<BaseActivity> actWeakReference;
    private List<Ringtone> listModel;
    private List<Ringtone> displayList = new ArrayList<Ringtone>();
    private int positionClickTarget = MY_NO_POSITION;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_NATIVE = 2;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isSupportInter;
    /**
     * Last ringtone tapped by name or icon; while it is null, binding skips the playing highlight
     * and the target button update.
     */
    private Ringtone mCurrentRing;
    private int totalItemCount, lastVisibleItem;
    private int visibleThreshold = 5;
    /**
     * Latch for paging: cleared when onLoadMore is requested, so no further requests fire until
     * setLoadMoreDone(true) is called.
     */
    private boolean loadMoreDone = true;
    private boolean isSupportNative = false;
    /**
     * Id of the ringtone last started here, or -1 before any; used to refresh that row when
     * another one starts.
     */
    private int lastPlayedId = -1;
    private RecyclerView recyclerView;
    /**
     * Number of plays in a session after which a tap opens DetailActivity instead of playing, when
     * isSupportInter is on; replaced by the "max_listen" preference in the constructor.
     */
    private int maxListen = 5;



    public ListRingtoneAdapter(BaseActivity activity, List<Ringtone> list,
                               RecyclerView recyclerView) {
        this.actWeakReference = new WeakReference<BaseActivity>(activity);
        this.listModel = list;
        this.recyclerView = recyclerView;

        AppPrefs appPrefs = AppPrefs.getInstance();
        maxListen = appPrefs.getInt("max_listen", 5);
        isSupportInter = appPrefs.isSupportInter();
        buildListView();

        // The cast requires the RecyclerView to have a LinearLayoutManager set before this adapter
        // is built.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(
                    RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (loadMoreDone && mOnLoadMoreListener != null) {
                    // For example, with 20 rows and row 15 as the last visible one, 20 <= 15 + 5,
                    // so the next page is requested.
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End of the list is near: request the next page
                        mOnLoadMoreListener.onLoadMore();
                        loadMoreDone = false;
                    }
                }
            }
        });
    }

    /**
     * With native slots on, a placeholder with id "native" is inserted after source items 5, 14,
     * 23, and so on, where (i + 4) % 9 == 0. With native slots off, displayList aliases listModel.
     */
    protected void buildListView() {
        if (isSupportNative) {
            displayList = new ArrayList<Ringtone>();
            for (int i = 0; listModel != null && i < listModel.size(); i++) {
                displayList.add(listModel.get(i));
                if (i > 1) {
                    if ((i + 4) % 9 == 0) {
                        String s = "native";
                        displayList.add(Ringtone.newRingtone(s).id(s));
                    }
                }

            }
        } else {
            displayList = listModel;
        }
        // Clearing the player's ringtone id after every rebuild means the next tap on any row
        // starts playback rather than toggling pause.
        RingtonePlayer.getInstance().setRingtoneId(-1);
    }

    public BaseActivity getActivity() {
        return actWeakReference.get();
    }

    /**
     * A null list is ignored; otherwise the selected target is cleared and the display list is
     * rebuilt from the new data.
     */
    public void setDataChange(List<Ringtone> listModel) {
        if (listModel != null) {
            this.positionClickTarget = MY_NO_POSITION;
            this.listModel = listModel;
            ringNotifyDataSetChanged();
        }
    }

    /**
     * An empty or missing list, or a negative position, yields a placeholder named "loading"
     * instead of an item.
     */
    private Ringtone getItem(int pos) {
        if (displayList != null && !displayList.isEmpty() && pos >= 0) {
            while (pos > getItemCount() && pos > 0) pos--;
            return displayList.get(pos);
        }
        return Ringtone.newRingtone("loading");
    }

    /**
     * Row ids are strings, so the numeric id is turned into text for comparison; returns the first
     * match found by a linear scan, or -1.
     */
    private int getPositionByItemId(int ringId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).id().equals(String.valueOf(ringId))) {
                return i;
            }
        }
        return -1;
    }

    public static List<EventListener<Ringtone>> getUpdateEventListeners() {
        return listenerList;
    }

    /**
     * -1 is the lastPlayedId value before anything has played, so there is no row to refresh.
     */
    private void notifyItemChangedByItemId(int itemId) {
        if (itemId == -1)
            return;
        int pos = getPositionByItemId(itemId);
        if (pos >= 0) this.notifyItemChanged(pos);
    }

    public void addUpdateEventListener(final EventListener<Ringtone> l) {
        listenerList.add(l);
    }

    @Override
    public int getItemCount() {
        return displayList == null ? 0 : displayList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry or one named "loading" is shown as a loading row, and the "native" id set
        // by buildListView selects the native layout.
        Ringtone ringtone = displayList.get(position);
        if (ringtone != null && !ringtone.name().equals("loading")) {
            if (ringtone.id().equals("native"))
                return VIEW_TYPE_NATIVE;
            return VIEW_TYPE_ITEM;

        }

        return VIEW_TYPE_LOADING;


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.ringtone_row, viewGroup, false);
            vh = new RingtoneViewHolder(view, this);
        } else if (viewType == VIEW_TYPE_NATIVE) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_native_item, viewGroup, false);
            vh = new NativeViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_loading_item, viewGroup, false);
            vh = new LoadingViewHolder(view);
        }

        return vh;
    }


    /**
     * For the current ringtone, shows its progress bar and hands both views to the player so
     * playback updates them; every other row gets its progress hidden and an icon chosen by
     * whether it is online.
     */
    private void setHideAndShowProgess(RingtoneViewHolder viewHolder,
                                       Ringtone ringTone) {
        RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
        if (ringTone.id().equals(mCurrentRing.id())) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.imageViewStatusRing.setImageResource(R.drawable.icon_playing);
            ringtonePlayer
                    .bindViews(viewHolder.progressBar, viewHolder.imageViewStatusRing);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
            if (ringTone.isOnline()) {
                viewHolder.imageViewStatusRing.setImageResource(R.drawable.icon_normal);
            } else {
                viewHolder.imageViewStatusRing.setImageResource(R.drawable.icon_download);
            }
        }
    }


    /**
     * The target button is visible only on the row of the current ringtone.
     */
    private void setTaget(RingtoneViewHolder viewHolder,
                          Ringtone ringTone) {
        viewHolder.btnTaget
                .setVisibility(ringTone.id().equals(mCurrentRing.id()) ? View.VISIBLE : View.GONE);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (holder instanceof RingtoneViewHolder) {
            RingtoneViewHolder realHolder = (RingtoneViewHolder) holder;
            Ringtone ringTone = getItem(position);

            realHolder.nameRingtone.setText(ringTone.name());
            if (ringTone.isOnline()) {
                realHolder.imageViewStatusRing.setImageResource(R.drawable.icon_normal);
            } else {
                realHolder.imageViewStatusRing.setImageResource(R.drawable.icon_download);
            }
            // Each clickable view carries the ringtone under a keyed tag and its position under
            // the default tag; the click handlers read both back.
            realHolder.layoutIconLeft.setTag(R.id.id_set_tag_save_ringtone, ringTone);
            realHolder.nameRingtone.setTag(R.id.id_set_tag_save_ringtone, ringTone);
            realHolder.btnTaget.setTag(R.id.id_set_tag_save_ringtone, ringTone);
            realHolder.layoutIconLeft.setTag(position);
            realHolder.nameRingtone.setTag(position);
            realHolder.btnTaget.setTag(position);
            // Until a ringtone has been tapped, rows keep only the status icon set above.
            if (mCurrentRing != null) {
                setTaget(realHolder, ringTone);
                setHideAndShowProgess(realHolder,
                        ringTone);
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progress.setIndeterminate(true);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setLoadMoreDone(boolean done) {
        loadMoreDone = done;
    }

    /**
     * Null or empty pages are ignored. This does not reset loadMoreDone, so the caller re-arms
     * paging with setLoadMoreDone.
     */
    public void updateData(List<Ringtone> newRings) {
        if (newRings == null || newRings.isEmpty()) return;
        if (this.listModel == null) {
            this.listModel = newRings;
            ringNotifyDataSetChanged();
            return;
        }
        // The old size is read before addAll, because displayList may be the same object as
        // listModel and would grow along with it.
        int oldSize = displayList.size();
        this.listModel.addAll(newRings);
        // Rebuilding adds any native placeholders the new items need, so the inserted count is the
        // growth of displayList, not the size of newRings.
        buildListView();
        this.notifyItemRangeInserted(oldSize, displayList.size() - oldSize);
        // Scrolls so the first newly added row is in view.
        this.recyclerView.scrollToPosition(oldSize);
    }

    /**
     * Any exception from rebuilding or notifying is logged instead of thrown.
     */
    public void ringNotifyDataSetChanged() {
        try {
            buildListView();
            this.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progress;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.progressBar1);
        }
    }

    private static class NativeViewHolder extends RecyclerView.ViewHolder {
        //Native Item
        public View ads_native_layout;

        public NativeViewHolder(View itemView) {
            super(itemView);
            ads_native_layout = itemView.findViewById(R.id.ads_native_layout);
            // The native layout starts hidden, so placeholder rows show no content of their own.
            ads_native_layout.setVisibility(View.GONE);

        }
    }

    public static class RingtoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout layoutIconLeft;
        private TextView nameRingtone;
        private ImageView btnTaget;
        private ProgressBar progressBar;
        private WeakReference<ListRingtoneAdapter> adapterRef;
        private ImageView imageViewStatusRing;


        /**
         * The holder keeps only a weak reference to its adapter, and its click handlers reach the
         * adapter through it.
         */
        RingtoneViewHolder(View itemView, final ListRingtoneAdapter listRingtoneAdapter) {
            super(itemView);
            adapterRef = new WeakReference<ListRingtoneAdapter>(listRingtoneAdapter);

            layoutIconLeft = itemView.findViewById(R.id.layout_icon_left);
            nameRingtone = itemView.findViewById(R.id.name_ring);
            btnTaget = itemView.findViewById(R.id.btn_taget);
            progressBar = (ProgressBar) itemView
                    .findViewById(R.id.progressBarTimeRingDetail);
            imageViewStatusRing = itemView.findViewById(R.id.icon_list_ringtone_status);
            btnTaget.setOnClickListener(this);
            nameRingtone.setOnClickListener(this);
            layoutIconLeft.setOnClickListener(this);
        }

        /**
         * Tapping the same position twice clears the selected target and tapping another selects
         * it; playback stops before the detail screen opens.
         */
        private void actionClickTarget(View view) {
            ListRingtoneAdapter adapter = adapterRef.get();
            int position = (Integer) view.getTag();
            adapter.positionClickTarget = position == adapter.positionClickTarget ? MY_NO_POSITION : position;
            RingtonePlayer.getInstance().stop();
            Ringtone ringtone = (Ringtone) view
                    .getTag(R.id.id_set_tag_save_ringtone);
            // Playback is requested in DetailActivity unless the tap came from the target button,
            // so a name or icon tap diverted here by the listen limit still plays there.
            showDetailActivity(view.getContext(), ringtone, view.getId() != R.id.btn_taget);
        }

        /**
         * The ringtone travels as its toString text under "ring_data"; FLAG_ACTIVITY_NEW_TASK lets
         * the start work from a Context that is not an Activity.
         */
        private void showDetailActivity(Context context, Ringtone ringtone,
                                        boolean isPlay) {
            Intent detail = new Intent(context, DetailActivity.class);
            detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detail.putExtra("ring_data", ringtone.toString());
            detail.putExtra("isPlay", isPlay);
            ActivityOptions op = ActivityOptions
                    .makeCustomAnimation(context, R.anim.show_main_activity, R.anim.hide_start_activity);
            context.startActivity(detail, op.toBundle());
        }

        private void actionClickNameAndIconLeft(View view) {
            ListRingtoneAdapter adapter = adapterRef.get();
            adapter.mCurrentRing = (Ringtone) view
                    .getTag(R.id.id_set_tag_save_ringtone);
            // The ringtone id must be numeric text, because it is parsed with Integer.valueOf.
            int playId = Integer.valueOf(adapter.mCurrentRing.id());
            RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            // Tapping the ringtone the player already holds toggles pause instead of restarting
            // it.
            if (playId == ringtonePlayer.getRingtoneId()) {
                ringtonePlayer.togglePlayPause();
            } else {
                // With the default maxListen of 5, a session count of 5 or more sends a new
                // ringtone to DetailActivity when isSupportInter is on, while a count of 4 still
                // plays it here.
                if (AppUtils.getSessionCount() >= adapter.maxListen && adapter.isSupportInter) {
                    actionClickTarget(view);
                } else {
                    ringtonePlayer.play(adapter.mCurrentRing,
                            adapter.getActivity(), progressBar, imageViewStatusRing);
                    // The old row and the new row are both refreshed so their icons update.
                    adapter.notifyItemChangedByItemId(adapter.lastPlayedId);
                    adapter.lastPlayedId = playId;
                    adapter.notifyItemChangedByItemId(playId);
                    // The session count rises here only for plays started in this branch, not for
                    // pause toggles or detail openings.
                    AppUtils.incrementSessionCount();
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_taget) {
                actionClickTarget(v);
            } else if (id == R.id.name_ring
                    || id == R.id.layout_icon_left) {
                actionClickNameAndIconLeft(v);
            }

        }

    }

}
