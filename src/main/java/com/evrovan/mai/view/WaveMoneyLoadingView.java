/*
 * Wraps a WaveProgress from the loading_view layout and drives its water level with a repeating
 * animation. The animator runs from 0 to 2 over 1000 ms, slowing toward the end, and restarts from
 * 0 forever. Nothing starts it automatically, so callers pair startAnimation with stopAnimation.
 */
package com.evrovan.mai.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.evrovan.mai.R;

public class WaveMoneyLoadingView extends FrameLayout{

    private Context context;
    private WaveProgress  waveProgress;
    private ValueAnimator animator;
    public WaveMoneyLoadingView(Context context) {
        this(context, null);
    }

    public WaveMoneyLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveMoneyLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public WaveMoneyLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    private void initView(){
        inflate(context, R.layout.loading_view, this);
        waveProgress = (WaveProgress) findViewById(R.id.wave);
        animator = ValueAnimator.ofFloat(0, 2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                // WaveProgress redraws only when the ratio changes, and it shifts its wave texture
                // by (0.5 - ratio) times its height. A ratio of 0 moves the wave down half the
                // view, and 2 moves it up one and a half.
                waveProgress.setWaterLevelRatio(v);
            }
        });
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void stopAnimation() {
        animator.cancel();
    }

    public void startAnimation() {
        animator.start();
    }
}
