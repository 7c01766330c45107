/*
 * Overlay that shows a progress animation while content loads and swaps to an error panel with a
 * retry button on failure. setError shows the panel one second after the call. A retry, from the
 * button or a tap anywhere on the view, calls OnReloadListener and restarts the progress
 * animation. errorShown and retrying allow one reload per error until setError runs again.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.mai.R;
import com.evrovan.mai.view.tab.LoadingProgressView;

/**
 * 加载提示框
 */
public class LoadingView extends FrameLayout implements View.OnClickListener {
    private LoadingProgressView progressView;
    private TextView errText;
    private TextView loadingText;
    private Button retryButton;
    private TextView loadingErrorText;

    private LinearLayout errContainer;

    /**
     * errorShown turns true at the first setError and never resets; retrying is set by a reload
     * and cleared by setError.
     */
    private boolean errorShown;
    private boolean retrying;

    private OnReloadListener reloadListener;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The whole view is clickable, and onClick retries exactly like the button does.
        setOnClickListener(this);
        // Inflating with this as root attaches the layout's views directly to this FrameLayout.
        View view = inflate(context, R.layout.loading_layout, this);
        progressView = (LoadingProgressView) view.findViewById(R.id.loading_ball);
        errContainer = (LinearLayout) view.findViewById(R.id.err_container);
        errText = (TextView) view.findViewById(R.id.tv_err);
        loadingText = (TextView) view.findViewById(R.id.tv_loading);
        loadingErrorText = (TextView) view.findViewById(R.id.tv_loading_error);
        retryButton = (Button) view.findViewById(R.id.btn_retry);
        errContainer.setVisibility(GONE);
    }

    /**
     * The button gets its click handler only here, so it does nothing until a listener is set.
     */
    public void setReloadDataListener(OnReloadListener listener) {
        this.reloadListener = listener;
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries only while an error is showing and no reload is pending; further taps
                // are ignored until the next setError.
                if (errorShown && !retrying) {
                    if (reloadListener != null) {
                        reloadListener.onReload();
                        errContainer.setVisibility(GONE);
                        loadingText.setVisibility(VISIBLE);
                        progressView.setVisibility(VISIBLE);
                        progressView.start();
                        retrying = true;
                    }
                }
            }
        });
    }

    /**
     * 设置错误信息
     *
     * @param resId Resource id of localized string.
     */
    public void setError(int resId) {
        setError(getResources().getString(resId));
    }

    /**
     * 设置错误信息
     */
    public void setError(final String text) {
        // The panel switches 1000 ms after the call, not at once, and nothing cancels the posted
        // runnable.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.stop();
                progressView.setVisibility(GONE);
                loadingText.setVisibility(GONE);
                errContainer.setVisibility(VISIBLE);
                errText.setText(text);
                errorShown = true;
                retrying = false;
            }
        }, 1000);
    }

    @Override
    public void onClick(View view) {
        if (errorShown && !retrying) {
            if (reloadListener != null) {
                reloadListener.onReload();
                errContainer.setVisibility(GONE);
                loadingText.setVisibility(VISIBLE);
                progressView.setVisibility(VISIBLE);
                progressView.start();
                retrying = true;
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE || visibility == INVISIBLE) {
            if (progressView != null) {
                progressView.stop();
            }
        } else {
            if (progressView != null) {
                progressView.setVisibility(VISIBLE);
                progressView.start();
            }
        }
    }

    public interface OnReloadListener {
        void onReload();
    }
}
