/*
 * Shows a list of keyword strings as rows in a RecyclerView and reports taps on them to one
 * registered listener. The first rows act as headings, and binding rows 1 and 2 also copies their
 * keywords into the static TOPNEWKEY and TOPDOWNKEY, so those fields are filled only once those
 * rows have been bound. A tap puts the row's keyword string on the clicked view as its tag before
 * calling the listener, so the listener reads the keyword from the view.
 */
package com.veldavia.ringtone.remix.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.ui.MyTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ListProclivityAdapter extends RecyclerView.Adapter<ListProclivityAdapter.SearchViewHolder> {
    private List<String> list;
    private ClickItemListProclivity clickItemListProclivity;

    /**
     * Shared by every instance and written from onBindViewHolder, so whichever adapter last bound
     * row 1 or 2 sets them; they stay null until then.
     */
    public static String TOPNEWKEY;
    public static String TOPDOWNKEY;


    public ListProclivityAdapter(List<String> list) {
        this.list = list;
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder {

        private MyTextView mmNameKeyWork;
        private ListProclivityAdapter mmListProclivityAdapter;
        private WeakReference<ListProclivityAdapter> mmWeak;


        /**
         * The click handler looks up the adapter's listener at tap time, so
         * setClickItemListProclivity must have been called before a row can be clicked.
         */
        SearchViewHolder(View itemView, final ListProclivityAdapter listProclivityAdapter) {
            super(itemView);
            mmWeak = new WeakReference<ListProclivityAdapter>(listProclivityAdapter);
            mmListProclivityAdapter = mmWeak.get();
            mmNameKeyWork = itemView.findViewById(R.id.search_name_keywork);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's position at tap time rather than the
                    // position it was bound at.
                    view.setTag(mmListProclivityAdapter.getItem(getAdapterPosition()));
                    mmListProclivityAdapter.clickItemListProclivity.onItemClick(getAdapterPosition(), view);
                }
            });
        }

    }

    private String getItem(int position) {
        return list.get(position);
    }

    @Override
    public ListProclivityAdapter.SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sigle_search_row, parent, false);

        return new ListProclivityAdapter.SearchViewHolder(itemView, this);
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @Override
    public void onBindViewHolder(ListProclivityAdapter.SearchViewHolder holder, int position) {
        // Rows 0 to 3 are bold and all caps, rows after 3 are shown plain. Rows 1 to 3 show their
        // heading in place of the keyword, and row 3's keyword is not recorded.
        boolean boldText = true;
        String keystr = getItem(position);
        // The bold, all-caps style is set first so the heading rows, which return early from the
        // switch, keep it even on a recycled holder.
        holder.mmNameKeyWork.setAllCaps(boldText);
        holder.mmNameKeyWork.setTypeface(null, Typeface.BOLD);
        switch (position) {
            case 0:
                break;
            case 1:
                holder.mmNameKeyWork.setText(R.string.top_new);
                TOPNEWKEY = keystr;
                return;
            case 2:
                TOPDOWNKEY = keystr;
                holder.mmNameKeyWork.setText(R.string.top_downloads);
                return;
            case 3:
                holder.mmNameKeyWork.setText(R.string.top_new_in_world);
                return;
            default:
                boldText = false;
        }
        holder.mmNameKeyWork.setAllCaps(boldText);
        holder.mmNameKeyWork.setTypeface(null, boldText ? Typeface.BOLD : Typeface.NORMAL);
        holder.mmNameKeyWork.setText(keystr);
    }

    public void setClickItemListProclivity(ClickItemListProclivity clickItemListProclivity) {
        this.clickItemListProclivity = clickItemListProclivity;
    }

    public interface ClickItemListProclivity {
        void onItemClick(int pos, View view);
    }
}
