package com.cytevel.player.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.R;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class HomeActivity extends AbstractCytevelActivity implements View.OnClickListener {
    public static final String LIBRARY = "com.predictsystems.activity.Library";
	public static final String SHUFFLE = "com.predictsystems.activity.Shuffle";
	public static final int USERID_RECEIVED_MESSAGE = 1;
	private ColorStateList enabledColorStateList;
	private ColorStateList disabledColorStateList;
	private TextView mCaptureText;
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	setContentView( R.layout.home );
        super.onCreate( savedInstanceState );
       
        BreadCrumbTrail.fillBreadCrumbTrail( this, BreadCrumbTrail.getBreadCrumbTrail( BreadCrumbTrail.Type.BREADCRUMB ) );
        findViewById( R.id.home_library_item ).setOnClickListener(this);
        findViewById( R.id.home_shuffle_item ).setOnClickListener(this);
        findViewById( R.id.home_capture_item ).setOnClickListener(this);
        
        Typeface face = Typeface.createFromAsset( getAssets(), "fonts/cytevel_font.ttf" );
        
        TextView library = ( TextView ) findViewById( R.id.home_library_item_text );
        TextView shuffle = ( TextView ) findViewById( R.id.home_shuffle_item_text );
        mCaptureText = ( TextView ) findViewById( R.id.home_capture_item_text );
        library.setTypeface( face );
        shuffle.setTypeface( face );
        mCaptureText.setTypeface( face );
        
        // If parsing fails, the exception is only printed and the color list stays null.
        XmlResourceParser xpp_enabled = getResources().getXml(R.drawable.home_menu_item_text_selector);
        XmlResourceParser xpp_disabled = getResources().getXml(R.drawable.home_menu_item_text_selector_disabled);
        try {
			enabledColorStateList = ColorStateList.createFromXml( getResources(), xpp_enabled );
			disabledColorStateList = ColorStateList.createFromXml( getResources(), xpp_disabled );
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        xpp_enabled.close();
        xpp_disabled.close();
    }
    
    @Override
    public void onServiceConnect( CytevelService service ) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
		SharedPreferences.Editor editor = pref.edit();
		// The flag is read and then cleared straight away. The welcome screen therefore opens at
		// most once, on the first connection, and only if there is no account at that moment.
		boolean firstRun = pref.getBoolean( "wellcome_first_run", true );
		editor.putBoolean( "wellcome_first_run", false );
		editor.commit();
    	if ( JavaCore.getAccount() == null && firstRun ) {
    		Intent intent = new Intent( "com.cytevel.WELLCOME" );
    		startActivity( intent );
    	}

    	// The breadcrumb trail goes back to home on every service connection.
    	BreadCrumbTrail.retainToHome();
    	super.onServiceConnect( service );
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Checked on every resume, because the user id and the connection can change while the
        // activity is in the background.
        mCaptureText.setTextColor(isCaptureAvailable() ? enabledColorStateList : disabledColorStateList);
    }

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_home_icon_selector;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Every destination gets the same breadcrumb extra.
		Bundle bundleExtras = new Bundle();
		bundleExtras.putString( "com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString() );
		switch( v.getId() ) {
		case R.id.home_library_item:
			intent = new Intent( LIBRARY );
			intent.putExtras( bundleExtras );
			startActivityWithBreadCrumb( intent );
			break;
		case R.id.home_shuffle_item:				
			intent = new Intent( SHUFFLE );
			intent.putExtras( bundleExtras );
			startActivityWithBreadCrumb( intent );
			break;
		case R.id.home_capture_item:
			// Capture needs a user id and a connection. Without them a status toast is shown and
			// nothing opens.
			if(!isCaptureAvailable()) {
				StatusHandler.showToast(StatusHandler.DIALOG_WAITING_FOR_SERVER, this);
				return;
			}
			
			intent = new Intent( "com.predictsystems.player.IDENTIFY_MUSIC" );
			intent.putExtras( bundleExtras );
			startActivityWithBreadCrumb( intent );
			break;
		}
	}
	
	/**
	 * This one condition sets both the capture text colour and the click guard, so the two always
	 * agree.
	 */
	private boolean isCaptureAvailable() {
		return JavaCore.getUserId() != null &&
		((CytevelApplication)getApplication()).getConnectionManager().isConnected();
	}
	

}
