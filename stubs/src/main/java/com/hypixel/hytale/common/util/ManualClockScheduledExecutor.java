package com.hypixel.hytale.common.util;

// Stand-in for the game server's scheduler thread (see stubs/README.md).

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ScheduledExecutorService} on a simulated clock: tasks run on the thread that calls
 * {@link #advance}, in order of their due time, when the clock passes it. The host advances the
 * clock together with the world tick, so "in five seconds" means after five seconds of ticks
 * and runs are repeatable. A task that throws is logged; a periodic one then stops, as with the
 * JDK's scheduled executor.
 */
public final class ManualClockScheduledExecutor extends AbstractExecutorService implements ScheduledExecutorService {

	private static final HytaleLogger LOGGER = HytaleLogger.get("Scheduler");

	private final PriorityQueue<Task<?>> queue = new PriorityQueue<>();
	private long nowNanos;
	private long sequence;
	private boolean shutdown;

	/** Nanoseconds the clock has advanced since start (or the last {@link #reset()}). */
	public synchronized long nanoTime() {
		return nowNanos;
	}

	/**
	 * Moves the clock forward by {@code amount}, running every task that falls due on the way
	 * (tasks scheduled by those tasks included, if they fall due too).
	 */
	public void advance(long amount, TimeUnit unit) {
		long target;
		synchronized (this) {
			target = nowNanos + Math.max(0, unit.toNanos(amount));
		}
		while (true) {
			Task<?> task;
			synchronized (this) {
				Task<?> head = queue.peek();
				if (head == null || head.time > target) {
					nowNanos = target;
					return;
				}
				task = queue.poll();
				nowNanos = Math.max(nowNanos, task.time);
			}
			task.run();
		}
	}

	/** Runs the tasks due now (including those handed to {@link #execute}). */
	public void runDue() {
		advance(0, TimeUnit.NANOSECONDS);
	}

	public synchronized int getQueuedTaskCount() {
		return queue.size();
	}

	/** Drops every task, restarts the clock at zero and accepts tasks again (host reset). */
	public synchronized void reset() {
		for (Task<?> task : queue) {
			task.cancelQuietly();
		}
		queue.clear();
		nowNanos = 0;
		shutdown = false;
	}

	private synchronized <V> Task<V> enqueue(Task<V> task) {
		if (shutdown) {
			throw new RejectedExecutionException("scheduler is shut down");
		}
		queue.add(task);
		return task;
	}

	private synchronized long dueIn(long delay, TimeUnit unit) {
		return nowNanos + Math.max(0, unit.toNanos(delay));
	}

	private synchronized long nextSequence() {
		return sequence++;
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return enqueue(new Task<>(Executors.callable(command, null), dueIn(delay, unit), 0));
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return enqueue(new Task<>(callable, dueIn(delay, unit), 0));
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		if (period <= 0) {
			throw new IllegalArgumentException("period must be positive");
		}
		return enqueue(new Task<>(Executors.callable(command, null), dueIn(initialDelay, unit), unit.toNanos(period)));
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		if (delay <= 0) {
			throw new IllegalArgumentException("delay must be positive");
		}
		return enqueue(new Task<>(Executors.callable(command, null), dueIn(initialDelay, unit), -unit.toNanos(delay)));
	}

	@Override
	public void execute(Runnable command) {
		schedule(command, 0, TimeUnit.NANOSECONDS);
	}

	/** Stops accepting tasks and drops periodic ones; one-shot tasks already queued still run. */
	@Override
	public synchronized void shutdown() {
		shutdown = true;
		queue.removeIf(task -> {
			if (task.isPeriodic()) {
				task.cancelQuietly();
				return true;
			}
			return false;
		});
	}

	@Override
	public synchronized List<Runnable> shutdownNow() {
		shutdown = true;
		List<Runnable> pending = new ArrayList<>(queue);
		for (Task<?> task : queue) {
			task.cancelQuietly();
		}
		queue.clear();
		return pending;
	}

	@Override
	public synchronized boolean isShutdown() {
		return shutdown;
	}

	@Override
	public synchronized boolean isTerminated() {
		return shutdown && queue.isEmpty();
	}

	/** The clock only moves when advanced, so this cannot wait: it reports the current state. */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) {
		return isTerminated();
	}

	private final class Task<V> extends FutureTask<V> implements RunnableScheduledFuture<V> {
		private long time;
		/** 0: one-shot; positive: fixed rate; negative: fixed delay. */
		private final long period;
		private final long order = nextSequence();

		Task(Callable<V> callable, long time, long period) {
			super(callable);
			this.time = time;
			this.period = period;
		}

		@Override
		public boolean isPeriodic() {
			return period != 0;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return unit.convert(time - nanoTime(), TimeUnit.NANOSECONDS);
		}

		@Override
		public int compareTo(Delayed other) {
			if (other instanceof Task<?> task) {
				int byTime = Long.compare(time, task.time);
				return byTime != 0 ? byTime : Long.compare(order, task.order);
			}
			return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
		}

		@Override
		public void run() {
			if (!isPeriodic()) {
				super.run();
			} else if (super.runAndReset()) {
				synchronized (ManualClockScheduledExecutor.this) {
					time = period > 0 ? time + period : nowNanos - period;
					if (!shutdown) {
						queue.add(this);
					}
				}
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean cancelled = super.cancel(mayInterruptIfRunning);
			synchronized (ManualClockScheduledExecutor.this) {
				queue.remove(this);
			}
			return cancelled;
		}

		void cancelQuietly() {
			super.cancel(false);
		}

		@Override
		protected void setException(Throwable failure) {
			LOGGER.atSevere().withCause(failure).log("Scheduled task failed");
			super.setException(failure);
		}
	}
}
