package com.lanbevel.usb;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler on a HandlerThread of its own, started when the handler is created.
 */
public class HandlerThreadHandler extends Handler {

    private HandlerThreadHandler(Looper looper) {
        super(looper);
    }

    public static HandlerThreadHandler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new HandlerThreadHandler(thread.getLooper());
    }
}
