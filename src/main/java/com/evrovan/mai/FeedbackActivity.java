/*
 * Collects feedback text and a phone number, checks them, and posts them together with the screen
 * size and current time through the Retrofit API service. A successful reply shows a success
 * dialog and clears both fields. A failed reply or transport error shows a retry toast. Any
 * request still pending is cancelled when the screen finishes.
 */
package com.evrovan.mai;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrovan.mai.fragment.SuccessDialogFragment;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.util.DpUtils;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private EditText phoneEdit;
    private Button commitButton;
    /**
     * Kept so finish can cancel a request that is still in flight.
     */
    private Call<Object> feedbackCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        contentEdit = (EditText) findViewById(R.id.content);
        phoneEdit = (EditText) findViewById(R.id.phone);
        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(this);
        setTitleText(getString(R.string.feedback));
        setupBackButton();
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onClick(View view) {
        // Checks run in order (content, phone present, phone length), and each shows its own toast
        // and stops at the first failure.
        if (view == commitButton) {
            if (TextUtils.isEmpty(contentEdit.getText())) {
                Toast.makeText(FeedbackActivity.this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(phoneEdit.getText())) {
                Toast.makeText(FeedbackActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the character count is checked: exactly 11 characters pass, whatever they are.
            if (phoneEdit.getText().length() != 11) {
                Toast.makeText(FeedbackActivity.this, "手机号格式错误", Toast.LENGTH_SHORT).show();
                return;
            }

            submitFeedback();
            // This event is sent right after the request is enqueued, before its outcome is known.
            HashMap map = new HashMap();
            map.put("item", "commit_feedback");
            Pingback.sendEvent("my_page_click", map);
        }
    }

    private void submitFeedback() {
        // Formatted as width "x" height, e.g. "1080x1920".
        String screenSize = DpUtils.getScreenWidth(this) + "x" + DpUtils.getScreenHeight(this);
        feedbackCall = ApiClient.getApiService().submitFeedback(contentEdit.getText()
                .toString(), phoneEdit.getText().toString(), screenSize, System.currentTimeMillis());
        feedbackCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Retrofit reaches onResponse for any HTTP reply, error codes included; only
                // transport failures and cancellation reach onFailure. An error code is a failure.
                if (!response.isSuccessful()) {
                    showFailureToast();
                    return;
                }
                // Fields are cleared only on success, so after a failure the user can resubmit
                // without retyping.
                showSuccessDialog();
                contentEdit.setText(null);
                phoneEdit.setText(null);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                showFailureToast();
            }
        });
    }

    private void showSuccessDialog() {
        // Added without a container under the tag "okdialog", so the dialog fragment shows itself
        // rather than filling a layout.
        Fragment newFragment = Fragment.instantiate(this, SuccessDialogFragment.class.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, "okdialog");
        transaction.commit();
    }

    private void showFailureToast() {
        Toast.makeText(FeedbackActivity.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish() {
        // Cancelling an unfinished call stops its callbacks from working on a closing screen; the
        // check skips calls already cancelled.
        if (feedbackCall != null && !feedbackCall.isCanceled()) {
            feedbackCall.cancel();
        }

        super.finish();
    }
}
