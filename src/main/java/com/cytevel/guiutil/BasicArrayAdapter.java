package com.cytevel.guiutil;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListAdapter;

import com.cytevel.model.ListviewItem;
import com.cytevel.model.sources.ListSource;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.util.ArtworkManager;

import cytevel.javacore.models.IModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Custrom adapter and filter, insted using mCoursoAdapter, we develop list attached to current dataset.
 */
public abstract  class BasicArrayAdapter<E extends IModel> extends ArrayAdapter<ListviewItem<E>> implements ArtworkManager.ArtworkDecodedListener {

	/**
	 * Display density, read once in the constructor and left visible to subclasses in the package.
	 */
	float density;
	HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * Source from wich adapter fetches data.
	 */
	private final ListSource<ListviewItem<E>> mSource;
	/**
	 * Constant, tag for logging.
	 */
	private static final String TAG = "ListviewArrayAdapter";
	/**
	 * Number represents count of elements, wich are fetched at once time.
	 */
	private static final int FETCH_SIZE = 32;
	/**
	 * Custom filter, used for filtering.
	 */
	private Filter mFilter;
	/**
	 * Constant, message for updating list.
	 */
	private static int ARTWORK_DECODED_MESSAGE = 101;
	/**
	 * Holds first element for last fetching from database.
	 */
	private int mFirstFetchedPosition = 1;
	/**
	 * Last element is last fetched.
	 */
	private int mLastFetchedPosition = 0;
	/**
	 * Also supplies the service check and the database adapter used by the background tasks.
	 */
	private AbstractCytevelActivity mActivity;
	/**
	 * Task,wich fetches data from database.
	 */
	private FetchTask mCurrentTask = null;
	/**
	 * Boolean value indicates if fetching process is started.
	 */
	private boolean isFetching = false;
	
	/**
	 * Object of synchronization from fetching elemets from database.
	 */
	private final Object lock = new Object();
	/**
	 * Holds fetched from database elements.
	 */
	private final HashMap<Integer, ListviewItem<E>> mItemsCache = new HashMap<Integer, ListviewItem<E>>();
	
	/**
	 * Handler wicch notifies UI about changes in dataset.
	 */
	private final Handler mHandler;

	/**
	 * Section letters in sorted order. With letters A, A, B the sections are {A, B}, sectionStart
	 * is {0:0, 1:2}, and indexToSection is {0:0, 1:0, 2:1}.
	 */
	private final TreeSet<String> sections = new TreeSet<String>();
	private final HashMap<Integer, Integer> indexToSection = new HashMap<Integer, Integer>();
	private final  HashMap<Integer, Integer> sectionStart = new HashMap<Integer, Integer>();
	/**
	 * Constructor 
	 */
	public BasicArrayAdapter(final AbstractCytevelActivity context, int resource, int textViewResourceId, final ListSource<ListviewItem<E>> itemSource) {
		super(context, resource, textViewResourceId);
		mSource = itemSource;
		mActivity = context;
		mHandler = new UpdateGuiHandler();
		density = mActivity.getResources().getDisplayMetrics().density;
		
		// The row count is loaded off the UI thread. The list stays empty until onPostExecute adds
		// the placeholders.
		new GetCountTask().execute();
		
		
	}
	/**
	 * @return the sourceElement
	 */
	public ListSource<ListviewItem<E>> getSource() {
		return mSource;
	}
	/**
	 * Overrides View getView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = super.getView(position, convertView, parent);
		}
		synchronized (lock) {
			if (mItemsCache.containsKey(position)) {
				ListviewItem<E> item = mItemsCache.get(position);
				renderView(item, position, this,
						mActivity, this, view);
			} else {
				ListviewItem<E> item = getItem(position);
				renderEmptyView(item, position, this,
						mActivity, this, view);
				
				// The starting values 1 and 0 make every position miss, which forces a fetch.
				// Position 100 loads 68..132; position 10 loads 0..42.
				if (position < mFirstFetchedPosition ||
						position > mLastFetchedPosition) {
					mFirstFetchedPosition = Math.max(0, position - FETCH_SIZE);
					mLastFetchedPosition = position + FETCH_SIZE;
					enqueueTask(new FetchTask(mFirstFetchedPosition, mLastFetchedPosition));
				}
			}
		}
		return view;
	}
	
	/**
	 * Method, for enquing list of taskes (for asynchronized fetching).
	 * @param task - aysncronized fetching task.
	 */
	private void enqueueTask(FetchTask task) {
		// Only one fetch runs at a time. A newer request replaces a waiting one, so only the
		// latest window runs next.
		synchronized (this) {
			if (!isFetching) {
				isFetching = true;
				mCurrentTask = null;
				
				// An AsyncTask can execute only once, so each request uses a new FetchTask.
				task.execute((Void[]) null);
			} else {
				mCurrentTask = task;
			}
		}
	}
	
