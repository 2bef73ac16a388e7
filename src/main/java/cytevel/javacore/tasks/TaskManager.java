package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ConnectionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs every task on a fresh thread of its own, so tasks may block or run for the life of the
 * application without holding up others. stop() cancels the live tasks; the manager can still run
 * new ones afterwards.
 */
public final class TaskManager {

	private static final String TAG = "TaskManager";

	/**
	 * Called on each task thread, before and after the task.
	 */
	public interface ITaskInitializer {

		void onTaskStart();

		void onTaskEnd();
	}

	private static volatile ITaskInitializer sTaskInitializer;

	/** live task threads and their tasks */
	private final Map<Thread, AbstractStoppableTask> mTasks = new LinkedHashMap<Thread, AbstractStoppableTask>();

	public TaskManager(JavaCore javaCore) {
	}

	/**
	 * Sets the initializer of every task manager; null removes it.
	 */
	public static void setTaskInitializer(ITaskInitializer initializer) {
		sTaskInitializer = initializer;
	}

	/**
	 * Starts the task on a new thread and returns at once.
	 */
	public void execute(final AbstractStoppableTask task) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				runTask(task);
			}
		}, "task-" + task.getClass().getName());
		thread.setDaemon(true);
		synchronized (mTasks) {
			mTasks.put(thread, task);
		}
		thread.start();
	}

	private void runTask(AbstractStoppableTask task) {
		ITaskInitializer initializer = sTaskInitializer;
		try {
			if (initializer != null) {
				initializer.onTaskStart();
			}
			if (!task.isStopped()) {
				if (task.isConnectionNeeded() && !ConnectionManager.isConnected()) {
					task.onNoConnection();
				} else {
					task.execute();
				}
			}
		} finally {
			try {
				if (initializer != null) {
					initializer.onTaskEnd();
				}
			} finally {
				synchronized (mTasks) {
					mTasks.remove(Thread.currentThread());
				}
			}
		}
	}

	/**
	 * Cancels every live task and returns without waiting for them.
	 */
	public void stop() {
		ArrayList<AbstractStoppableTask> tasks;
		synchronized (mTasks) {
			tasks = new ArrayList<AbstractStoppableTask>(mTasks.values());
		}
		Log.i(TAG, "stopping " + tasks.size() + " tasks");
		for (AbstractStoppableTask task : tasks) {
			task.stopTask();
		}
	}

	/**
	 * Cancels every live task, then waits for their threads to end, up to the timeout in all.
	 */
	public void stopJoinable(long timeout, TimeUnit unit) throws InterruptedException {
		ArrayList<Thread> threads;
		synchronized (mTasks) {
			threads = new ArrayList<Thread>(mTasks.keySet());
		}
		stop();
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		for (Thread thread : threads) {
			long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
			if (left <= 0) {
				break;
			}
			thread.join(left);
		}
	}
}
