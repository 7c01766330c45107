/*
 * Plays a looping three-ball loading indicator in which each ball grows, fades in and drifts left,
 * then shrinks and fades out, in a staggered wave. start() waits for a width when none is known
 * yet. startAnimation() chains the grow set from getAnimatorInc before the shrink set from
 * getAnimatorDec into one AnimatorSet, which restarts itself from its end callback. The flags
 * stopRequested and animating are shared by these callbacks and stop(). stop() clears the listener
 * before ending the set so the restart cannot fire, and detaching from the window calls stop().
 */
package com.evrovan.mai.view.tab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.Logger;

public class LoadingProgressView extends RelativeLayout {

    /**
     * Set once onSizeChanged reports a positive width, and never cleared.
     */
    private boolean sizeKnown;
    /**
     * Read by the delayed start and by the loop's end callback. Set by stop(), cleared by start()
     * and startAnimation().
     */
    private boolean stopRequested;
    /**
     * Guards startAnimation so that a second call while the loop is running does not build a
     * second set.
     */
    private boolean animating;

    public LoadingProgressView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public LoadingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadingProgressView(Context context) {
        super(context);
        initViews();
    }

    private View leftBall;
    private View middleBall;
    private View rightBall;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initViews() {
        View loadingView = inflate(getContext(), R.layout.loading_progress_layout, this);
        this.leftBall = loadingView.findViewById(R.id.left_ball);
        this.middleBall = loadingView.findViewById(R.id.middle_ball);
        this.rightBall = loadingView.findViewById(R.id.right_ball);
        // All three balls start at zero scale, so nothing shows until the grow phase runs.
        this.leftBall.setScaleX(0f);
        this.leftBall.setScaleY(0f);
        this.middleBall.setScaleX(0f);
        this.middleBall.setScaleY(0f);
        this.rightBall.setScaleX(0f);
        this.rightBall.setScaleY(0f);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            sizeKnown = true;
        }
    }

    /**
     * Before a width is known, the start is delayed 200 ms. It then starts whether or not the size
     * has arrived, unless stop() came in between.
     */
    public void start() {
        stopRequested = false;
        if (!sizeKnown) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!stopRequested) {
                        startAnimation();
                    }
                }
            }, 200);
        } else {
            startAnimation();
        }
    }

    /**
     * Holds the running loop so that stop() can reach it. It is null after stop().
     */
    AnimatorSet animatorSet;

    public void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        Logger.log("a_t", "start-------> ");
        stopRequested = false;

        AnimatorSet animatorInc = getAnimatorInc();
        AnimatorSet animatorDec = getAnimatorDec();
        // The grow phase plays, then the shrink phase. Each phase is 600 ms of stagger plus 1000
        // ms of animation, so one loop lasts 1600 + 1600 = 3200 ms.
        animatorSet = new AnimatorSet();
        animatorSet.play(animatorInc);
        animatorSet.play(animatorDec).after(animatorInc);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restarting the whole set from its own end callback makes the loop. When a stop
                // was requested, the animating flag is released instead.
                if (!stopRequested) {
                    animator.start();
                } else {
                    animating = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();

    }


    public void stop() {
        if (animatorSet != null) {
            // Listeners are removed first because end() would otherwise call onAnimationEnd, which
            // restarts the set while stopRequested is still false.
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
            animatorSet = null;
        }
        // Also makes a delayed start still pending from start() do nothing when it runs.
        stopRequested = true;
        animating = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animating = false;
        stop();
    }

    public AnimatorSet getAnimatorInc() {
        ObjectAnimator leftScaleX = ObjectAnimator.ofFloat(leftBall, "scaleX", 0F, 1F);
        ObjectAnimator leftScaleY = ObjectAnimator.ofFloat(leftBall, "scaleY", 0F, 1F);
        ObjectAnimator leftAlpha = ObjectAnimator.ofFloat(leftBall, "alpha", 0F, 1f);
        // The target is -6 dp passed through AppUtil.dpToPx. The decelerate interpolator slows the
        // drift near its end, while scale and alpha use the default interpolator.
        ObjectAnimator leftTranslationX = ObjectAnimator.ofFloat(leftBall, "translationX", 0f, AppUtil.dpToPx(AppContextHolder.getAppContext(), -6));
        leftTranslationX.setInterpolator(new DecelerateInterpolator());
        AnimatorSet leftAnimatorSet = new AnimatorSet();
        leftAnimatorSet.play(leftScaleX).with(leftScaleY).with(leftAlpha).with(leftTranslationX);
        // setDuration on the inner set gives each of its four animators 1000 ms.
        leftAnimatorSet.setDuration(1000);

        ObjectAnimator middleScaleX = ObjectAnimator.ofFloat(middleBall, "scaleX", 0F, 1F);
        ObjectAnimator middleScaleY = ObjectAnimator.ofFloat(middleBall, "scaleY", 0F, 1F);
        ObjectAnimator middleAlpha = ObjectAnimator.ofFloat(middleBall, "alpha", 0F, 1f);
        ObjectAnimator middleTranslationX = ObjectAnimator.ofFloat(middleBall, "translationX", 0f, AppUtil.dpToPx(AppContextHolder.getAppContext(), -6));
        middleTranslationX.setInterpolator(new DecelerateInterpolator());
        AnimatorSet middleAnimatorSet = new AnimatorSet();
        middleAnimatorSet.play(middleScaleX).with(middleScaleY).with(middleAlpha).with(middleTranslationX);
        middleAnimatorSet.setDuration(1000);

        ObjectAnimator rightScaleX = ObjectAnimator.ofFloat(rightBall, "scaleX", 0F, 1F);
        ObjectAnimator rightScaleY = ObjectAnimator.ofFloat(rightBall, "scaleY", 0F, 1F);
        ObjectAnimator rightAlpha = ObjectAnimator.ofFloat(rightBall, "alpha", 0F, 1f);
        ObjectAnimator rightTranslationX = ObjectAnimator.ofFloat(rightBall, "translationX", 0f, AppUtil.dpToPx(AppContextHolder.getAppContext(), -6));
        rightTranslationX.setInterpolator(new DecelerateInterpolator());
        AnimatorSet rightAnimatorSet = new AnimatorSet();
        rightAnimatorSet.play(rightScaleX).with(rightScaleY).with(rightAlpha).with(rightTranslationX);
        rightAnimatorSet.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(leftAnimatorSet);
        // The middle ball starts 300 ms and the right ball 600 ms after the left one, which makes
        // the wave. The phase ends when the right ball finishes at 600 + 1000 = 1600 ms.
        animatorSet.play(middleAnimatorSet).after(300);
        animatorSet.play(rightAnimatorSet).after(600);
        return animatorSet;
    }

    public AnimatorSet getAnimatorDec() {
        ObjectAnimator leftScaleX = ObjectAnimator.ofFloat(leftBall, "scaleX", 1F, 0F);
        ObjectAnimator leftScaleY = ObjectAnimator.ofFloat(leftBall, "scaleY", 1F, 0F);
        ObjectAnimator leftAlpha = ObjectAnimator.ofFloat(leftBall, "alpha", 1F, 0f);
        // The shrink phase drifts from -6 dp to -3 dp. The next grow phase's translation animator
        // begins from 0.
        ObjectAnimator leftTranslationX = ObjectAnimator.ofFloat(leftBall, "translationX", AppUtil.dpToPx(AppContextHolder.getAppContext(), -6), AppUtil.dpToPx(AppContextHolder.getAppContext(), -3));
        leftTranslationX.setInterpolator(new DecelerateInterpolator());
        AnimatorSet leftAnimatorSet = new AnimatorSet();
        leftAnimatorSet.play(leftScaleX).with(leftScaleY).with(leftAlpha).with(leftTranslationX);
        leftAnimatorSet.setDuration(1000);

        ObjectAnimator middleScaleX = ObjectAnimator.ofFloat(middleBall, "scaleX", 1F, 0F);
        ObjectAnimator middleScaleY = ObjectAnimator.ofFloat(middleBall, "scaleY", 1F, 0F);
        ObjectAnimator middleAlpha = ObjectAnimator.ofFloat(middleBall, "alpha", 1F, 0f);
        ObjectAnimator middleTranslationX = ObjectAnimator.ofFloat(middleBall, "translationX", AppUtil.dpToPx(AppContextHolder.getAppContext(), -6), AppUtil.dpToPx(AppContextHolder.getAppContext(), -3));
        middleTranslationX.setInterpolator(new DecelerateInterpolator());
        AnimatorSet middleAnimatorSet = new AnimatorSet();
        middleAnimatorSet.play(middleScaleX).with(middleScaleY).with(middleAlpha).with(middleTranslationX);
        middleAnimatorSet.setDuration(1000);

        ObjectAnimator rightScaleX = ObjectAnimator.ofFloat(rightBall, "scaleX", 1F, 0F);
        ObjectAnimator rightScaleY = ObjectAnimator.ofFloat(rightBall, "scaleY", 1F, 0F);
        ObjectAnimator rightAlpha = ObjectAnimator.ofFloat(rightBall, "alpha", 1F, 0f);
        ObjectAnimator rightTranslationX = ObjectAnimator.ofFloat(rightBall, "translationX", AppUtil.dpToPx(AppContextHolder.getAppContext(), -6), AppUtil.dpToPx(AppContextHolder.getAppContext(), -3));
        rightTranslationX.setInterpolator(new DecelerateInterpolator());
        AnimatorSet rightAnimatorSet = new AnimatorSet();
        rightAnimatorSet.play(rightScaleX).with(rightScaleY).with(rightAlpha).with(rightTranslationX);
        rightAnimatorSet.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(leftAnimatorSet);
        // Same 0, 300 and 600 ms offsets as the grow phase, but this phase starts only after the
        // whole grow phase ends. For example, the left ball holds full size from 1000 ms to 1600
        // ms.
        animatorSet.play(middleAnimatorSet).after(300);
        animatorSet.play(rightAnimatorSet).after(600);
        return animatorSet;

    }
}
