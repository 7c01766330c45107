/*
 * Dialog with a message and two buttons from layout_dialog_two_btn. The constructor wires both
 * buttons to this object's onClick, which picks onLeftClick or onRightClick on the listener by
 * view id. Clicks do not dismiss the dialog, so the listener has to do that. setContent fills the
 * three texts and centres the message horizontally when it is short.
 */
package com.evrovan.mai;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.mai.util.AppUtil;

public class TwoButtonDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private TextView mTextContent;
    private Button mLeftButton;
    private Button mRightButton;
    private DialogClickListener mListener;
    private String mContent;
    private int mTextGravity = -1;

    public TwoButtonDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CommentDialogStyle);
        setContentView(R.layout.layout_dialog_two_btn);
        mContext = context;
        mListener = listener;
        mTextContent = (TextView) findViewById(R.id.content);
        mLeftButton = (Button) findViewById(R.id.btn_left);
        mRightButton = (Button) findViewById(R.id.btn_right);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
    }

    public void setContent(String content, String leftBtnText, String rightBtnText) {
        mTextContent.setText(content);
        mLeftButton.setText(leftBtnText);
        mRightButton.setText(rightBtnText);
        mContent = content;

        Paint paint = mTextContent.getPaint();
        float textlen = paint.measureText(content);
        // The measured text width in px is compared with 240dp converted to px; for example, text
        // measuring 500px against 240dp = 720px on a 3x screen is centred, while longer text keeps
        // the layout's gravity.
        if (textlen < AppUtil.dpToPxFromAppContext(240.0F)) {
            mTextContent.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // The listener passed to the constructor has to be non-null, since it is called
                // here without a check.
                mListener.onLeftClick();
                break;
            case R.id.btn_right:
                mListener.onRightClick();
                break;
            default:
                break;
        }
    }

    public interface DialogClickListener {
        void onLeftClick();
        void onRightClick();
    }
}
