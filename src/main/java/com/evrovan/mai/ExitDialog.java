/*
 * Confirm and cancel dialog built from layout_dialog_exit. Each button calls the matching listener
 * method and then closes the dialog through Dialog.cancel, skipping this class's cancel override
 * so the listener hears only one event. Other cancellations, such as the back key or a touch
 * outside, go through the override and report onCancel. showWithWidth shows the dialog first, then
 * sizes the window, then sets the content.
 */
package com.evrovan.mai;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ExitDialog extends Dialog
{

    private Button confirmButton;
    private Button cancelButton;
    private View contentView;

    public ExitDialog(Context context)
    {
        super(context, R.style.ShoppingDialog);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_exit, null);
        confirmButton = (Button) contentView.findViewById(R.id.btn_right);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    listener.onConfirm();
                }
                // Calling the superclass cancel keeps the override from firing onCancel after
                // onConfirm.
                ExitDialog.super.cancel();
            }
        });
        cancelButton = (Button) contentView.findViewById(R.id.btn_left);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    listener.onCancel();
                }
                ExitDialog.super.cancel();
            }
        });
    }



    public void setListener(ExitDialogListener listener)
    {
        this.listener = listener;
    }

    public void showWithWidth(int width)
    {
        super.show();
        if (width > 0) {
            // Width is applied only when positive; the height wraps the content. The window layout
            // is set after show().
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The inflated layout is attached only here, so showWithWidth is the call that displays
        // the buttons.
        setContentView(contentView);
    }

    @Override
    public void cancel()
    {
        super.cancel();
        if (listener != null) {
            listener.onCancel();
        }
    }
    /**
     * Null until setListener is called; every callback checks it before use.
     */
    private ExitDialogListener listener;

    public interface ExitDialogListener {
        public void onConfirm();
        public void onCancel();
    }


}
