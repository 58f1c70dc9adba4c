/*
 * Subclasses supply createResultIntent and may replace getMessageResId. onCreate shows the message
 * and routes Yes and No through ChoiceListener into onChoice, which sends the answer and closes.
 */
package com.veldavia.ringtone.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldavia.ringtone.remix.R;

/**
 * A yes/no dialog. The answer is broadcast as the intent the subclass builds, then the dialog
 * closes. Back closes it without an answer.
 */
public abstract class BaseDialogActivity extends AppCompatActivity {

    /**
     * The broadcast for the answer, or null to send none.
     */
    protected abstract Intent createResultIntent(boolean isApproved);

    /**
     * The question shown; by default it asks for the permissions the app needs.
     */
    protected int getMessageResId() {
        return R.string.msg_permission_confirm;
    }

    protected void onChoice(boolean isApproved) {
        Intent intent = createResultIntent(isApproved);
        if (intent != null) {
            sendBroadcast(intent);
        }
        // Finishes whether or not an intent was sent, so a null intent simply closes the dialog.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_confirm);
        ((TextView) findViewById(R.id.txtMessageDialog)).setText(getMessageResId());
        findViewById(R.id.btn_yes).setOnClickListener(new ChoiceListener(true));
        findViewById(R.id.btn_no).setOnClickListener(new ChoiceListener(false));
    }

    /**
     * One listener class serves both buttons; they differ only in the answer each carries.
     */
    private class ChoiceListener implements View.OnClickListener {
        private final boolean isApproved;

        ChoiceListener(boolean isApproved) {
            this.isApproved = isApproved;
        }

        @Override
        public void onClick(View view) {
            onChoice(isApproved);
        }
    }
}
