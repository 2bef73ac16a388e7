package com.cytevel.guiutil;

import android.view.View;
import android.widget.ListAdapter;

import com.cytevel.model.ListviewItem;
import com.cytevel.model.sources.ListSource;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.util.ArtworkManager;

import cytevel.javacore.models.IModel;

/**
 * Represents {@link BasicArrayAdapter} for rendering items of List
 */
public class IndexArrayAdapter<E extends IModel>  extends BasicArrayAdapter<E>{
	
	/**
	 * Constructor.
	 * @param context - {@link AbstractCytevelActivity} for contexting purpose.
	 */
	public IndexArrayAdapter(final AbstractCytevelActivity context, int resource, int textViewResourceId, final ListSource<ListviewItem<E>> itemSource) {
		// The base constructor starts loading the row count in the background.
		super(context, resource, textViewResourceId, itemSource);
	}
	
	/**
	 * Method, which draws list item from {@link ListviewItem}.
	 * This method calls the appropriate method of {@link ListviewItem}
	 */
	@Override
	public void renderView(ListviewItem<E> item, int position, ListAdapter adapter, AbstractCytevelActivity activity, ArtworkManager.ArtworkDecodedListener listener, View view) {
		// Called only for rows whose fetched item is in the cache; drawing is left to the item.
		item.renderView(position, adapter, activity, listener, view);
	}
	
	/**
	 * Method, which draws empty list item from {@link ListviewItem}.
	 * This method calls the appropriate method of {@link ListviewItem}
	 */
	@Override
	public void renderEmptyView(ListviewItem<E> item, int position, ListAdapter adapter, AbstractCytevelActivity activity, ArtworkManager.ArtworkDecodedListener listener, View view) {
		// Called for rows not fetched yet, with the shared placeholder item from the underlying
		// list.
		item.renderEmptyView(position, adapter, activity, listener, view);
	}
}
