/*
 * Shares one bound CytevelService across activities. bindToService starts the service and binds
 * with the caller's connection, remembering it per activity. Any CytevelServiceConnection that
 * connects stores the service in the static sService field, which every connection's getService
 * returns. unbindFromService drops the activity's connection and clears sService once no activity
 * is left.
 */
package com.cytevel.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cytevel.player.service.CytevelService;
import com.cytevel.player.service.ServiceConnectListener;

import java.util.HashMap;

public class MusicUtils {

    private final static String TAG = "MusicUtils";

    private static CytevelService sService = null;
    /**
     * One connection per activity; binding the same activity again replaces its earlier entry in
     * the map.
     */
    private static HashMap<Activity, ServiceConnection> sConnectionMap = new HashMap<Activity, ServiceConnection>();

    /**
     * The service is started before binding because the bind flags are 0, without
     * BIND_AUTO_CREATE, so the bind itself would not create it.
     */
    public static boolean bindToService(Activity context, ServiceConnection callback) {
        context.startService(new Intent(context, CytevelService.class));
        sConnectionMap.put(context, callback);
        return context.bindService((new Intent()).setClass(context, CytevelService.class), callback, 0);
    }
    
    public static void unbindFromService(Context context) {
        // An activity that never bound, or already unbound, is not in the map, and nothing is
        // unbound.
        ServiceConnection connection = sConnectionMap.remove(context);
        if (connection != null) {
            context.unbindService(connection);
            if (sConnectionMap.isEmpty()) {
                // nobody is bound anymore, so drop the service reference
                if(sService!= null){
                	sService = null;
                }
            }
        }
    }
    
    /**
     * Entries stay in the map after finishing; each activity must still call unbindFromService to
     * be removed.
     */
    public static void destroyAllActivities(){
        for(Activity key : sConnectionMap.keySet()){
        	key.finish();
        }
    }
    
    public static class CytevelServiceConnection implements ServiceConnection{

    	private ServiceConnectListener mListener;
    	public CytevelServiceConnection(ServiceConnectListener listener){
    		mListener = listener;
    	}
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Written to the shared static field, so the last connection to connect decides what
			// every getService call returns.
			sService = ((CytevelService.LocalBinder)service).getService();
			if(mListener !=null){
				mListener.onServiceConnect(sService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping the listener means a later reconnect updates sService without notifying
			// anyone.
			mListener = null;
		}
		
		public CytevelService getService(){
			return sService;
		}
    }

}
