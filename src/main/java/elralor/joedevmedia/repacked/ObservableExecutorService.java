package elralor.joedevmedia.repacked;

import java.util.concurrent.ExecutorService;

/**
 * An executor service whose futures can be observed; FutureScheduler builds on it.
 */
public interface ObservableExecutorService extends ExecutorService {
}
