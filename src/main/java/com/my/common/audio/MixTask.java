/*
 * Thread base class for mixing work, with a callback that reports completion or an error.
 */
package com.my.common.audio;

/**
 * 混音任务的基类：start()在自己的线程里执行run()
 */
public class MixTask extends Thread {

    public interface MixCallback {
        void onComplete();

        void onError();
    }
}
