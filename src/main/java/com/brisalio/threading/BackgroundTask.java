/*
 * Runs one computation on the executor and delivers its result on the handler's thread. start()
 * runs doInBackground(param) there; an exception is printed and the result becomes null. The
 * result is then posted to the handler, where doInForeground runs unless cancel() has been called.
 * Either way, the completion listeners are then told and cleared under the task's lock, which
 * cancel() and the listener methods also take.
 */
package com.brisalio.threading;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Simple, one-shot background task similar to {@link android.os.AsyncTask}: runs
 * {@link #doInBackground(Object)} on the executor, then {@link #doInForeground(Object)}
 * on the handler.
 * <p>As a {@link ICancellableTask}, it can be <b>cancelled</b>.
 * @see MailboxTask
 */
public abstract class BackgroundTask<In, Out> implements ICancellableTask {

	public static final Executor threadpool = ThreadUtil.threadpool;
	public static final Executor threadExecutor = ThreadUtil.threadExecutor;

	protected Handler handler;
	protected Executor executor;
	protected In param;

	protected ArrayList<ICompletionListener> completionListeners;
	protected boolean cancelled;

	public BackgroundTask(Handler handler, Executor executor, In param) {
		this.handler = handler;
		this.executor = executor;
		this.param = param;
		completionListeners = new ArrayList<ICompletionListener>(1);
		cancelled = false;
	}

	public void start() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Out result = null;
				try {
					result = doInBackground(param);
				} catch(Exception e) {
					e.printStackTrace();
				}

				// This first check is made without the lock, so a later cancel is caught by the
				// second check on the handler thread. A task already cancelled here posts nothing,
				// and its listeners are never called.
				if (!cancelled) {
					final Out resultFinal = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (BackgroundTask.this) {
								if (!cancelled) {
									doInForeground(resultFinal);
								}

								// Let anyone know we're done
								for (ICompletionListener listener : completionListeners) {
									listener.onTaskComplete(BackgroundTask.this);
								}
								completionListeners.clear();
							}
						}
					});
				}
			}
		});
	}

	public abstract Out doInBackground(In input);
	public abstract void doInForeground(Out output);

	public synchronized void cancel() {
		cancelled = true;
	}

	public synchronized void addCompletionListener(ICompletionListener listener) {
		completionListeners.add(listener);
	}

	public synchronized void removeCompletionListener(ICompletionListener listener) {
		// Only the first entry equal to the listener is removed.
		int index = completionListeners.indexOf(listener);
		if (index >= 0)
			completionListeners.remove(index);
	}
}
