/*
 * Runs a Runnable while holding a given lock, and releases the lock even if the Runnable throws.
 */
package com.ixtenix.util;

import java.util.concurrent.locks.Lock;

public class RunWithLock {
	
	private Lock lock;
	
	public static RunWithLock lock(Lock lock) {
		return new RunWithLock(lock);
	}
	
	private RunWithLock(Lock l) {
		lock = l;
	}
	
	public void exec(Runnable runnable) {
		lock.lock();
		try {
			runnable.run();
		} finally {
			lock.unlock();
		}
		
	}
	
}
