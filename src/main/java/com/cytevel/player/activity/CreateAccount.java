package com.cytevel.player.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.R;

import cytevel.javacore.JavaCore;
import cytevel.javacore.requests.server.AccountRegisterRequest;
import cytevel.javacore.tasks.AccountRegisterTask;

public class CreateAccount extends AbstractCytevelActivity implements View.OnClickListener {
	public static final String ACTION = "com.cytevel.CREATEACCOUNT"; 
	private EditText mUsername;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mEmail;
	private CheckBox mTerms;
	private CheckBox mUseWiFi;
	private Button mSignUp;
	private ProgressDialog mProgressDialog;
	private TextView mTermsText;
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
		setContentView( R.layout.create_account );
        super.onCreate( savedInstanceState );

        mUsername = ( EditText ) findViewById( R.id.CreateAcc_username );
        mPassword = ( EditText ) findViewById( R.id.CreateAcc_password );
        mConfirmPassword = ( EditText ) findViewById( R.id.CreateAcc_cpassword );
        mEmail = ( EditText ) findViewById( R.id.CreateAcc_email );
        mTerms = ( CheckBox ) findViewById( R.id.CreateAcc_terms_check );
        mUseWiFi = ( CheckBox ) findViewById( R.id.CreateAcc_wifi );
       
        // Sign-up is enabled only while the terms box is checked. mSignUp is assigned later in
        // onCreate, so the box must not change state before that.
        mTerms.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean is_checked) {
				mSignUp.setEnabled( is_checked );
			}
        });
        mUseWiFi.setOnClickListener( this );
        mTermsText = ( TextView ) findViewById( R.id.CreateAcc_terms_text );
        mTermsText.setOnClickListener( this );
        
        
        
        mSignUp = ( Button )  findViewById( R.id.CreateAcc_singup );
        mSignUp.setOnClickListener( this );
        // Stays off until the terms box changes to checked.
        mSignUp.setEnabled( false );
	}
 
	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		if( v.equals( mSignUp ) ) {
			String password = mPassword.getText().toString();
			String confirmPassword = mConfirmPassword.getText().toString();
			// An empty or mismatched password stops here, before any request is built.
			if ( password.length() == 0 || !password.equals( confirmPassword )) {
				StatusHandler.showToast( "Password is empty or did not match", this );
				return;
			}
			// Checked again, in addition to the button being disabled without it.
			if ( !mTerms.isChecked() ) {
				StatusHandler.showToast( "Please accept the terms of use", this );
				return;
			}
			
			// Registration is refused while an account is already set.
			if ( JavaCore.getAccount() != null ) {
				StatusHandler.showToast( String.format( "You are already logged as %s", JavaCore.getAccount() ), this );
				return;
			}
			
			AccountRegisterRequest request = new AccountRegisterRequest( getDataBaseAdapter(), mUsername.getText().toString(), password, mEmail.getText().toString(), false );
			AccountRegisterTask task = new AccountRegisterTask( getService().getJavaCore(), request );
			// The result is passed on as a Message: what is 1 on success and 0 otherwise, and the
			// error text is stored under "error" for abstractHandleMessage.
			task.setListener( new AccountRegisterTask.Listener(){
				@Override
				public void onResult(boolean status, String error) {
					Message m = obtainMessage();
					m.what = status ? 1 : 0;
					Bundle data = new Bundle();
					data.putSerializable( "error",  error );
					m.setData( data );
					abstractSendMessage( m );
				}
			});
			
			// The dialog is shown before the task runs, so the result handler always has a dialog
			// to hide.
			showProgressDialog();
			getService().getJavaCore().getTaskManager().execute( task );
		} else if ( v.equals( mUseWiFi ) ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean( "wifi_only", mUseWiFi.isChecked() );
			// commit writes the preference synchronously.
			editor.commit();
		} else if ( v.equals( mTermsText ) ) {
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("http://company.example/page/terms-of-service") ));
		}
	}

	@Override
	public void abstractHandleMessage(Message message) {
		hideProgressDialog();
		if ( message.what == 1) {
			String error = null;
			if( message.getData() != null )
				error = message.getData().getString( "error" );
			if ( error == null ) {
				setResult( RESULT_OK );
				StatusHandler.showToast( "account created", this );
				Intent intent = new Intent( this, InfoActivity.class );
				startActivity( intent );
				finish();
			} else 
				StatusHandler.showToast( error, this );
		} else {
			String error = message.getData().getString( "error" );
			StatusHandler.showToast( error, this );
		}
	}
	
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setMessage( "Creating account. Please wait..." );
		mProgressDialog.setIndeterminate(true);
		// Touching outside only closes the dialog. The task keeps running, and its result is still
		// handled.
		mProgressDialog.setCanceledOnTouchOutside( true );
		mProgressDialog.show();
	}
	
	/**
	 * The field is cleared, so a second call (for example from onDestroy after a result) does
	 * nothing.
	 */
	private void hideProgressDialog() {
		if ( mProgressDialog != null ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction, so it is not left attached to the activity's
		// window.
		hideProgressDialog();
		super.onDestroy();
	}
}
