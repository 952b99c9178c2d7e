/*
 * Runs posted tasks one at a time, in submission order, on its own background thread.
 */
package com.garmeto.tracker;

import android.os.Handler;
import android.os.HandlerThread;

class DXActivityHandler extends HandlerThread {

    private final Handler handler;

    public DXActivityHandler(String Id) {
        super(Id);
        // Started before getLooper, which waits until the running thread has prepared its looper.
        start();

        handler = new Handler(getLooper());
    }

    public void execute(Runnable command) {
        handler.post(command);
    }
}
