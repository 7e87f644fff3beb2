package com.norvabex.util;

import java.util.concurrent.CopyOnWriteArrayList;

import com.norvabex.WorkerPool;
import com.norvabex.interfaces.IConsumer;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Fires events to registered consumers on worker threads of its own, so that the code firing
 * never waits for a consumer.
 *
 * @param <T> the event type
 * @param <L> the consumer type
 */
public abstract class BaseProducer<T, L extends IConsumer<T>> {

	private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();
	private final WorkerPool pool;
	private final Logger log;

	/**
	 * @param threads the number of threads delivering events
	 * @param owner the class whose logger reports a failing consumer
	 */
	protected BaseProducer(int threads, Class<?> owner) {
		this.pool = new WorkerPool(threads);
		this.log = LoggerFactory.getLogger(owner);
	}

	public void addListener(L listener) {
		listeners.addIfAbsent(Checker.notNull(listener, "listener"));
	}

	public void removeListener(L listener) {
		listeners.remove(listener);
	}

	/** Hands the event to every consumer registered now. */
	protected void fire(T event) {
		for (final L listener : listeners) {
			pool.queueAssignment(() -> {
				try {
					listener.onEvent(event);
				} catch (RuntimeException ex) {
					log.error("Consumer failed on " + event, ex);
				}
			});
		}
	}
}
