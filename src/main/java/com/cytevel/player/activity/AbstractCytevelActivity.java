/*
 * Base for the player's list screens. It binds to CytevelService through MusicUtils, and once
 * onServiceConnect delivers the service it wires the now-playing thumbs and runs the subclass's
 * init task. In onCreate the screen either appends an item for itself to the static
 * BreadCrumbTrail named by its intent's trail-type extra, or, when recreated after a configuration
 * change, looks up the item it already added. finish truncates the trail from that item onwards.
 * Child screens started through the WithBreadCrumb methods get the same trail type copied into
 * their intents, and a Handler created in onCreate forwards messages to abstractHandleMessage.
 */
package com.cytevel.player.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.R;
import com.cytevel.player.receiver.DatabaseReplacedReceiver;
import com.cytevel.player.service.CytevelService;
import com.cytevel.player.service.ServiceConnectListener;
import com.cytevel.util.MusicUtils;

import cytevel.javacore.db.DataBaseAdapter;

import java.util.List;

/**
 * Base screen for list activities. It binds to CytevelService, places this screen in the shared
 * breadcrumb trail and removes it again in finish.
 */
public abstract class AbstractCytevelActivity extends Activity implements ServiceConnectListener {
	private static final String TAG = "AbstractCytevelActivity";
	
	
	protected static final int RENAME_PLAYLIST_DIALOG = 1;
	protected static final int CREATE_PLAYLIST_DIALOG = 2;
	protected static final int DELETE_PLAYLIST_DIALOG = 3;
	protected static final int ADD_CURRENT_TO_PLAYLIST_DIALOG = 4;
	protected static final int TO_ARTIST_ALBUMS_DIALOG = 6;
	protected static final int SHARE_DIALOG = 7;
	protected static final int DOWNLOAD_SONG_PROMPT = 8;
	
	
	private CytevelService mService;
	
	private ListView  mListView;
	private ControlsNavigation mControlsNavigation;
	private MusicUtils.CytevelServiceConnection mConnection;
	protected BreadCrumbTrail.Type mBreadCrumbType;
	private DatabaseReplacedReceiver mDbReplacedreceiver;
	private BreadCrumbTrailItem mBreadCrumbTrailItem;
	protected int[] mIconIdList;
	
	/**
	 * Depends on onContentChanged having found android.R.id.list, so call it after setContentView;
	 * throws IllegalStateException when the current layout has no such list.
	 */
	protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if (mListView == null) {
			throw new IllegalStateException("No ListView found");
		}

