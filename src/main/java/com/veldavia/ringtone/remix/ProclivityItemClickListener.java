/*
 * Runs a search for a tapped trend item. The keyword comes from the view's tag, is recorded as the
 * autocomplete adapter's last search, is put in the search box, and is searched from page 0 with
 * the keyboard hidden.
 */
package com.veldavia.ringtone.remix;

import android.view.View;

import com.veldavia.ringtone.remix.adapter.ListProclivityAdapter;
import com.veldavia.ringtone.remix.adapter.SearchAutoCompleteAdapter;

/**
 * Listen clicks in {@link ListProclivityAdapter}.
 */
class ProclivityItemClickListener implements ListProclivityAdapter.ClickItemListProclivity {
    final SearchActivity.LoadTrendsTask holder;
    final SearchActivity activity;

    ProclivityItemClickListener(final SearchActivity.LoadTrendsTask holder, SearchActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position, View view) {
        // A tap on position 0 is ignored, and only later positions start a search.
        if (position > 0) {

            String name = (String) view.getTag();

            SearchAutoCompleteAdapter adapter = (SearchAutoCompleteAdapter) activity.searchInput.getAdapter();
            adapter.setLastKeySearch(name);

            activity.searchInput.setText(name);
            // Moves the cursor to the end of the inserted keyword.
            activity.searchInput.setSelection(name.length());

            activity.setKeyboardVisible(View.GONE);
            activity.pageIndex = 0;
            activity.search(name);
        }
    }
}
