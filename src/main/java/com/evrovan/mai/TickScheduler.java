/*
 * Process-wide singleton that drives a repeating callback on the main thread. start schedules a
 * first tick after 2 seconds, and each tick calls the listener and reschedules itself 3 * 2000 =
 * 6000 ms later. start and stop both remove pending 789 messages first, so repeated start calls
 * leave only one pending tick. With no listener set, a tick does nothing and the chain stops until
 * start is called again.
 */
package com.evrovan.mai;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TickScheduler {

    private int counter = 0;
    private TickListener listener;
    private static TickScheduler instance;

    private TickScheduler() {
    }

    public synchronized static TickScheduler getInstance() {
        if (instance == null) {
            instance = new TickScheduler();
        }
        return instance;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeMessages(789);
        handler.sendEmptyMessageDelayed(789, 2000);
    }

    public void stop() {
        handler.removeMessages(789);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 789: {
                    if (listener != null) {
                        listener.onTick();
                        this.sendEmptyMessageDelayed(789, 3 * 2000l);
                    }
                }
                break;
            }
        }
    };

    // 定义回调事件，用于对外的交互
    public interface TickListener {
        void onTick();
    }
}
