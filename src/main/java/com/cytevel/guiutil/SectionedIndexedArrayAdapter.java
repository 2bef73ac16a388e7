/*
 * Generic adapter over IModel items that declares SectionIndexer on top of IndexArrayAdapter, so
 * lists can use section jumps; its constructor only forwards the activity, layout ids and list
 * source upward.
 */
package com.cytevel.guiutil;

import android.widget.SectionIndexer;

import com.cytevel.model.ListviewItem;
import com.cytevel.model.sources.ListSource;
import com.cytevel.player.activity.AbstractCytevelActivity;

import cytevel.javacore.models.IModel;

	/**
	 * Adds no code itself, so the SectionIndexer methods must come from BasicArrayAdapter.
	 */
	public class SectionedIndexedArrayAdapter<E extends IModel> extends IndexArrayAdapter<E> implements SectionIndexer {

		public SectionedIndexedArrayAdapter(AbstractCytevelActivity context, int resource,
				int textViewResourceId, ListSource<ListviewItem<E>> source) {
			super(context, resource, textViewResourceId, source);
		}


	}
