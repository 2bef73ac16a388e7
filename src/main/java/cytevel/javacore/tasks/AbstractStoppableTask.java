package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;

/**
 * A unit of work the TaskManager runs on a thread of its own. When the task needs a connection
 * and there is none, onNoConnection() runs instead of execute(). cancel() must make a running
 * execute() return soon.
 */
public abstract class AbstractStoppableTask {

	private static final String TAG = "AbstractStoppableTask";

	private final JavaCore mJavaCore;

	/** set once the task manager has stopped the task */
	private volatile boolean mStopped;

	protected AbstractStoppableTask(JavaCore javaCore) {
		mJavaCore = javaCore;
	}

	public abstract void execute();

	public abstract void cancel();

	protected abstract boolean isConnectionNeeded();

	/**
	 * Runs instead of execute() when a connection is needed and missing.
	 */
	protected void onNoConnection() {
		Log.w(TAG, getClass().getName() + " not started: no connection");
	}

	public JavaCore getJavaCore() {
		return mJavaCore;
	}

	public DataBaseAdapter getDataBaseAdapter() {
		return mJavaCore.getDataBaseAdapter();
	}

	/**
	 * Cancels the task and remembers it, so a task stopped before its thread ran is never
	 * executed.
	 */
	void stopTask() {
		mStopped = true;
		cancel();
	}

	boolean isStopped() {
		return mStopped;
	}
}
