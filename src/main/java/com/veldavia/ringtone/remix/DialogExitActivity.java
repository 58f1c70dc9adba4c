/*
 * Exit dialog asking the user to rate the app. Yes sets dontshowagain, opens a link for the app's
 * package through RateDialog and reports a rate event. Later just thanks the user. No swaps the
 * three rating buttons for a feedback form with Send and Cancel. Send posts non-blank text in the
 * background. Every choice except No ends with finishAffinity, and destroying the dialog turns the
 * rater back on in MainActivity.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.rate.RateDialog;

import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

public class DialogExitActivity extends AppCompatActivity {
    private Button laterButton, yesButton, noButton;
    private Button sendButton, cancelButton;
    private EditText feedbackForm;

    private void bindViews() {
        feedbackForm = findViewById(R.id.feedbackForm);
        noButton = findViewById(R.id.btn_rate_no);
        noButton.setOnClickListener(new ExitButtonListener("No"));
        yesButton = findViewById(R.id.btn_rate_yes);
        yesButton.setOnClickListener(new ExitButtonListener("Yes"));
        laterButton = findViewById(R.id.btn_rate_later);
        laterButton.setOnClickListener(new ExitButtonListener("Later"));
        sendButton = findViewById(R.id.btn_rate_send);
        sendButton.setOnClickListener(new ExitButtonListener("Send"));
        cancelButton = findViewById(R.id.btn_rate_cancel);
        cancelButton.setOnClickListener(new ExitButtonListener("Cancel"));
    }

    private void showFeedbackForm() {
        sendButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        laterButton.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        feedbackForm.setVisibility(View.VISIBLE);
        TextView tvTitle = findViewById(R.id.txtMessageDialog);
        tvTitle.setText(getString(R.string.rate_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Emptying the bundle before super.onCreate leaves no saved state for the activity to
        // restore.
        if (savedInstanceState != null) savedInstanceState.clear();
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including after finishAffinity, so the flag is set whichever
        // button closed the dialog.
        MainActivity.setShowRater(true);
        super.onDestroy();
    }

    private class ExitButtonListener implements View.OnClickListener {
        /**
         * Holds the button label that onClick compares against; any other label returns without
         * finishing.
         */
        private String choice = "";

        public ExitButtonListener(String index) {
            choice = index;
        }

        @Override
        public void onClick(View view) {
            Activity activity = DialogExitActivity.this;
            // Only Yes sets "dontshowagain" to true. Later and No both set it to false.
            if (choice.equals("Later")) {
                AppPrefs.getInstance().put("dontshowagain", false);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            } else if (choice.equals("Yes")) {
                AppPrefs.getInstance().put("dontshowagain", true);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                RateDialog.openLink(activity, activity.getPackageName());
                ((MainApplication) activity.getApplication()).reportEvent("ClickRateApp", "ClickRateApp", "1");
            } else if (choice.equals("No")) {
                // Returns early, so the dialog stays open to show the feedback form.
                showFeedbackForm();
                AppPrefs.getInstance().put("dontshowagain", false);
                return;
            } else if (choice.equals("Send")) {
                String feedback = feedbackForm.getText().toString();
                // Blank or whitespace-only feedback is not sent, but the thanks toast still shows
                // and the dialog still closes.
                if (!TextUtils.isEmpty(feedback.trim()))
                    new FeedbackSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedback);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            } else if (choice.equals("Cancel")) {
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            } else return;
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity.
            finishAffinity();
        }
    }

    /**
     * Static, so it holds no reference to the dialog and can finish sending after finishAffinity.
     */
    private static class FeedbackSendTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... feedback) {
            RingtoneRepository.sendTrackingRequest(feedback[0]);
            return null;
        }
    }
}
