/*
 * Subclasses put their work in runTask, and run and runAtNewThread are the two ways to call it.
 * The thread returned by runAtNewThread is already started, so callers may join it at once.
 */
package org.zenrovel.io;

/**
 * A unit of work that runs in the calling thread through {@link #run()} or in a thread of its
 * own through {@link #runAtNewThread(String)}.
 */
public abstract class Task implements Runnable {

	protected abstract void runTask();

	/** Runs the task in the calling thread and returns when it is done. */
	@Override
	public void run() {
		runTask();
	}

	/** Starts the task in a new thread of that name and returns the thread. */
	public Thread runAtNewThread(String name) {
		Thread t = new Thread(this, name);
		t.start();
		return t;
	}
}
