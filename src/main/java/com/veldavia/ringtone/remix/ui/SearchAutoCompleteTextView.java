/*
 * Forwards keys and editor actions to one EventListener through notifyListener, and drives a
 * ProgressBar from the filtering callbacks. setEventListener and setLoadingIndicator must both be
 * called before the user types, since the overrides use the fields without null checks.
 */
package com.veldavia.ringtone.remix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.veldavia.ringtone.remix.event.Event;
import com.veldavia.ringtone.remix.event.EventListener;

/**
 * Search box. Each key press and each editor action goes to the event listener as an Event named
 * with the box's text; for an editor action the KeyEvent's action is the IME action id. The
 * loading indicator shows while suggestions are being filtered.
 */
public class SearchAutoCompleteTextView extends AutoCompleteTextView {
    private EventListener<KeyEvent> eventListener;
    private ProgressBar loadingIndicator;

    public SearchAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(EventListener<KeyEvent> eventListener) {
        this.eventListener = eventListener;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    private void notifyListener(KeyEvent event) {
        // The event carries the text as it is at this moment, before the superclass handles the
        // key or action.
        eventListener.onEvent(new Event<KeyEvent>(getText().toString(), event));
    }

    @Override
    public void onEditorAction(int actionCode) {
        // A search action, for example, arrives as a KeyEvent with that action id and an unknown
        // key code, so the listener can tell it from a real key press.
        notifyListener(new KeyEvent(actionCode, KeyEvent.KEYCODE_UNKNOWN));
        super.onEditorAction(actionCode);
    }

    /**
     * Runs before the key changes the text, so a delete still sees the text it removes from.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The enter key that TextView sends for an editor action was handed over already.
        if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) == 0) {
            notifyListener(event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Shown before the superclass starts the filter; onFilterComplete hides it when the
        // results are in.
        loadingIndicator.setVisibility(View.VISIBLE);
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        loadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }
}
