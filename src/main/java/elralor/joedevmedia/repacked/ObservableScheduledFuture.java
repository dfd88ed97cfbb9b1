package elralor.joedevmedia.repacked;

import java.util.concurrent.ScheduledFuture;

/**
 * The scheduled future FutureScheduler hands out.
 */
public interface ObservableScheduledFuture<V> extends ScheduledFuture<V> {
}
