package com.brisalio.threading;

/**
 * A started task that can be cancelled and reports its completion to listeners.
 */
public interface ICancellableTask {
    void cancel();

    void addCompletionListener(ICompletionListener listener);

    void removeCompletionListener(ICompletionListener listener);
}
