/*
 * Holds the fixed intent, icon id and screen class for one breadcrumb entry, plus a title and
 * clickable flag that can change.
 */
package com.cytevel.player.activity;

import android.content.Intent;

public class BreadCrumbTrailItem {
	private CharSequence  mTitle;
	private final int mIconId;
	/**
	 * Kept by reference. AbstractCytevelActivity matches items to its own intent by identity.
	 */
	private final Intent mIntent;
	private final Class<? extends AbstractCytevelActivity> mActivityClass;
	/**
	 * False until setClickable is called.
	 */
	private boolean mIsClickable;
	
	public BreadCrumbTrailItem(Intent intent, Class<? extends AbstractCytevelActivity> activityClass, CharSequence title,  int iconId) {
		mIntent = intent;
		mTitle = title;
		mIconId = iconId;		
		
		mActivityClass = activityClass;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public CharSequence getTitle() {
		return mTitle;
	}

	public int getIconId() {
		return mIconId;
	}
	
	public Intent getIntent() {
		return mIntent;
	}

	public Class<? extends AbstractCytevelActivity> getActivityClass() {
		return mActivityClass;
	}
	
	public void setClickable(boolean value) {
		mIsClickable = value;
	}
	
	public boolean isClickable() {
		return mIsClickable;
	}
}
