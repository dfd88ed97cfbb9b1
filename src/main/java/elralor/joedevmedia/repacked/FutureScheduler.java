/*
 * Declares a scheduled executor whose scheduling methods each return a future supplied by the
 * implementation. Implementers provide the four accessors. The default overrides route each
 * ScheduledExecutorService variant to its matching accessor: one-shot Runnable, one-shot Callable,
 * fixed rate and fixed delay.
 */
package elralor.joedevmedia.repacked;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface FutureScheduler extends ScheduledExecutorService, ObservableExecutorService {

    // scheduled futures
    ObservableScheduledFuture runnableFuture();
    ObservableScheduledFuture callableFuture();
    ObservableScheduledFuture fixedRateFuture();
    ObservableScheduledFuture fixedDelayFuture();

    // scheduledExecutorService
    @Override
    default ScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return fixedDelayFuture();
    }

    @Override
    default ScheduledFuture scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return fixedRateFuture();
    }

    @Override
    default ScheduledFuture schedule(Callable callable, long delay, TimeUnit unit) {
        return callableFuture();
    }

    @Override
    default ScheduledFuture schedule(Runnable command, long delay, TimeUnit unit) {
        return runnableFuture();
    }
}
