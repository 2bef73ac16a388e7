/*
 * Applies each finished edit of a search field as a filter on the hosting activity's list.
 * afterTextChanged records the text and hands it to the Filter of whatever adapter the activity
 * holds at that moment, unwrapping one wrapper layer first; the other two callbacks do nothing.
 * setLastSearch and getLastSearch let callers save and restore that text.
 */
package com.cytevel.guiutil;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.cytevel.player.activity.AbstractCytevelActivity;

	public class SearchWatcher implements TextWatcher {
		
		private final AbstractCytevelActivity mAbstractActivity;
		/**
		 * Starts as an empty string, so getLastSearch returns null only if setLastSearch was given
		 * null.
		 */
		private CharSequence mLastSearchText;
		
		public SearchWatcher (AbstractCytevelActivity abstractActivity) {
			this.mAbstractActivity = abstractActivity;
			mLastSearchText = "";
		}
		public void setLastSearch (CharSequence searchSeq) {
			mLastSearchText = searchSeq;
		}
		public CharSequence getLastSearch() {
			return mLastSearchText;
		}
		
		/* (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void afterTextChanged(Editable s) {
			// Abstract the list adapter.
			mLastSearchText = s;
			// Fetched on every change rather than cached, so an adapter swapped in by the activity
			// is used; a null adapter skips filtering.
			ListAdapter listAdapter = mAbstractActivity.getListAdapter();
			if(listAdapter != null) {
				Filterable arrayAdapter;
				// Only one wrapper level is removed; the inner or plain adapter must implement
				// Filterable, or the cast throws ClassCastException.
				if(listAdapter instanceof WrapperListAdapter) {
					arrayAdapter = (Filterable) ((WrapperListAdapter)listAdapter).getWrappedAdapter();
				} else {
					arrayAdapter = (Filterable) listAdapter;
				}
				Filter filter = arrayAdapter.getFilter();
				// Filter.filter runs asynchronously, so the list updates after this method
				// returns.
				filter.filter(mLastSearchText);
			}
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

	}
