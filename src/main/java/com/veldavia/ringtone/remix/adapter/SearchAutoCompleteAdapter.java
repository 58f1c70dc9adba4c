/*
 * Supplies ringtone name suggestions to a dropdown. The Filter from getFilter looks up at most
 * MAX_RESULTS matches through RingtoneRepository on the Filter's worker thread. publishResults
 * then swaps them into resultList on the UI thread, and getView renders each entry's name in the
 * app typeface. lastKeySearch is shared between the filter and setLastKeySearch, and it decides
 * whether a constraint triggers a new lookup.
 */
package com.veldavia.ringtone.remix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private static final int MAX_RESULTS = 5;

    private List<Ringtone> resultList = new ArrayList<>();
    private Context mContext;
    private Typeface typeface;
    /**
     * Last constraint looked up; a constraint equal to it is not queried again, and starting empty
     * lets the first non-empty constraint query.
     */
    private String lastKeySearch = "";

    public SearchAutoCompleteAdapter(Context context) {
        mContext = context;
        typeface = AppUtils.getAppTypeface(context);
    }

    private List<Ringtone> findRingtone(String key_search) {
        return RingtoneRepository.getSuggestions(key_search, MAX_RESULTS);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // Only a non-empty constraint that differs from the previous one is queried. For
                // example, typing "ro" twice in a row queries once: the second pass takes the else
                // branch, returns zero results and resets lastKeySearch, so a third "ro" would
                // query again.
                if (constraint != null && constraint.length() > 0 && !lastKeySearch.equals(constraint.toString())) {
                    lastKeySearch = constraint.toString();
                    List<Ringtone> ringtones = findRingtone(constraint.toString());
                    filterResults.values = ringtones;
                    filterResults.count = ringtones.size();
                } else {
                    lastKeySearch = "";
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On zero results resultList keeps its old entries and only invalidation is
                // signalled.
                if (results != null && results.count > 0) {
                    resultList = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Ringtone getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a new result set is published.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses the recycled row when one is given; otherwise inflates a new row using the
        // parent's layout params without attaching it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.dropdown_item, parent, false);
        }

        TextView tvName = view.findViewById(R.id.item_name);
        tvName.setText(getItem(position).name());
        tvName.setTypeface(typeface);

        return view;
    }

    public void setLastKeySearch(String lastKeySearch) {
        this.lastKeySearch = lastKeySearch;
    }
}
