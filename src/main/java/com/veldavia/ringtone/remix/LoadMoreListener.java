/*
 * Asks the search screen for more results when the list adapter reaches its end. It reuses the
 * text in the search box and leaves pageIndex as it is.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.adapter.ListRingtoneAdapter;

class LoadMoreListener implements ListRingtoneAdapter.OnLoadMoreListener {
    final SearchActivity activity;

    LoadMoreListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        activity.search(activity.searchInput.getText().toString());
    }
}
