/*
 * Runs tasks that wait for mail in a Mailbox and handles each mail on the task's handler thread.
 * start() asks the subclass for a mailbox through setupEvent, passing the shared notifier. With
 * none, it posts null mail at once; otherwise it registers the task with a single shared
 * processing thread, created when needed under threadLock. That thread calls block() on the
 * notifier, then pops from each registered mailbox and posts any mail through mailReceived. When
 * onMailReceived returns true, or the task is cancelled, the task leaves the thread's list and its
 * listeners are told and cleared.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A task that waits on a {@link Mailbox} filled by a one-shot or continuous event, and
 * handles the received mail on the handler's thread.
 * <p>As a {@link ICancellableTask}, it can be <b>cancelled</b>.
 * @see Mailbox and BackgroundTask
 */
public abstract class MailboxTask<T> implements ICancellableTask {

	private final static Notifier notifier = new Notifier();

	/**
	 * Null whenever no processing thread runs. The thread resets it itself when its list is empty,
	 * so the next start() with a mailbox creates a new thread.
	 */
	private static ProcessingThread thread = null;
	private final static Object threadLock = new Object();

	private static class ProcessingThread extends Thread {

		private ArrayList<Pair<MailboxTask<Object>, Mailbox<Object>>> tasks;

		@Override
		public void run() {
			Log.i("mailbox", "starting thread");

			while (true) {
				synchronized (threadLock) {
					// Checked before each block, so a thread whose tasks have all been removed
					// exits instead of waiting again.
					if (tasks.size() == 0) {
						Log.i("mailbox", "shutting down");
						thread = null;
						return;
					} else {
						Log.i("mailbox", "waiting on " + tasks.size() + " tasks");
					}
				}

				notifier.block();

				synchronized (threadLock) {
					// Check the tasks for mail!
					for (Pair<MailboxTask<Object>, Mailbox<Object>> task : tasks) {
						// A null pop counts as no mail, so that task is simply skipped on this
						// pass.
						Object mail =  task.second.pop();
						if (mail != null) {
							Log.i("mailbox", "got mail: " + mail.toString());
							task.first.mailReceived(mail);
						}
					}
				}
			}
		}

		public ProcessingThread() {
			tasks = new ArrayList<Pair<MailboxTask<Object>, Mailbox<Object>>>();
		}

		public void addTask(MailboxTask<Object> task, Mailbox<Object> mailbox) {
			Log.i("mailbox", "adding task: " + task);
			synchronized (threadLock) {
				tasks.add(new Pair<MailboxTask<Object>, Mailbox<Object>>(task, mailbox));
			}
		}

		public void taskComplete(MailboxTask<Object> task) {
			Log.i("mailbox", "task complete: " + task);
			synchronized (threadLock) {
				Iterator<Pair<MailboxTask<Object>, Mailbox<Object>>> iter = tasks.iterator();
				while (iter.hasNext()) {
					Pair<MailboxTask<Object>, Mailbox<Object>> pair = iter.next();
					if (pair.first == task) {
						iter.remove();
					}
				}
				// Wakes the thread so it re-checks the list and can exit when this was the last
				// task.
				notifier.wakeUp();
			}
		}

	}

	protected Handler handler;
	protected ArrayList<ICompletionListener> completionListeners;
	protected boolean cancelled;

	public MailboxTask(Handler handler) {
		this.handler = Preconditions.checkNotNull(handler);
		completionListeners = new ArrayList<ICompletionListener>();
		cancelled = false;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void start() {
		Mailbox<Object> mailbox = (Mailbox<Object>)setupEvent(notifier);
		if (mailbox != null) {
			synchronized (threadLock) {
				if (thread == null) {
					thread = new ProcessingThread();
					thread.start();
				}
				thread.addTask((MailboxTask<Object>) this, mailbox);
			}
		} else {
			// With no mailbox, null mail is posted, so onMailReceived still runs once on the
			// handler thread.
			mailReceived(null);
		}
	}

	private void mailReceived(final Object mail) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (MailboxTask.this) {
					boolean done = true;
					if (!cancelled) {
						done = onMailReceived((T)mail);
					}

					if (done) {
						synchronized (threadLock) {
							if (thread != null) {
								thread.taskComplete((MailboxTask<Object>) MailboxTask.this);
							}
						}
						// Let anyone know we're done
						for (ICompletionListener listener : completionListeners) {
							listener.onTaskComplete(MailboxTask.this);
						}
						completionListeners.clear();
					}
				}
			}
		});
	}

	protected abstract Mailbox<T> setupEvent(Notifier taskNotifier);
	protected abstract boolean onMailReceived(T mail);

	public synchronized void cancel() {
		cancelled = true;
	}

	public synchronized void addCompletionListener(ICompletionListener listener) {
		completionListeners.add(listener);
	}

	public synchronized void removeCompletionListener(ICompletionListener listener) {
		completionListeners.remove(listener);
	}

}
