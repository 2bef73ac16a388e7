/*
 * Shows a welcome screen with three choices: continue, create an account or sign in. The back key
 * is swallowed, so the screen closes only through continue or when an account screen returns
 * RESULT_OK.
 */
package com.cytevel.player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cytevel.player.R;

public class Wellcome extends AbstractCytevelActivity implements View.OnClickListener {


	public static final String ACTION = "com.cytevel.WELLCOME";
	@Override
	public void onCreate(Bundle icicle) {
		setContentView(R.layout.wellcome);
		super.onCreate(icicle);
		findViewById(R.id.Welcome_continue).setOnClickListener(this);
		findViewById(R.id.Wellcome_create).setOnClickListener(this);
		findViewById(R.id.Wellcome_signin).setOnClickListener(this);
	}
	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so an OK from either the create-account or the sign-in
		// screen closes this one. A create-account result forwarded through sign-in also arrives
		// here.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // Returning true consumes the back press, so the default finish never runs.
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Wellcome_create:
			startActivityForResult(new Intent("com.cytevel.CREATEACCOUNT"), 1);
			break;

		case R.id.Wellcome_signin:
			startActivityForResult(new Intent(SignIn.ACTION), 1);
			break;
		case R.id.Welcome_continue:
			finish();
			break;
		}
	}
}
