/*
 * Shuts down an executor and blocks until it terminates, but leaves the shared common fork-join
 * pool alone on API levels above M. An interrupt during the wait escalates to shutdownNow and is
 * set again on the thread before returning.
 */
package com.lorbetro.stability;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
    public static void shutdownExecutor(ExecutorService executor) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M 
                && executor == ForkJoinPool.commonPool()) {
            return;
        }
        boolean closed = executor.isTerminated();
        if (!closed) {
            executor.shutdown();
            boolean interrupted = false;
            while (!closed) {
                try {
                    // Waits in one-day slices. After an interrupt the loop still keeps waiting, so
                    // the method returns only once the executor has terminated.
                    closed = executor.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
