/*
 * Shows an update prompt as a styled dialog whose text comes from an UpdateInfo passed in the
 * arguments under the key "data". The OK button starts a download through SelfUpdateService, and
 * the close button only dismisses the dialog; both clicks are logged as a "my_page_click" event.
 */
package com.evrovan.mai.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.evrovan.mai.R;
import com.evrovan.mai.model.UpdateInfo;
import com.evrovan.mai.update.SelfUpdateService;
import com.evrovan.mai.update.UpdateItem;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener {

    private View closeButton;
    private View okButton;
    private UpdateInfo updateInfo;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  new Dialog(getContext(),R.style.CommentDialogStyle);
        dialog.setContentView(R.layout.update_dialog);
        closeButton = dialog.findViewById(R.id.close);
        okButton = dialog.findViewById(R.id.ok);
        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // updateInfo is set only when arguments exist, and onClick reads its downloadUrl when
            // the OK button is pressed.
            updateInfo = (UpdateInfo) bundle.getParcelable("data");
            description.setText(updateInfo.description);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        HashMap<String,String> map = new HashMap<>();
        if (v == closeButton) {
            dismiss();
            map.put("item","remind_later");
        } else if (v == okButton) {
            downloadApk(updateInfo.downloadUrl);
            dismiss();
            map.put("item","update_now");
        }
        Pingback.sendEvent("my_page_click",map);
    }

    private void downloadApk(String apkUrl) {
        // The APK always goes to download.apk in the app's external files directory, so every
        // update writes to the same path.
        UpdateItem updateItem = new UpdateItem(apkUrl, getContext().getExternalFilesDir(null) + "/download.apk");
        SelfUpdateService.startUpdate(getContext(), updateItem);
    }
}
