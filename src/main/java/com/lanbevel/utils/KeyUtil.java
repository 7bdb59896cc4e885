package com.lanbevel.utils;

import android.app.Instrumentation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KeyUtil {

    private static final Instrumentation sInstrumentation = new Instrumentation();

    /**
     * One worker thread injects keys one at a time, in call order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    // Synchronous key injection must not run on the main thread, so it is queued on a worker.
    public static void sendKey(final int keyCode) {
        // The returned Future is dropped, so injection failures go unreported.
        sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                sInstrumentation.sendKeyDownUpSync(keyCode);
            }
        });
    }
}
