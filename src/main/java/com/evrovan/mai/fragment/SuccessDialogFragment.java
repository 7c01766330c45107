/*
 * Shows a dialog styled with CommentDialogStyle whose content is dialog_success. The fragment
 * listens to the ok button and dismisses itself when it is pressed, so the dialog follows the
 * fragment's lifecycle.
 */
package com.evrovan.mai.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.evrovan.mai.R;

/**
 * 反馈提交成功的提示框, closed by its one button.
 */
public class SuccessDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.CommentDialogStyle);
        dialog.setContentView(R.layout.dialog_success);
        dialog.findViewById(R.id.ok).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
