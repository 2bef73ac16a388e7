/*
 * Requests a user id from the server, retrying one second apart, then wakes every thread waiting
 * on the JavaCore monitor and clears its running flag, whether or not an id was obtained;
 * onNoConnection does the same wake-up without any attempt.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.requests.server.UserIdRequest;
import cytevel.javacore.utils.ThreadUtils;

public class GetUserIdRequest extends AbstractStoppableTask{
	
	private boolean isRunning = true;
	
	public GetUserIdRequest(JavaCore javaCore) {
		super(javaCore);
	}
	
	public boolean isRunning(){
		return isRunning;
	};

	@Override
	public void execute() {
		UserIdRequest request = new UserIdRequest(getDataBaseAdapter());
		int counter = 0;
		// No request is sent if an id is already set. After failures counter goes 1, 2, 3 and the
		// fourth failure breaks, so at most four requests and three one-second sleeps.
		while (JavaCore.getUserId() ==  null && !request.execute()) {
			if (counter++ > 2) {
				break;
			}
			Log.e("GetUserIdRequest", "user id request retrying " + counter);
			ThreadUtils.sleep(1000);
		}
		// wake up tasks waiting for the user id
		synchronized (getJavaCore()) {
            getJavaCore().notifyAll();
        }
		isRunning = false;
	}

	@Override
	public void cancel() {
		
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}
	
	@Override
	protected void onNoConnection() {
		super.onNoConnection();
		synchronized (getJavaCore()) {
            getJavaCore().notifyAll();
        }
		isRunning=false;
	}
}
