/*
 * Shows a form for asking for a new ringtone or an update to one. setupViews inflates the layout
 * and ads and wires the labels so that tapping one focuses its field. clickSubmit checks
 * connectivity, a non-blank name and a valid email, turns the inputs into a request URL through
 * ApiConfig, and sends it on a background task. A toast confirms when the task ends.
 */
package com.veldavia.ringtone.remix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.model.ModelRequest;

import java.lang.ref.WeakReference;

public class RequestNewRingActivity extends BaseAdActivity implements
        View.OnClickListener {
    private EditText nameInput;
    private RadioGroup typeGroup;
    private EditText singerInput;
    private EditText mailInput;

    private void initViews() {
        ((RadioButton) findViewById(R.id.radioButton_newring))
                .setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        ((RadioButton) findViewById(R.id.radioButton_update))
                .setTypeface(AppUtils.getAppTypeface(getApplicationContext()));

        // matching view
        nameInput = findViewById(R.id.edt_name);
        // The singer field has no check in clickSubmit, so it may be sent empty.
        singerInput = findViewById(R.id.edt_siger);
        mailInput = findViewById(R.id.edt_mail);
        typeGroup = findViewById(R.id.radioGroup_seclect);
        TextView textView = findViewById(R.id.tv_name);
        TextView singerView = findViewById(R.id.tv_singer);
        TextView mailView = findViewById(R.id.tv_mail);

        // set listener
        textView.setOnClickListener(this);
        singerView.setOnClickListener(this);
        mailView.setOnClickListener(this);
    }

    /**
     * Any id other than the new-ring button, including -1 when none is checked, gives "update".
     */
    private String getRequestType() {
        int selectedId = typeGroup.getCheckedRadioButtonId();
        return selectedId == R.id.radioButton_newring ? "new" : "update";
    }

    /**
     * The email is kept so later requests reuse it, and focus returns to the name.
     */
    private void clearInputs() {
        nameInput.setText("");
        singerInput.setText("");
        nameInput.requestFocus();
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_new_ring);
        findAdViews();
        initViews();
    }

    public void clickBack(View view) {
        super.onBackPressed();
    }

    public void clickSubmit(View view) {
        // Offline: nothing is sent and the inputs keep their text.
        if (!NetworkUtil.isOnline(getApplicationContext(), true)) {
            return;
        }
        // Fields are checked in order, name then email, so only the first failure gets a toast and
        // focus.
        if (AppUtils.isBlank(nameInput.getText().toString())) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.msg_name_empty), Toast.LENGTH_SHORT).show();
            nameInput.requestFocus();
            return;
        }

        if (!AppUtils.isValidEmail(mailInput.getText().toString())) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.msg_email_invalid), Toast.LENGTH_SHORT).show();
            mailInput.requestFocus();
            return;
        }

        // The Editable values from getText are passed as they are.
        ModelRequest request = new ModelRequest(getRequestType(), nameInput.getText(),
                singerInput.getText(), mailInput.getText());
        String url = ApiConfig.getInstance().newModelRequest(request).getUrl();
        // Execute task
        new SubmitRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        // Clear input
        clearInputs();
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.tv_name:
                nameInput.requestFocus();
                break;
            case R.id.tv_singer:
                singerInput.requestFocus();
                break;
            case R.id.tv_mail:
                mailInput.requestFocus();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops ringtone playback whenever this screen comes to the front.
        RingtonePlayer.getInstance().pause();
    }

    /**
     * Weak reference so a pending request does not keep a closed activity alive.
     */
    private static class SubmitRequestTask extends AsyncTask<String, Void, Void> {
        private WeakReference<RequestNewRingActivity> activityRef;

        public SubmitRequestTask(RequestNewRingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            RequestNewRingActivity activity = activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                // The reply is discarded; only the fetch matters.
                RingtoneRepository.downloadText(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RequestNewRingActivity activity = activityRef.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return;
            }
            // Let the user know the request was sent
            String message = activity.getString(R.string.msg_after_request);
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
