/*
 * Lines go into an unbounded queue that run takes from one at a time. stopWriting ends the
 * blocking take, and run then writes whatever is still queued; lines added after that drain are
 * not written. The three static helpers all return FutureThreadPool.decodeString of their
 * argument.
 */
package com.telrinix.util;

import com.telrinix.networt.FutureThreadPool;
import com.telrinix.networt.PPXLogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background log writer: PPXLogUtil hands it the lines logd/loge log, and it appends them to the
 * log file off the caller's thread.
 */
public class LogThread extends Thread {
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private volatile boolean running = true;

    public static String ALLATORIxDEMO(String s) { return FutureThreadPool.decodeString(s); }
    public static String decodeString(String s) { return FutureThreadPool.decodeString(s); }
    public static String decrypt(String s) { return FutureThreadPool.decodeString(s); }

    public void add(String line) {
        // offer on an unbounded queue doesn't block, so callers never wait on file writes.
        lines.offer(line);
    }

    // Stops after the lines already handed over are written
    public void stopWriting() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                PPXLogUtil.appendToLogFile(lines.take());
            } catch (InterruptedException e) {
                break;
            }
        }
        String line;
        while ((line = lines.poll()) != null) {
            PPXLogUtil.appendToLogFile(line);
        }
    }
}
