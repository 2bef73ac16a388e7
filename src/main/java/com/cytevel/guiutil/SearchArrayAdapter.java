/*
 * Renders search results in the lazily fetching list adapter: cached rows draw through
 * renderSearchView, and uncached rows draw a placeholder through renderEmptySearchView while the
 * base class fetches their window in the background.
 */
package com.cytevel.guiutil;

import android.view.View;
import android.widget.ListAdapter;

import com.cytevel.model.ListviewItem;
import com.cytevel.model.sources.ListSource;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.util.ArtworkManager;

import cytevel.javacore.models.Search;

public class SearchArrayAdapter extends BasicArrayAdapter<Search> {

	public SearchArrayAdapter(AbstractCytevelActivity context, int resource,
			int textViewResourceId, ListSource<ListviewItem<Search>> itemSource) {
		super(context, resource, textViewResourceId, itemSource);
	}

	@Override
	public void renderView(ListviewItem<Search> item, int position,
			ListAdapter adapter, AbstractCytevelActivity activity,
			ArtworkManager.ArtworkDecodedListener listener, View view) {
		// Reached only when the position is in the fetched cache, so item holds loaded data.
		item.renderSearchView(position, adapter, activity, listener, view);
	}

	@Override
	public void renderEmptyView(ListviewItem<Search> item, int position,
			ListAdapter adapter, AbstractCytevelActivity activity,
			ArtworkManager.ArtworkDecodedListener listener, View view) {
		// Reached for uncached positions; item comes from the adapter's own list, which the count
		// task fills with the source's empty item.
		item.renderEmptySearchView(position, adapter, activity, listener, view);
	}

}
