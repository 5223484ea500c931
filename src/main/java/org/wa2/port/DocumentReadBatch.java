/*
 * Opens up to sixteen documents at once by handing indexes to at most four pooled workers. It
 * returns one handle per index, with -1 where opening failed. Workers take indexes from a shared
 * counter and count down a latch when they finish, and the caller waits on that latch. If the wait
 * is interrupted, or a worker fails to be queued, every handle already opened is closed.
 */
package org.wa2.port;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens a bounded batch of documents in parallel on a small fixed worker pool. */
final class DocumentReadBatch {
    static final int LIMIT = 16;
    static final int WORKERS = 4;
    /**
     * One pool serves every batch; its threads are daemon threads, so they do not keep the process
     * alive.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(WORKERS, runnable -> {
        Thread thread = new Thread(runnable, "WA2-document-read");
        thread.setDaemon(true);
        return thread;
    });

    interface Opener {
        int open(int index) throws IOException;
        void close(int handle);
    }

    static int[] open(int count, Opener opener) throws IOException {
        if (count < 1 || count > LIMIT) throw new IOException("Invalid document read batch size");
        int[] handles = new int[count];
        Arrays.fill(handles, -1);
        // The latch has one count per queued task. A batch of 3 uses 3 workers; a batch of 16 uses
        // 4, and each takes the next free index until all 16 are claimed.
        CountDownLatch latch = new CountDownLatch(Math.min(count, WORKERS));
        AtomicInteger cursor = new AtomicInteger();
        Throwable fatal = null;
        int worker = 0;
        try {
            for (; worker < Math.min(count, WORKERS); worker++) {
                workers.execute(() -> {
                    try {
                        for (int index; (index = cursor.getAndIncrement()) < count;) {
                            try {
                                handles[index] = opener.open(index);
                            } catch (IOException | RuntimeException expected) {
                                // A failed open sets -1 for that slot only; the other indexes are
                                // still opened.
                                handles[index] = -1;
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                });
            }
        } catch (RuntimeException | Error enqueueFailure) {
            fatal = enqueueFailure;
            // Release the latch for the worker that failed to start and every one after it.
            for (; worker < Math.min(count, WORKERS); worker++) latch.countDown();
        }
        boolean interrupted = false;
        // An interrupt does not end the wait, so no worker is still writing handles when they are
        // closed; the interrupt flag is set again afterwards.
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted || fatal != null) {
            for (int index = 0; index < count; index++) if (handles[index] >= 0) opener.close(handles[index]);
            Arrays.fill(handles, -1);
            if (interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Document read batch interrupted");
            }
            // A RuntimeException from queueing is not rethrown, so the caller gets an array in
            // which every entry is -1.
            if (fatal instanceof Error) throw (Error) fatal;
        }
        return handles;
    }

    private DocumentReadBatch() {}
}
