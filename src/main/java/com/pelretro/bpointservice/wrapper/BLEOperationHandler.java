/*
 * Runs queued tasks on one background HandlerThread that is started in the constructor. Callers
 * send Messages whose obj is a Runnable. For what == 1 the handler posts that Runnable to the same
 * thread, so it runs after the messages already queued. exit() empties the queue and stops the
 * thread; after that, removeAllCB, sendMessage and sendMessageAtFrontOfQueue must not be called.
 */
package com.pelretro.bpointservice.wrapper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class BLEOperationHandler {
    final String TAG = this.getClass().getSimpleName();

    private HandlerThread mThread = null;
    private Handler mActionHandler = null;

    public BLEOperationHandler() {
        mThread = new HandlerThread(TAG);
        mThread.start();
        mActionHandler = new ActionHandler(mThread.getLooper());
    }

    /**
     * Clears the reference so a second exit() does nothing. The HandlerThread itself ends once its
     * looper quits.
     */
    public void exit() {
        if(mActionHandler != null) {
            mActionHandler.removeCallbacksAndMessages(null);
            mActionHandler.getLooper().quit();
            mActionHandler = null;
        }
    }

    public void removeAllCB(){
        mActionHandler.removeCallbacksAndMessages(null);
    }

    synchronized public void sendMessage(Message msg){
        mActionHandler.sendMessage(msg);
    }

    synchronized public void sendMessageAtFrontOfQueue(Message msg){
        mActionHandler.sendMessageAtFrontOfQueue(msg);
    }

    static class ActionHandler extends Handler {
        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast runs before the switch, so every message's obj must be a Runnable or null.
            // Any other object throws ClassCastException on the worker thread.
            Runnable task = (Runnable)msg.obj;
            switch (msg.what) {
                case 1:
                    post(task);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
