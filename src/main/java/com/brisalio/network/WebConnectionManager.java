package com.brisalio.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Performs requests on its own threads and mails each response back.
 */
public class WebConnectionManager {
    private static final ExecutorService connections = Executors.newFixedThreadPool(2);

    /** Queues the request; false when it cannot be accepted. */
    public static boolean sendRequest(final WebConnection.Request request) {
        if (request.mailbox == null)
            return false;
        try {
            connections.execute(new Runnable() {
                @Override
                public void run() {
                    request.mailbox.put(request.perform());
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
