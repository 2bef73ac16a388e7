/*
 * Wraps another list item so it can be shown in search results, passing rendering and clicks
 * through to it. The base model is null, so getWrappedObject() returns null here and callers reach
 * the real item through getItem(). The normal loading view draws nothing, while the search loading
 * view writes "Loading..." into the two search lines. Choosing add-to-playlist ends the current
 * activity with result code 1, returning this item under "selected_item".
 */
package com.cytevel.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.IModel;
import cytevel.javacore.models.Search;

public class SearchItem extends ListviewItem<Search> {

	private static final long serialVersionUID = 1L;
	/**
	 * Not transient, so the wrapped item is serialized along with this one when it is put into the
	 * result bundle.
	 */
	private final ListviewItem<? extends IModel> mItem;

	public SearchItem(ListviewItem<? extends IModel> item) {
		super(null);
		mItem = item;

	}

	@Override
	public void renderView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener,
			View v) {
		mItem.renderView(position, adapter, context, listener, v);

	}

	@Override
	public void renderEmptyView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener,
			View v) {

	}

	@Override
	public void renderSearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener,
			View v) {
		mItem.renderSearchView(position, adapter, context, listener, v);
	}

	@Override
	public void renderEmptySearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener,
			View v) {
		// Both search line views must exist in this layout; the second line is cleared so a reused
		// row drops old text.
		TextView line_1 = (TextView) v.findViewById(R.id.search_line_1);
		TextView line_2 = (TextView) v.findViewById(R.id.search_line_2);
		line_1.setText("Loading...");
		line_2.setText(null);
	}

	@Override
	public void onItemClick(AbstractCytevelActivity mContext,
			AdapterView<?> l, View v, int position, long id) {
		mItem.onItemClick(mContext, l, v, position, id);

	}

	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity mContext,
			AdapterView<?> l, View v, int position, long id) {
		mItem.onSearchedItemClicked(mContext, l, v, position, id);
	}

	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity mContext,
			AdapterView<?> l, View v, int position, long id) {
		
		Bundle bundleExtras = new Bundle();
		Intent returnIntent = new Intent();
        // The whole wrapper is returned; the receiver unwraps it with getItem().
        bundleExtras.putSerializable("selected_item", this);
        returnIntent.putExtras(bundleExtras);
        // Sets result code 1 and then finishes, so the calling activity receives the selection in
        // its result callback.
        mContext.setResult(1, returnIntent);
        mContext.finish();
	}
	
	public ListviewItem<? extends IModel> getItem(){
		return mItem;
	}

}
