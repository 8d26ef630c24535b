/*
 * Runs a task on a Handler's thread and blocks the caller until that task calls signal. The
 * calling thread must not be the handler's thread, because it waits for the task to signal.
 */
package com.ixtenix.util;

import android.os.Handler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SyncCmd implements Runnable {
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	private Handler handler;
	private Runnable task;
	
	private SyncCmd(Handler handler, final Runnable runnable) {
		this.handler = handler;
		this.task = runnable;
	}
	
	/**
	 * The lock and condition are given to the runnable before run starts, so that signal can reach
	 * the waiting caller.
	 */
	public static SyncCmd exec(Handler handler, final SyncCmdRunnable runnable) {
		SyncCmd syncCmd = new SyncCmd(handler, runnable);
		runnable.lock = syncCmd.lock;
		runnable.cond = syncCmd.cond;
		syncCmd.run();
		return syncCmd;
	}
	
	@Override
	public void run() {
		// The caller holds the lock while posting, so a signal from a fast task waits until await
		// releases the lock and cannot be lost.
		lock.lock();
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					task.run();
				}
			});
			try {
				cond.await();
			} catch (InterruptedException e) {
			}
		} finally {
			lock.unlock();
		}
		
	}
	
	
	public static abstract class SyncCmdRunnable implements Runnable {
		private Lock lock;
		private Condition cond;
		
		public void signal() {
			lock.lock();
			try {
				cond.signal();
			} finally {
				lock.unlock();
			}
		}
		
	}
}
