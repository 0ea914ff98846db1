package com.brisalio.threading;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe FIFO of mail for a {@link MailboxTask}. Each delivery wakes the task's
 * {@link Notifier}; the processing thread then takes the mail with {@link #pop()}.
 */
public class Mailbox<T> {
    private final Notifier notifier;
    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();

    public Mailbox(Notifier notifier) {
        this.notifier = notifier;
    }

    /** Takes the oldest mail without blocking; null when the mailbox is empty. */
    public T pop() {
        return queue.poll();
    }

    /** Queues non-null mail, then wakes the processing thread. */
    public void put(T mail) {
        queue.add(mail);
        notifier.wakeUp();
    }
}
