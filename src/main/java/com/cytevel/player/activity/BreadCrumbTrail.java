/*
 * Keeps the navigation trails shared by all screens in a static map from Type to trail. Each trail
 * is an ordered list of BreadCrumbTrailItem that starts with a Home item when created. Screens
 * append themselves through addItem, and fillBreadCrumbTrail turns a trail into icons, titles and
 * separators whose view ids are list positions. A click can then cut the trail back to that
 * position and restart that entry's intent. Adding the controls screen stores a copy of its trail
 * under NOW_PLAYING and records the source type; asking for NOW_PLAYING later copies that snapshot
 * back under the source type.
 */
package com.cytevel.player.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevel.player.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class BreadCrumbTrail implements Cloneable{
	public enum Type {
		BREADCRUMB,
		NOW_PLAYING;		
	}	
	
	/**
	 * Static, so every screen in the process reads and changes the same trails.
	 */
	private static HashMap<Type, BreadCrumbTrail> mBreadCrumbTrailMap = new HashMap<Type, BreadCrumbTrail>();
	/**
	 * Type of the trail that last received a controls-screen item. It is null until then, so the
	 * NOW_PLAYING branch below can store under a null key, which deleteControlsMenu skips.
	 */
	private static Type mNowPlayingType;
	private ArrayList<BreadCrumbTrailItem> mBreadCrumbTrail = new  ArrayList<BreadCrumbTrailItem>();
	private Type  mType;
	
	
	public static BreadCrumbTrail getBreadCrumbTrail(Type type) {		
		// Each trail is created on first request, holding one clickable, untitled Home item that
		// reopens the home screen with CLEAR_TOP.
		if (!mBreadCrumbTrailMap.containsKey(type)) {						
			Intent  i = new Intent("com.predictsystems.player.HOME_VIEW");
        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	
			BreadCrumbTrailItem item = new BreadCrumbTrailItem(i, HomeActivity.class, 
																null, 
																R.drawable.breadcrumb_home_icon_selector);
			item.setClickable(true);
			BreadCrumbTrail breadCrumbTrail  = new BreadCrumbTrail();
			breadCrumbTrail.addItem(item);
			breadCrumbTrail.setType(type);
			mBreadCrumbTrailMap.put(type, breadCrumbTrail);
		}
		
		//Clone the main bredcrump to make a mark for the now playing to remove
		if (type.equals(Type.NOW_PLAYING)) {								
			try {
				// Example: if BREADCRUMB held [home, library, controls] when the controls item was
				// added, NOW_PLAYING holds that copy. If BREADCRUMB has since been cut to [home],
				// a fresh copy replaces it and is returned. When cloning fails, the NOW_PLAYING
				// trail itself is returned below.
				mBreadCrumbTrailMap.put(mNowPlayingType, (BreadCrumbTrail) mBreadCrumbTrailMap.get(Type.NOW_PLAYING).clone());
				return mBreadCrumbTrailMap.get(mNowPlayingType);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
		return mBreadCrumbTrailMap.get(type);
	}
	
	
	public void addItem(BreadCrumbTrailItem item) {
		mBreadCrumbTrail.add(item);
		//Clone the main bredcrump to make a mark for the now playing to remove
		try {
			// The snapshot is taken after the add, so it includes the controls item.
			if (item.getActivityClass().equals(ControlsMenu.class)) {
				mNowPlayingType = getType();
				mBreadCrumbTrailMap.put(Type.NOW_PLAYING, (BreadCrumbTrail) this.clone());
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	
	public ArrayList<BreadCrumbTrailItem> getItems() {
		return mBreadCrumbTrail;
	}
	
	
	private static TextView createTextView(final AbstractCytevelActivity abstractActivity, BreadCrumbTrailItem item, int id, View.OnClickListener clickListener, boolean beforeLast) {
		// The left margin is half the separator icon's intrinsic width.
		int normalItemWidth  = abstractActivity.getResources().getDrawable(R.drawable.breadcrumb_separator_icon).getIntrinsicWidth();
		int normalSeparatorWidth  = normalItemWidth  / 2 ;
		
		TextView textView = new TextView(abstractActivity);
		textView.setText(item.getTitle());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(llp);
		llp.setMargins(normalSeparatorWidth, 0, 0, 0);
		// Marquee scrolling runs only while the view is selected and single-line, hence
		// setSelected(true).
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textView.setSelected(true);		
		textView.setSingleLine();					
		textView.setFocusable(true);
		// If the colour list fails to parse, the stack trace is printed and the text keeps its
		// default colour. The parser is closed after either outcome.
		XmlResourceParser parser = abstractActivity.getResources().getXml(R.drawable.breadcrumb_text_selector);
		try {
			ColorStateList colorStateList = ColorStateList.createFromXml(abstractActivity.getResources(), parser);
			textView.setTextColor(colorStateList);			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		parser.close();
		
		// The id is the item's position, which the shared click listener uses as the index to cut
		// back to.
		textView.setId(id);
		// The caller passes beforeLast true for every item except the final one, so only earlier
		// clickable entries react.
		if (item.isClickable() && beforeLast) {
			textView.setClickable(true);	
			textView.setFocusable(true);
			textView.setOnClickListener(clickListener);
		} else {
			textView.setClickable(false);	
			textView.setFocusable(false);
		}
		
		return textView;
	}
	
	
	/**
	 * Cuts BREADCRUMB back to its first item and appends a clickable Library item whose intent
	 * carries the BREADCRUMB type, so the library screen joins this trail. subList(0, 1) needs at
	 * least one item, and the list is replaced, not changed in place.
	 */
	public static synchronized void retainToLibrary() {
		BreadCrumbTrail breadCrumbTrail = BreadCrumbTrail.getBreadCrumbTrail(BreadCrumbTrail.Type.BREADCRUMB);
		Bundle b = new Bundle();
		b.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", Type.BREADCRUMB.toString());
		breadCrumbTrail.mBreadCrumbTrail = new ArrayList<BreadCrumbTrailItem>(breadCrumbTrail.mBreadCrumbTrail.subList(0, 1));
		
		Intent i_library = new Intent("com.predictsystems.activity.Library");
		i_library.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i_library.putExtras(b);
	
		BreadCrumbTrailItem library = new BreadCrumbTrailItem(i_library, LibraryActivity.class, null, R.drawable.breadcrumb_library_icon_selector);
		library.setClickable(true);
		
		breadCrumbTrail.mBreadCrumbTrail.add(library);		
	}
	
	/**
	 * Same cut back to the first item, without appending anything.
	 */
	public static synchronized void retainToHome() {
		BreadCrumbTrail breadCrumbTrail = BreadCrumbTrail.getBreadCrumbTrail(BreadCrumbTrail.Type.BREADCRUMB);
		Bundle b = new Bundle();
		b.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", Type.BREADCRUMB.toString());
		breadCrumbTrail.mBreadCrumbTrail = new ArrayList<BreadCrumbTrailItem>(breadCrumbTrail.mBreadCrumbTrail.subList(0, 1));				
	}
	
	/**
	 * A count of zero or less adds no separators.
	 */
	private static void fillBreadCrumbSeparator(AbstractCytevelActivity abstractActivity, int count)  {
		int normalItemWidth  = abstractActivity.getResources().getDrawable(R.drawable.breadcrumb_albums_normal).getIntrinsicWidth();
		
		Drawable drawable = abstractActivity.getResources().getDrawable(R.drawable.breadcrumb_separator_icon);
				
		LinearLayout layout = (LinearLayout) abstractActivity.findViewById(R.id.breadcrumb_main_separator_layout);
		for (int i = 0; i < count; i++) {
						
			//Create ImageView and set it in the bred crumb layout
			ImageView imageView = new ImageView(abstractActivity);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int multiple = 1;
			if (i == 0) {
				multiple = 2;
			} 
				
			// The first separator sits half a separator width further right than the rest.
			// Example: with a 40-pixel album icon and a 20-pixel separator, the first margin is 40
			// - 10 = 30 and later ones 40 - 20 = 20.
			llp.setMargins(normalItemWidth - drawable.getIntrinsicWidth() / multiple, 0, 0, 0);
			
			imageView.setLayoutParams(llp);
			imageView.setBackgroundDrawable(drawable);		
			layout.addView(imageView);		
		}
	}
	
	
	public static void fillBreadCrumbTrail(final AbstractCytevelActivity abstractActivity, final BreadCrumbTrail breadCrumbTrail) {
		LinearLayout breadCrumbLayout = (LinearLayout) abstractActivity.findViewById(R.id.breadcrumb_main_layout);		
		// Screens whose layout lacks this container get no breadcrumb.
		if (breadCrumbLayout != null) {	

			View.OnClickListener clickableListener = new View.OnClickListener() {		
				
				public void onClick(View v) {						
					// Example: with 4 items and a click on id 1, the loop removes items 3 and 2.
					// Item 1, now last, is then restarted with CLEAR_TOP.
					int index = v.getId();
					while (breadCrumbTrail.getItems().size() - 1 > index) {
						breadCrumbTrail.getItems().remove(breadCrumbTrail.getItems().size() - 1);
					}
					BreadCrumbTrailItem  item = breadCrumbTrail.getItems().get(breadCrumbTrail.getItems().size() - 1);
					if (item != null) {
						item.getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						abstractActivity.startActivity(item.getIntent());
					}
				}
				
			};			
			
			int separatorCount = 0;			
			final int itemsCount = breadCrumbTrail.getItems().size();
			for (int i = 0; i < itemsCount; i++) {
				BreadCrumbTrailItem item = breadCrumbTrail.getItems().get(i);
				ImageView imageView = null;
				if (item.getIconId() > 0) {
					//Create ImageView and set it in the bred crumb layout
					imageView = new ImageView(abstractActivity);		
					imageView.setImageResource(item.getIconId());
					imageView.setId(i);
					// The last item is never clickable, whatever its flag.
					if (item.isClickable() && (i < itemsCount - 1)) {
						imageView.setOnClickListener(clickableListener);	
						imageView.setFocusable(true);
					} 
				} 
				
				TextView  textView = null;
				if (item.getTitle() != null) {
					textView = createTextView(abstractActivity, item, i, clickableListener, i < itemsCount - 1);
				}					
				
				// Only items showing an icon or a title are counted, and one separator goes
				// between each shown pair, hence count minus one.
				if (imageView != null || textView != null) {
					separatorCount++;	
					if (imageView != null) {
						breadCrumbLayout.addView(imageView);	
					}						
					if (textView != null) {
						breadCrumbLayout.addView(textView);	
					}					
				}
			}
			
			fillBreadCrumbSeparator(abstractActivity, separatorCount -1);					
		}			
	}
	
	public static void deleteControlsMenu(Type invoker){
		//If the invoker is the NOW playing, don't delete it from the bredcrump list
		//but delete it from the rest
		if (!invoker.equals(Type.NOW_PLAYING)) {
			// Removes a trailing controls-screen item from every trail except the invoker's. The
			// null key is skipped.
			for(BreadCrumbTrail.Type  type : mBreadCrumbTrailMap.keySet()) {
				if (type == null || type.equals(invoker)){
					continue;
				}
				
				List<BreadCrumbTrailItem> items = mBreadCrumbTrailMap.get(type).getItems();
				if (items.isEmpty()) {
					continue;
				}
				
				BreadCrumbTrailItem lastItem = items.get(items.size() - 1);
				if (lastItem.getActivityClass().equals(ControlsMenu.class)) {
					items.remove(items.size() - 1);
				}
			}
		}
	}
	
	/**
	 * Sets the items.
	 *
	 * @param items the new items
	 */
	public void setItems (ArrayList<BreadCrumbTrailItem> items) {
		mBreadCrumbTrail = items;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		BreadCrumbTrail clone = (BreadCrumbTrail) super.clone();
		ArrayList<BreadCrumbTrailItem> items = new ArrayList<BreadCrumbTrailItem>();
		// The list is new but holds the same item objects, so a title set on an item shows in both
		// trails. mType is copied by Object.clone.
		items.addAll(getItems());
		clone.setItems(items);		
		return clone;
	}
	
	/**
	 * Clear.
	 */
	public static void clear() {
		// Afterwards getBreadCrumbTrail builds fresh Home-only trails. mNowPlayingType keeps its
		// value.
		mBreadCrumbTrailMap.clear();
	}

	/**
	 * @param type the type of this trail
	 */
	public void setType(Type type) {
		this.mType = type;		
	}
	
	/**
	 * @return the type
	 */
	public Type getType() {
		return mType;
	}
}