	/**
	 * Starts pending task, if there is one.
	 */
	private void startPendingTask() {
		synchronized (this) {
			if (mCurrentTask != null) {
				isFetching = true;
				mCurrentTask.execute((Void[]) null);
				mCurrentTask = null;
			}
		}
	}
	/**
	 * Seter on filter method for adapter.
	 * @param filter - custom filter object.
	 */
	public void setFilter(final Filter filter) {
		mFilter = filter;
	}
	/**
	 * Getter
	 */
	@Override
	public Filter getFilter() {
		return mFilter != null ? mFilter : super.getFilter();
	}
	
	/**
	 * Swaps two cached rows. If either row is not cached, the whole cache is dropped so the next
	 * getView refetches. The underlying ArrayAdapter list is not reordered.
	 */
	public void swap(int what, int where) {
		synchronized (lock) {	
			ListviewItem<E> item1 = mItemsCache.get(what);
			ListviewItem<E> item2 = mItemsCache.get(where);
			if (item1 != null && item2 != null) {
				mItemsCache.put(what, item2);
				mItemsCache.put(where, item1);
			} else {
				mItemsCache.clear();
				mFirstFetchedPosition = 1;
				mLastFetchedPosition = 0;				
			}
		}
		notifyDataSetChanged();
	}
	
	public void myRemove(int which) {
		synchronized (lock) {
			// The ids are in row order, so the row's id is removed by its position, fetched or not.
			// Positions after the removed row shift, so the whole cache is dropped and the window
			// is reset.
			mSource.getIds().remove(which);
			mItemsCache.clear();
			mFirstFetchedPosition = 1;
			mLastFetchedPosition = 0;
			// With the cache empty, getItem returns the underlying list entry. remove takes out
			// its first equal element, so the count drops by one.
			remove(getItem(which));
		}
		notifyDataSetChanged();
	}
	
