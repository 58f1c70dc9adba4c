/*
 * Runs a search for the ringtone picked from the search dropdown, using its name as the query.
 */
package com.veldavia.ringtone.remix;

import android.view.View;
import android.widget.AdapterView;

import com.veldavia.ringtone.remix.adapter.SearchAutoCompleteAdapter;
import com.veldavia.ringtone.remix.model.Ringtone;

/**
 * Handles clicks in search dropdown list.
 */
class SearchItemClickListener implements AdapterView.OnItemClickListener {
    final SearchActivity activity;

    SearchItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, final int position, final long id) {
        final Ringtone item = (Ringtone) adapterView.getItemAtPosition(position);
        final SearchAutoCompleteAdapter adapter = (SearchAutoCompleteAdapter) adapterView.getAdapter();
        // The name is recorded as the adapter's last search before the box text changes to it.
        adapter.setLastKeySearch(item.name());
        activity.searchInput.setText(item.name());
        // Puts the cursor after the name, so further typing appends to it.
        activity.searchInput.setSelection(item.name().length()); // move cursor
        // A picked suggestion starts a fresh search, so paging restarts at page 0.
        activity.pageIndex = 0;
        activity.search(item.name());
    }
}
