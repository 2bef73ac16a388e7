/*
 * Abstract base for list rows that wrap one model object and know how to draw and handle
 * themselves. An adapter calls one of four render methods to fill a row view: normal, loading
 * placeholder, search layout or loading search layout. Click handlers then react with the same row
 * and position. The class is Serializable because subclasses put items, or the models they hold,
 * into Intent bundles.
 */
package com.cytevel.model;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.IModel;

import java.io.Serializable;

public abstract class ListviewItem<E extends IModel> implements Serializable{

	private static final long serialVersionUID = 756574392687232937L;
	
	/**
	 * Package-private so subclasses in this package can read it directly; SearchItem leaves it
	 * null and wraps another item instead.
	 */
	E model;
	
	public ListviewItem(E model) {
		this.model=model;
	}
	
	public E getWrappedObject() {
		return model;
	}
	
	public void setWrappedObject(E obj) {
		model=obj;
	}
	
	/**
	 * The row view v may still show a previous item, so implementations reset every child view
	 * they use; adapter supplies the count used to style the last row.
	 */
	public abstract void renderView (int position, ListAdapter adapter, AbstractCytevelActivity context, ArtworkDecodedListener listener, View v);
	public abstract void onItemClick(AbstractCytevelActivity mContext, AdapterView<?> l, View v, int position, long id);
	public abstract void renderEmptyView (int position, ListAdapter adapter, AbstractCytevelActivity context, ArtworkDecodedListener listener, View v);
	public abstract void renderSearchView (int position, ListAdapter adapter, AbstractCytevelActivity context, ArtworkDecodedListener listener, View v);
	public abstract void renderEmptySearchView (int position, ListAdapter adapter, AbstractCytevelActivity context, ArtworkDecodedListener listener, View v);
	public abstract void onSearchedItemClicked(AbstractCytevelActivity mContext, AdapterView<?> l, View v, int position, long id);
	public abstract void onSearchAddToPlaylistClicked(AbstractCytevelActivity mContext, AdapterView<?> l, View v, int position, long id);

}
