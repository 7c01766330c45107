/*
 * Vertical layout that places an inflated header above a ListView and lets the user drag the
 * header down to refresh once the list is at its top. Touches reach both onInterceptTouchEvent and
 * the list's own onTouch listener. Each sets the header's top margin to half the finger's travel,
 * switches between the pull and release states, and on release starts a RefreshTask or ResetTask.
 * Those AsyncTasks step the margin in 20-pixel steps on a worker thread and apply each step on the
 * UI thread. The RefreshListener is called from the worker thread once the header rests at margin
 * zero, and resetHeader hides the header again.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.R;
import com.evrovan.mai.util.AppUtil;

/**
 * 下拉刷新控件
 */
public class DownRefreshableView extends LinearLayout implements View.OnTouchListener {

    /**
     * States: pulled but not past margin zero, pulled past zero so that release refreshes, refresh
     * running, idle.
     */
    private static final int STATE_PULL_TO_REFRESH = 0;
    private static final int STATE_RELEASE_TO_REFRESH = 1;
    private static final int STATE_REFRESHING  = 2;
    private static final int STATE_DONE = 3;

    private View header;
    private ListView listView;
    private WaveMoneyLoadingView waveLoading;
    private View imageLayout;
    private TextView description;

    /**
     * Shared by the touch handlers and both tasks. The header's visible offset lives only in
     * topMargin, which ranges from hiddenMargin, fully hidden, upward.
     */
    private MarginLayoutParams headerParams;

    /**
     * Raw screen Y where the current drag is measured from; it is moved when pulling becomes
     * possible in the middle of a gesture.
     */
    private float downY;

    /**
     * The negative header height, taken after the first layout; a topMargin of this value hides
     * the header completely.
     */
    private int hiddenMargin;
    private int touchSlop;

    private int threshold = -1;
    private boolean initialized;

    private boolean ableToPull;
    /**
     * The state the header views were last updated for, which lets updateHeaderView change views
     * only on a transition.
     */
    private int state = STATE_DONE, lastState = state;
    private RefreshListener listener;

