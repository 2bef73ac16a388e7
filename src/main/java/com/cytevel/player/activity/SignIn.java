/*
 * Signs in by running an AccountRegisterTask on the service's task manager while a progress dialog
 * is shown. The task's listener only posts a message: what is 1 on success, 0 otherwise, with the
 * error string in its data. abstractHandleMessage then hides the dialog and either opens
 * InfoActivity with RESULT_OK or toasts the error. Sign-up hands off to the create-account screen
 * and forwards that screen's result to this screen's caller.
 */
package com.cytevel.player.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.R;

import cytevel.javacore.JavaCore;
import cytevel.javacore.requests.server.AccountRegisterRequest;
import cytevel.javacore.tasks.AccountRegisterTask;

public class SignIn extends AbstractCytevelActivity implements View.OnClickListener{

	public static final String ACTION = "com.cytevel.SIGNIN";

	private EditText mUsername;

	private EditText mPassword;

	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle icicle) {
		setContentView(R.layout.sign_in);
		super.onCreate(icicle);
		mUsername = (EditText) findViewById(R.id.SignIn_username);
		mPassword = (EditText) findViewById(R.id.SignIn_password);
		
		findViewById(R.id.SingIn_singIn).setOnClickListener(this);
		findViewById(R.id.SignIn_signup).setOnClickListener(this);
	}
	@Override
	protected int getTitleIconId() {
		return 0;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SingIn_singIn:
			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();
			
			// If an account is already present, no request is sent; only a toast shows.
			if (JavaCore.getAccount() != null) {
				StatusHandler.showToast(String.format("You are already logged as %s", JavaCore.getAccount()), this);
			} else {
				AccountRegisterRequest registerRequest = new AccountRegisterRequest(getDataBaseAdapter(), username, password, "", true);

				AccountRegisterTask registerTask = new AccountRegisterTask(getService().getJavaCore(), registerRequest);

				registerTask.setListener(new AccountRegisterTask.Listener() {
					@Override
					public void onResult(boolean success, String error) {
						// All UI work, including hiding the dialog, happens in
						// abstractHandleMessage, not in this listener.
						Message message = obtainMessage();
						message.what = success ? 1 : 0;
						Bundle bundle = new Bundle();
						bundle.putSerializable("error", error);
						message.setData(bundle);
						abstractSendMessage(message);
					}
				});
				showProgressDialog();
				getService().getJavaCore().getTaskManager().execute(registerTask);
			}
			break;
		case R.id.SignIn_signup:
			// The account screen's result goes on to whoever started this screen.
			startActivity(new Intent("com.cytevel.CREATEACCOUNT").addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
			break;
		}
	}

	@Override
	public void abstractHandleMessage(Message msg) {
		hideProgressDialog();
		// Success counts only when no error string came back; a success flag that carries an error
		// is still shown as a toast.
		if (msg.what == 1) {
			String error = null;
			if(msg.getData() != null) {
				error = msg.getData().getString("error");
			}
			if(error == null) {
				// RESULT_OK lets a caller that started this screen for a result, such as the
				// welcome screen, close itself as well.
				setResult(RESULT_OK);
				Intent intent = new Intent(this, InfoActivity.class);
				startActivity(intent);
				finish();
				StatusHandler.showToast("signed in", this);
			} else {
				StatusHandler.showToast(error, this);
			}
		} else {
			// The listener always attaches a bundle, so reading the data directly here is sound
			// for messages it posts.
			String error = msg.getData().getString("error");
			StatusHandler.showToast(error, this);
		}
		
	}

	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(SignIn.this);
		mProgressDialog.setMessage("Signing in. Please wait...");
		mProgressDialog.setIndeterminate(true);
		// The dialog can be dismissed by touching outside it while the task keeps running; the
		// later hide call then finds it already null.
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.show();
	}

	/**
	 * The null check lets this run both from the message handler and from onDestroy without
	 * dismissing twice.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		hideProgressDialog();
		super.onDestroy();
	}
}