	public void myAddSongs(ArrayList <Integer> ids) {
		// One placeholder is added per id, so getCount keeps matching the number of ids in the
		// source.
		mSource.getIds().addAll(ids);
		ListviewItem<E> nullItem = mSource.getEmptyItem();
		for(@SuppressWarnings("unused") Integer songId : ids) {
			add(nullItem);
		}
		synchronized (lock) {
			mItemsCache.clear();
			mFirstFetchedPosition = 1;
			mLastFetchedPosition = 0;
		}
		notifyDataSetChanged();		
	}
	
	
	@Override
	public void onArtworkDecoded(String path, int w, int h) {
		// Debounces the refresh. Each decode restarts the 128 ms delay, so a burst of decodes
		// gives one redraw 128 ms after the last.
		mHandler.removeMessages(ARTWORK_DECODED_MESSAGE);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(ARTWORK_DECODED_MESSAGE), 128);
	}
	
	@Override
	public ListviewItem<E> getItem(final int index) {
		ListviewItem<E> item;
		synchronized(lock) {
			// A fetched item takes precedence over the placeholder in the underlying list.
			if (mItemsCache.containsKey(index)) {
				item = mItemsCache.get(index);
			} else {
				item = super.getItem(index);
			}
			return item;
		}
	}
	public abstract void renderView(ListviewItem<E> item, int position, ListAdapter adapter, AbstractCytevelActivity activity, ArtworkManager.ArtworkDecodedListener listener, View view);
	public abstract void renderEmptyView(ListviewItem<E> item, int position, ListAdapter adapter, AbstractCytevelActivity activity, ArtworkManager.ArtworkDecodedListener listener, View view);
	
	/**
	 * Updates items in cache and adapter list.
	 * @param obj object which should be update (object with the same type as of type of ListViewItem wrapper)
	 */
	public void updateItem(final E obj) {
		synchronized(lock){
			// Items are matched by equals(). Only cached rows get the new object; unfetched rows
			// pick it up on their next fetch.
			for(Map.Entry<Integer, ListviewItem<E>> pair : mItemsCache.entrySet()){
				if(pair.getValue().getWrappedObject().equals(obj)){
					pair.getValue().setWrappedObject(obj);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 *Handles picture decoding.
	 */
	private class UpdateGuiHandler extends Handler {
		/**
		 * Constructor 
		 */
		public UpdateGuiHandler() {
			super();
		}
		/**
		 * Overrides method, handles decoding message.
		 */
		@Override
		public void	handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Aysnc task, provides fetching from database.
	 */
	private class GetCountTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Fetch dataset and provides adding 
		 * items into arrayadapter.
		 */
		@Override
		protected Integer doInBackground(final Void... v) {
			// Stays 0 when there is no service or the fetch throws, so the list stays empty.
			int itemsCount = 0;
			try {
				if (mActivity.getService() != null) {
					mSource.fetchInitData(mActivity.getDataBaseAdapter());
					ArrayList<ListSource.IndexPair> indexList = mSource.getIndexStructure();
					itemsCount = indexList.size();
					int i = 0;
					for(ListSource.IndexPair pair : indexList){
						// The section index is the order of first appearance, which matches the
						// TreeSet order only when the index list is sorted by letter.
						if(!sections.contains(pair.letter)){
							sections.add(pair.letter);
							sectionStart.put(sections.size()-1, i);
						}
						indexToSection.put(i++, sections.size()-1);
					}
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(),  e);
			}
			return itemsCount;
		}
		@Override
		public void onPostExecute(final Integer res) {
			ListviewItem<E> nullItem = mSource.getEmptyItem();
			// Every row gets the same placeholder object until a fetch fills the cache.
			for (int i = 0; i < res; i++) {
				add(nullItem);
			}
		}
	}
	
	private class FetchTask extends AsyncTask<Void, Void, Void> {
		int mStart;
		int mEnd;
		public FetchTask(final int start, final int end) {
			super();
			mStart = start;
			mEnd = end;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The window includes its end row. The count is clamped to the rows that exist. With
				// getCount 50, start 40 and end 72, it asks for 10 items.
				ArrayList<ListviewItem<E>> items = mSource.getListItems(mActivity.getDataBaseAdapter(), mStart, Math.min(mEnd - mStart + 1, getCount() - mStart));
				synchronized(lock) {
					// The cache holds only the latest window; earlier rows are fetched again when
					// shown.
					mItemsCache.clear();
					for (int i=0; i<items.size(); i++) {
						mItemsCache.put(mStart + i, items.get(i));
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(final Void result) {
			// Runs on the UI thread. The flag is cleared before a pending task starts, so that
			// task's own requests are not held back.
			notifyDataSetChanged();
			isFetching = false;
			startPendingTask();
		}
	}
	
	public int getPositionForSection(int section){
		// The section must lie between 0 and the number of sections minus 1. A missing key unboxes
		// null and throws NullPointerException.
		return sectionStart.get(section);
	}
	
	public int getSectionForPosition(int position){
		// The position must be below the count loaded by GetCountTask, or unboxing null throws
		// NullPointerException.
		return indexToSection.get(position);
	}
	
	public Object [] getSections(){
		// Letters come out in sorted order, and the array index is the section number.
		return sections.toArray();
	}
}
