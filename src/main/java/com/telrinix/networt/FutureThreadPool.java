/*
 * Holds one lazily created single-thread executor shared by every caller, so submitted tasks run
 * one at a time in submission order. The executeTask overloads either wrap work in a FutureTask
 * the caller can block on, or just execute a Runnable. It also offers a character-decoding helper
 * with three aliases.
 */
package com.telrinix.networt;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class FutureThreadPool {
    public static String ALLATORIxDEMO(String s) { return decodeString(s); }
    public static String decode(String s) { return decodeString(s); }
    public static String decrypt(String s) { return decodeString(s); }
    private static volatile FutureThreadPool instance =null;
    private static volatile ExecutorService executor = null;
    private FutureThreadPool(){
    }
    // XOR from the end, alternating 0x56 and 0x59
    public static String decodeString(String s) {
		int length = s.length();
		char[] cs = new char[length];
		int i = length - 1;
		while (i >= 0) {
			cs[i] = (char) (s.charAt(i) ^ 0x56);
			if (--i < 0) {
				break;
			}
			// XOR with the same key undoes itself, so applying this function twice returns the
			// input.
			cs[i] = (char) (s.charAt(i) ^ 0x59);
			i--;
		}
		return new String(cs);
	}
    public static FutureThreadPool getInstance(){
        /*使用同步监视器*/
        if (instance == null){
            synchronized (FutureThreadPool.class) {
                if (instance == null) {
                    executor =  Executors.newSingleThreadExecutor();
                    instance = new FutureThreadPool();
                }
            }
        }
        return instance;
    }
    // 执行任务用于获取执行结果FutureTask 与Future不同的是将该任务放入异步线程池中执行并可以获得执行结果
    public <T> FutureTask<T> executeTask(Runnable task, T result){
        FutureTask<T> futureTask = new FutureTask<T>(task,result);
        // submit wraps the task again, so callers must wait on the returned futureTask, not on
        // submit's result.
        executor.submit(futureTask);
        return futureTask;
    }

   public <T> FutureTask<T> executeTask(Callable<T> task){
        FutureTask<T> futureTask = new FutureTask<T>(task);
        executor.submit(futureTask);
        return futureTask;
    }
    public void executeTask(Runnable task){
        executor.execute(task);
    }
}