		mListView.setOnItemClickListener(listener);
	}
	
	
	protected void setOnLongClickListener(View.OnLongClickListener listener) {		
		// Looks the list up again instead of relying on mListView, and throws the same exception
		// when the layout has none.
		mListView = (ListView) findViewById(android.R.id.list);
		
		if (mListView == null) {
			throw new IllegalStateException("No ListView found");
		}

		mListView.setOnLongClickListener(listener);
	}
	
	
	/**
	 * Called whenever a subclass sets its content view, before or after super.onCreate, so the
	 * list view is the one of the current layout.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mListView = (ListView) findViewById(android.R.id.list);
	}
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate and before any content view, so the window uses 32-bit colour
		// with dithering from the start.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);	
			
		// Created before super.onCreate, on the thread running onCreate, so obtainMessage and
		// abstractSendMessage work from then on.
		mHandler = new CytevelHandler();	
		super.onCreate(savedInstanceState);

		mConnection = new MusicUtils.CytevelServiceConnection(this);
		// Binding is asynchronous: mService, and with it getSongPlayer, stays null until
		// onServiceConnect assigns it.
		MusicUtils.bindToService(this, mConnection);
		// onRetainNonConfigurationInstance returns a boxed false. This value is therefore non-null
		// only when the previous instance was torn down for a configuration change, and null on a
		// fresh launch.
		Object data =  getLastNonConfigurationInstance();
		
		boolean addBreadCrumb;
		if (data == null) {
			addBreadCrumb = true;
		} else {
			addBreadCrumb = false;
		}
		
		BreadCrumbTrail breadCrumbTrail = null;
		if (addBreadCrumb) {
			// Fresh launch: add this screen to the trail named in the intent and remember its item
			// for finish.
			breadCrumbTrail = addCurrentToBreadCrumb(getIntent());
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				String str =  b.getString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL");
				if (str != null) {
					mBreadCrumbType = BreadCrumbTrail.Type.valueOf(str);
					breadCrumbTrail = BreadCrumbTrail.getBreadCrumbTrail(mBreadCrumbType);
					// The intent outlives the configuration change, so it finds the item that the
					// torn down instance added, for finish to remove.
					for (BreadCrumbTrailItem item : breadCrumbTrail.getItems()) {
						if (item.getIntent() == getIntent()) {
							mBreadCrumbTrailItem = item;
						}
					}
				}
			}				
		}
		
		// Null when the intent has no extras or no trail-type extra, in which case the screen
		// shows no breadcrumb.
		if (breadCrumbTrail != null) {
			BreadCrumbTrail.fillBreadCrumbTrail(this, breadCrumbTrail);
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is registered on each resume and unregistered on each pause. The two
		// calls must stay paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		mDbReplacedreceiver = new DatabaseReplacedReceiver(this);
		IntentFilter ifilt = new IntentFilter("com.cytevel.player.db_synched");
		
		registerReceiver(mDbReplacedreceiver, ifilt);
			
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mDbReplacedreceiver);
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {					
		super.onConfigurationChanged(conf);
	}
		
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The value itself is never read. Only its being non-null matters, as the marker onCreate
		// checks.
		return false;
	}	
	
	@Override
	protected void onDestroy() {
		MusicUtils.unbindFromService(this);
		// mControlsNavigation is set only in onServiceConnect after mService is assigned, and
		// mService is never cleared, so the listener is removed from the player it was added to.
		if (mControlsNavigation != null) {
			getSongPlayer().removeOnSongChangedListener(mControlsNavigation);
		}		
		setListAdapter(null);		
		super.onDestroy();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		controlMenuAddNowPlaying(menu);
		OptionMenuHelper.order(menu);
		OptionMenuHelper.addSettings(menu);
		OptionMenuHelper.addVersion(menu);
		OptionMenuHelper.addExitItem(menu);
		return true;
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent("com.cytevel.player.listactivity.SearchActivity");
		// CLEAR_TOP closes any screens above an existing search screen in the task. The false
		// return tells the framework no standard search was started.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case OptionMenuHelper.MENU_VERSION: {		    	
		    	StatusHandler.showToast(StatusHandler.DIALOG_VERSION, this);		    	
		    	break;	
		    }
		    case OptionMenuHelper.MENU_EXIT: {
		    	mService.exitApp();
		    	break;
		    }
		    case OptionMenuHelper.MENU_NOW_PLAYING: {
		    	// Tags the intent with the NOW_PLAYING trail type. A screen built on this class
		    	// resolves that type through getBreadCrumbTrail(NOW_PLAYING) in
		    	// addCurrentToBreadCrumb.
		    	Intent intent = new Intent("com.predictsystems.player.VIEW_CONTROLS_MENU");
	        	Bundle bundle = new Bundle();
	        	bundle.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.NOW_PLAYING.toString());
	        	bundle.putBoolean("com.predictsystems.controlmenu.PLAY", true);
	        	intent.putExtras(bundle);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(intent);
		    	break;
		    }
		    case OptionMenuHelper.MENU_SETTINGS: {
		    	Intent i = new Intent(this, Preferences.class);
		        startActivityForResult(i, DEFAULT_REQUEST_CODE);		        
		        break;
		    }		
		    }
		// Returns false for every item, handled or not.
		return false;
	}
	
		
	/**
	 * ControlsNavigation is created only when the layout contains the control thumbs view. The
	 * init task starts only after mService is set, so it can use getService and
	 * getDataBaseAdapter.
	 */
	public void onServiceConnect(CytevelService service) {
		mService = service;

		final View controlThumbs = findViewById(R.id.control_thumbs_layout);
		if (controlThumbs != null) {
			mControlsNavigation = new ControlsNavigation(this, getControlsThumbType());
			getSongPlayer().addOnSongChangedListener(mControlsNavigation);
		}
		
		AsyncTask<Object, Object, Object> task = getInitAsyncTask();
		if (task != null){
			task.execute();
		}
	}
	
	
	public void setListAdapter(ListAdapter adapter) {
		if (mListView != null) {
			mListView.setAdapter(adapter);
		}		
	}
	
	/**
	 * ListView may wrap the adapter, for example in a header/footer wrapper, so the inner adapter
	 * is returned and subclasses get the object they passed to setListAdapter.
	 */
	public ListAdapter getListAdapter() {
		if (mListView != null) {
			ListAdapter adapter = mListView.getAdapter();
			if (adapter instanceof WrapperListAdapter) {
				return ((WrapperListAdapter)adapter).getWrappedAdapter();
			} else {
				return adapter;
			}
		} else {
			return null;
		}
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	
	protected String getTitle(Bundle b) {
		return b == null ? null : b.getString("com.predictsystems.player.TITLE_TEXT");
	}
	
	protected abstract int getTitleIconId();		
	protected boolean isBreadCrumbItemClickable() {return true;}	
	
	public void startActivityWithBreadCrumb(Intent i) {		
		// Without a trail type the intent goes out unchanged and the started screen shows no
		// breadcrumb. getExtras returns a copy, so the edited copy is merged back with putExtras.
		if (mBreadCrumbType != null) {
			Bundle b = i.getExtras();
			if (b == null) {
				b = new Bundle();
			}
		    b.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", mBreadCrumbType.toString());
		    i.putExtras(b);
		}
		super.startActivity(i);
	}
	
	public void startActivityForResultWithBreadCrumb(Intent i, int reg_code) {
		if (mBreadCrumbType != null) {
			Bundle b = i.getExtras();
			if (b == null) {
				b = new Bundle();
			}
		    b.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", mBreadCrumbType.toString());
		    i.putExtras(b);
		}
		
		super.startActivityForResult(i, reg_code);
	}
	
	protected void removeBreadCrumbTrail() {
		// Writes a null trail type into this screen's own intent, so later lookups of that extra
		// find none. Nothing happens when the intent has no extras.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			b.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", null);
			getIntent().putExtras(b);			
		}
		
	}
	
	@Override
	public void finish () {
		// Removes this screen's entry, and any entries after it, from the shared trail before
		// finishing.
		removeCurrentFromBreadCrumb();
		super.finish();
	}
	
	/**
	 * A subclass returning false stays off the trail. Its item is still built but never added, so
	 * finish finds nothing to remove.
	 */
	protected boolean isInBreadCrumb() {return true;}

	
	private BreadCrumbTrail addCurrentToBreadCrumb(Intent i) {
		BreadCrumbTrail breadCrumbTrail = null;
		Bundle b = i.getExtras();
		if (b == null) {
			return null;
		}
		
		String str =  b.getString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL");
		if (str != null) {
			// valueOf throws IllegalArgumentException for a string that is not a Type name.
			mBreadCrumbType = BreadCrumbTrail.Type.valueOf(str);
			breadCrumbTrail = BreadCrumbTrail.getBreadCrumbTrail(mBreadCrumbType);
			// For NOW_PLAYING the returned trail is the restored snapshot, and its type is that of
			// the trail the controls screen was added to. Keeping that type makes child screens
			// and finish work on that trail.
			if (mBreadCrumbType.equals(BreadCrumbTrail.Type.NOW_PLAYING)) {
				mBreadCrumbType = breadCrumbTrail.getType();
			}
				
			mBreadCrumbTrailItem = new BreadCrumbTrailItem(getIntent(), getClass(), getTitle(b), this.getTitleIconId());
			mBreadCrumbTrailItem.setClickable(this.isBreadCrumbItemClickable());
			// The item joins only a non-empty trail, and only when its icon differs from the last
			// item's. Example: if the last item shows icon A and this screen also uses A, no
			// second entry is added. The item is remembered either way.
			if (breadCrumbTrail.getItems().size() > 0) {
				if (isInBreadCrumb()) {
					BreadCrumbTrailItem lastItem = breadCrumbTrail.getItems().get(breadCrumbTrail.getItems().size() - 1);					
					if (lastItem.getIconId() != mBreadCrumbTrailItem.getIconId()) {
						breadCrumbTrail.addItem(mBreadCrumbTrailItem);						
					}
				}								
			};
		}
		
		return breadCrumbTrail;	
	}
	
	
	protected BreadCrumbTrailItem getBreadCrumbItem() {
		return mBreadCrumbTrailItem;
	}
	
	/**
	 * Drops this item and everything after it. Example: with items [home, library, albums, songs]
	 * and this item at index 1, count is 3, and three removals from the end leave [home]. indexOf
	 * uses equals, which BreadCrumbTrailItem does not override, so only this exact object matches.
	 */
	private boolean removeCurrentFromBreadCrumb() {
		if (mBreadCrumbType != null) {
			BreadCrumbTrail breadCrumbTrail = BreadCrumbTrail.getBreadCrumbTrail(mBreadCrumbType);
			List<BreadCrumbTrailItem> items = breadCrumbTrail.getItems();
						
			int index = items.indexOf(mBreadCrumbTrailItem);
			if (index != -1) {
				int count = items.size() - index;
				while (count-- > 0 ) {
					items.remove(items.size() -1);
				}
			 
				mBreadCrumbTrailItem = null;					
				return true;
			}	
		}		
		
		// Reached when there is no trail type or the item is not in the trail. The field is
		// cleared in both cases.
		mBreadCrumbTrailItem = null;
		return false;
	}
	
	
	
	
	/**
	 * Hook run by onServiceConnect. A subclass returns a task to load its data once the service is
	 * connected; null skips it.
	 */
	public AsyncTask<Object, Object, Object> getInitAsyncTask() {
		return null;
	}
	
	
	
	protected void controlMenuAddNowPlaying(Menu menu) {
		// Now Playing is offered only when a player exists, its state is not 1, and this screen is
		// not the controls screen itself.
		if (getSongPlayer() != null  && getSongPlayer().getState() != 1) {
			if (!(this instanceof ControlsMenu)) {
				OptionMenuHelper.addNowPlaying(menu);
			}					
		}		
	}
	
	public CytevelService.InstinctiveSongPlayer getSongPlayer() {
		return mService != null ? mService.getSongPlayer() : null;
	}
	
	public DataBaseAdapter getDataBaseAdapter() {
		// Reads mService directly, so it may only be called after onServiceConnect.
		return mService.getDataBaseAdapter();
	}
	
	public CytevelService getService() {
		return mService;
	}
	
	public int getControlsThumbType() {
		return ControlsNavigation.THUMB_VIEW;
	}
	
	
	
	// Handler for incoming messages	
	private Handler mHandler;	
	/**
	 * Forwards every message to abstractHandleMessage, which does nothing unless a subclass
	 * overrides it.
	 */
	private class CytevelHandler extends Handler {
		@Override
		public void  handleMessage(Message msg) {	
			abstractHandleMessage(msg);
		}		 
	 }; 
	 
	public void abstractHandleMessage(Message msg) {
		 
	}
	 
	 /**
	  * Needs mHandler, which exists only once onCreate has run.
	  */
	 public Message obtainMessage() {
		 return mHandler.obtainMessage();
	 }
	 
	 public void abstractSendMessage(Message message) {
		 mHandler.sendMessage(message);	 
	 }
	
	 public static final int DEFAULT_REQUEST_CODE = 0;
	 public static final int REFRESH_SOURCE_RESULT_CODE = 1;
	 public static final int DONT_REFRESH_SOURCE_RESULT_CODE = 2;

	/**
	 * Does nothing here; subclasses override it.
	 */
	public void onDatabaseReplaced() {
	}

}
