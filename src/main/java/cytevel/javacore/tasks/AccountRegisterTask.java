/*
 * Registers an account only once a user id is known, starting the user id request first when none
 * exists and waiting on the JavaCore monitor until it is notified. The outcome and the request's
 * error message go to the listener if one is set, and cancel wakes the waiting thread through the
 * same monitor.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.requests.server.AccountRegisterRequest;

public class AccountRegisterTask extends AbstractStoppableTask {

	public interface Listener {
		void onResult(boolean result, String errorMessage);
	}

	AccountRegisterRequest mRequest;
	Listener mListener;

	public AccountRegisterTask(final JavaCore core, final AccountRegisterRequest request) {
		super(core);
		mRequest = request;
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	@Override
	public void execute() {
		Log.e("", " executing");
		boolean result = false;
		String message = null;
		// Holding the core's monitor from the id check until wait releases it means a notifyAll
		// from another thread cannot slip in between and be missed.
		synchronized (getJavaCore()) {
			if (JavaCore.getUserId() == null){
				try {
					getJavaCore().startUserIdRequestIfNeeded();
					// woken up by the user id request once it has finished
					getJavaCore().wait();
					// Still null after a cancel or a user id request that gave up, so the listener
					// gets false with a fixed message.
					if(JavaCore.getUserId()!=null){
						result = mRequest.execute();
						message = mRequest.getErrorMessage();
					}else{
						result = false;
						message = "no connection please try again later";
					}
				} catch (InterruptedException e) {
						
				}
			} else {
				result = mRequest.execute();
				message = mRequest.getErrorMessage();
			}
		}
		
		// If the wait was interrupted, the listener still gets false and a null message.
		if (mListener != null) {
			mListener.onResult(result, message);
		}
		
		Log.e("", "login task finished");
	}

	@Override
	public void cancel() {
		Log.e("", "stopping thread");
		synchronized (getJavaCore()) {
			getJavaCore().notifyAll();
		}
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}
	
	@Override
	protected void onNoConnection() {
		if (mListener != null) {
			mListener.onResult(false, "no network connection");
		}
	}
}