    public DownRefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        header = LayoutInflater.from(context).inflate(R.layout.layout_pull_to_refresh, null, true);
        waveLoading = (WaveMoneyLoadingView) header.findViewById(R.id.progress);
        imageLayout = header.findViewById(R.id.image_layout);
        description = (TextView) header.findViewById(R.id.description);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The header starts 27dp tall, with an equal negative top margin, so it sits hidden above
        // the list before the first layout.
        int headerHeight = AppUtil.dpToPxFromAppContext(27.0f);
        LinearLayout.LayoutParams layoutParams = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                headerHeight);

        layoutParams.setMargins(0, -headerHeight, 0, 0);
        setOrientation(LinearLayout.VERTICAL);
        addView(header, layoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs once, after the first layout, because the header's real height and the list child
        // exist only then.
        if (changed && !initialized) {
            hiddenMargin = -header.getHeight();
            headerParams = (MarginLayoutParams) header.getLayoutParams();
            headerParams.topMargin = hiddenMargin;

            // Expects the ListView to be the second child, right after the header added in the
            // constructor.
            listView = (ListView) getChildAt(1);
            listView.setOnTouchListener(this);
            initialized = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d("touch", "onInterceptTouchEvent() called with: ev = [" + ev + "]");
        // Re-evaluated on every event, because the list may scroll during a gesture.
        setIsAbleToPull(ev);

        if (ableToPull) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int offset = (int) (ev.getRawY() - downY);
                    // A move counts as a pull only once the finger is at least touchSlop below
                    // downY; shorter moves return early and leave the state alone.
                    if ((offset > 0 || headerParams.topMargin > hiddenMargin ) && offset >= touchSlop) {
                        if (state != STATE_REFRESHING) {
                            if (headerParams.topMargin > 0) {
                                state = STATE_RELEASE_TO_REFRESH;
                            } else {
                                state = STATE_PULL_TO_REFRESH;
                            }
                            // Example: header 80 px tall, so hiddenMargin is -80; a finger 240 px
                            // down gives -80 + 120 = 40. The state is chosen from the margin
                            // before this update, so the next move reports release-to-refresh.
                            headerParams.topMargin = hiddenMargin + offset / 2;
                            header.setLayoutParams(headerParams);
                        }
                    } else {
                        return false;
                    }
                    break;
                default:
                    // The list's touch listener gets this event too: the state is left done, so
                    // only one task runs for the release.
                    if (state == STATE_RELEASE_TO_REFRESH) {
                        state = STATE_DONE;
                        new RefreshTask().execute();
                    } else if (state == STATE_PULL_TO_REFRESH) {
                        state = STATE_DONE;
                        new ResetTask().execute();
                    }
                    break;
            }
            // Returning false keeps the event going to the list, whose touch listener repeats this
            // handling.
            if (state == STATE_PULL_TO_REFRESH || state == STATE_RELEASE_TO_REFRESH) {
                updateHeaderView();
                // Clear the list's pressed and focus state while pulling.
                listView.setPressed(false);
                listView.setFocusable(false);
                listView.setFocusableInTouchMode(false);
                lastState = state;
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        setIsAbleToPull(event);

        if (ableToPull) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int offset = (int) (event.getRawY() - downY);
                    if ((offset > 0 || headerParams.topMargin > hiddenMargin ) && offset >= touchSlop) {
                        if (state != STATE_REFRESHING) {
                            if (headerParams.topMargin > 0) {
                                state = STATE_RELEASE_TO_REFRESH;
                            } else {
                                state = STATE_PULL_TO_REFRESH;
                            }
                            headerParams.topMargin = hiddenMargin + offset / 2;
                            header.setLayoutParams(headerParams);
                        }
                    } else {
                        return false;
                    }
                    break;
                default:
                    // The tasks set the final state: RefreshTask sets refreshing, and ResetTask
                    // sets done when it finishes.
                    if (state == STATE_RELEASE_TO_REFRESH) {
                        new RefreshTask().execute();
                    } else if (state == STATE_PULL_TO_REFRESH) {
                        new ResetTask().execute();
                    }
                    break;
            }
            if (state == STATE_PULL_TO_REFRESH || state == STATE_RELEASE_TO_REFRESH) {
                updateHeaderView();
                // Clear the list's pressed and focus state while pulling.
                listView.setPressed(false);
                listView.setFocusable(false);
                listView.setFocusableInTouchMode(false);
                lastState = state;
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Pulling is allowed only when the first item is at position 0 with its top edge at 0, or when
     * the list has no children. Otherwise the header snaps back to hidden.
     */
    private void setIsAbleToPull(MotionEvent event) {
        View firstChild = listView.getChildAt(0);
        if (firstChild != null) {
            int firstVisiblePos = listView.getFirstVisiblePosition();
            if (firstVisiblePos == 0 && firstChild.getTop() == 0) {
                if (!ableToPull) {
                    // When pulling becomes possible mid-gesture, the start point moves to the
                    // current finger position, so the offset starts from zero instead of jumping.
                    downY = event.getRawY();
                }
                ableToPull = true;
            } else {
                if (headerParams.topMargin != hiddenMargin) {
                    headerParams.topMargin = hiddenMargin;
                    header.setLayoutParams(headerParams);
                }
                ableToPull = false;
            }
        } else {
            ableToPull = true;
        }
    }

    public void setRefreshListener(RefreshListener listener, int threshold) {
        this.listener = listener;
        this.threshold = threshold;
    }

    /**
     * Swaps between the arrow-and-text layout and the wave animation, starting or stopping the
     * animation to match.
     */
    private void updateHeaderView() {
        if (lastState != state) {
            if (state == STATE_PULL_TO_REFRESH) {
                waveLoading.stopAnimation();
                description.setText(getResources().getString(R.string.pull_to_refresh));
                imageLayout.setVisibility(View.VISIBLE);
                waveLoading.setVisibility(View.GONE);
            } else if (state == STATE_RELEASE_TO_REFRESH) {
                waveLoading.stopAnimation();
                description.setText(getResources().getString(R.string.release_to_refresh));
                waveLoading.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
            } else if (state == STATE_REFRESHING) {
                waveLoading.startAnimation();
                description.setText(getResources().getString(R.string.refreshing));
                waveLoading.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: margin 55 publishes 35, then 15; the next value, -5, clamps to 0 and ends the loop.
     * The state changes only after the loop, so just the final publishProgress(0) switches the
     * header to the refreshing views.
     */
    class RefreshTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int topMargin = headerParams.topMargin;
            int diff = 20;
            while (true) {
                topMargin -= diff;
                if (topMargin <= 0) {
                    topMargin = 0;
                    break;
                }
                publishProgress(topMargin);
                sleepQuietly(10);
            }
            // Written on the worker thread and read by updateHeaderView on the UI thread in the
            // next progress update.
            state = STATE_REFRESHING;
            publishProgress(0);
            if (listener != null) {
                listener.onRefresh();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            updateHeaderView();
            headerParams.topMargin = topMargin[0];
            header.setLayoutParams(headerParams);
        }
    }

    /**
     * Example: margin 10 with hiddenMargin -80 publishes -10, -30, -50 and -70; then -90 clamps to
     * -80. That final value is applied in onPostExecute, which also marks the state done.
     */
    class ResetTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int topMargin = headerParams.topMargin;
            int diff = 20;
            while (true) {
                topMargin -= diff;
                if (topMargin <= hiddenMargin) {
                    topMargin = hiddenMargin;
                    break;
                }
                publishProgress(topMargin);
                sleepQuietly(10);
            }
            return topMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            headerParams.topMargin = topMargin[0];
            header.setLayoutParams(headerParams);
        }

        @Override
        protected void onPostExecute(Integer topMargin) {
            headerParams.topMargin = topMargin;
            header.setLayoutParams(headerParams);
            state = STATE_DONE;
        }
    }

    /**
     * For callers to hide the header once their refresh work has finished.
     */
    public void resetHeader() {
        state = STATE_DONE;
        new ResetTask().execute();
    }

    /**
     * An interruption is printed and ignored, so the animation continues with the next step.
     */
    private void sleepQuietly(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps the wave animation from running after the view leaves the window.
        waveLoading.stopAnimation();
        super.onDetachedFromWindow();
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
