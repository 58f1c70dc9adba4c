/*
 * Turns key events from the search screen into searches. The event name carries the current query
 * text, and the wrapped KeyEvent decides whether to search.
 */
package com.veldavia.ringtone.remix;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.veldavia.ringtone.remix.event.Event;
import com.veldavia.ringtone.remix.event.EventListener;

class KeyEventListener implements EventListener<KeyEvent> {

    final SearchActivity activity;

    KeyEventListener(final SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(Event<KeyEvent> ev) {
        KeyEvent event = ev.getValue();
        int action = event.getAction();
        String keySearch = ev.getName();
        Integer keyCode = event.getKeyCode();

        // A search runs on the search, done or go action, on Enter, or on Delete when at most one
        // character remains. For example, Delete with the query "a" searches "" instead.
        if (action == EditorInfo.IME_ACTION_SEARCH
                || action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO
                || keyCode == KeyEvent.KEYCODE_ENTER
                || (keyCode == KeyEvent.KEYCODE_DEL && keySearch.length() <= 1)) {

            keySearch = (KeyEvent.KEYCODE_DEL == keyCode) ? "" : keySearch;
            // Paging is reset so the new query starts from its first page.
            activity.pageIndex = 0;
            activity.search(keySearch);
            activity.searchInput.dismissDropDown();
        }
    }
}
