/*
 * Runs a polling loop on its own thread. PollRunnable sleeps intervalMs, calls onRun, and when
 * that returns true posts mRunnable to a main-looper Handler, whose HandleRunnable calls onHandle
 * on the UI thread. The running flag keeps startThread from creating a second worker and is what
 * ends the loop in stopThread.
 */
package pos.com.base;

import android.os.Handler;
import android.os.Looper;

public abstract class BaseThread {
    /**
     * Volatile because the worker thread reads it on each pass while stopThread clears it from
     * another thread.
     */
    volatile boolean running = false;
    int intervalMs = 500;
    private Runnable workerTask = null;
    private Thread workerThread;

    protected Handler handler = new Handler(Looper.getMainLooper());
    //修改textView必须入UI线程修改
    protected Runnable mRunnable = new HandleRunnable(this);

    private void initWorker(){
        workerTask = new PollRunnable(this);
    }

    protected void startThread(){
        if (!running) {
            running = true;
            initWorker();
            workerThread = new Thread(workerTask);
            workerThread.start();
        }
    }

    /**
     * intervalMs is set even when a worker is already running, and in that case startThread then
     * does nothing else.
     */
    protected void startThread(int interval){
        intervalMs = interval;
        startThread();
    }

    /**
     * join blocks the caller until the worker finishes its current sleep and onRun; an mRunnable
     * already posted can still run onHandle after this returns.
     */
    protected void stopThread(){
        if (running) {
            running = false;
            try {
                workerThread.join();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected abstract boolean onRun();
    protected abstract void onHandle();

}
