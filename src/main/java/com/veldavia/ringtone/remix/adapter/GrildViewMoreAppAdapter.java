/*
 * Feeds a grid of other apps from a list of ModelMoreApp items, one cell per item, each showing
 * the item's title in the app typeface and an icon fetched from the network. Cells are recycled
 * through a holder stored in a keyed view tag, and each bind starts a fresh ImageDownloadTask on
 * the shared thread pool.
 */
package com.veldavia.ringtone.remix.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.ImageDownloadTask;
import com.veldavia.ringtone.remix.model.ModelMoreApp;

import java.util.List;

public class GrildViewMoreAppAdapter extends BaseAdapter{
    private Activity mContext;
    private List<ModelMoreApp> mListData;

    public GrildViewMoreAppAdapter(Activity context, List<ModelMoreApp> mListData) {
        this.mContext = context;
        this.mListData = mListData;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public ModelMoreApp getItem(int pos) {
        return mListData.get(pos);
    }

    /**
     * Every row reports id 0, so row ids carry no meaning here.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A new view gets its holder stored under id_setvewholder and a recycled view reads it back
     * from the same key, so both tag calls must use that key.
     */
    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder newViewHolder;
        if(view ==null){
            newViewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.signle_more_app,viewGroup,false);
            newViewHolder.mImgIconMoreApp = view.findViewById(R.id.icon_more_app);
            newViewHolder.mTvTilte = view.findViewById(R.id.title_more_app);
            view.setTag(R.id.id_setvewholder,newViewHolder);
        }else{
            newViewHolder =(ViewHolder)view.getTag(R.id.id_setvewholder);
        }
        // The current item is stored on the cell under its own key on every bind, so a recycled
        // cell never keeps the item it showed before.
        view.setTag(R.id.id_set_itemmodel,getItem(pos));
        newViewHolder.mTvTilte.setTypeface(AppUtils.getAppTypeface(mContext));
        newViewHolder.mTvTilte.setText(getItem(pos).getTitle());

        // The icon URL is the default storage prefix from ApiConfig followed by the item's
        // relative link.
        String linkImage = ApiConfig.getInstance().getStorageDefault()+getItem(pos).getLinkImage();
        new ImageDownloadTask(mContext,newViewHolder.mImgIconMoreApp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,linkImage);
        return view;
    }


    private class ViewHolder{
        private ImageView mImgIconMoreApp;
        private TextView mTvTilte;
    }
}
