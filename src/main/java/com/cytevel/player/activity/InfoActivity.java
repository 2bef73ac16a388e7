/*
 * Shows the info layout with one continue button that finishes the activity, and getTitleIconId
 * returns 0 instead of a drawable id.
 */
package com.cytevel.player.activity;

import android.os.Bundle;
import android.view.View;

import com.cytevel.player.R;

public class InfoActivity extends AbstractCytevelActivity implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.info);
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.CreateAccInfo_continue).setOnClickListener(this);

		
	}

	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
