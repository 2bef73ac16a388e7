package com.cytevel.player.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.R;
import com.cytevel.player.app.CytevelApplication;

import cytevel.javacore.JavaCore;
import cytevel.javacore.requests.server.AccountChangePasswordRequest;

/**
 * The settings: auto sync, local songs only, Wi-Fi only and Last.fm are kept by the preference
 * screen itself under the keys the rest of the app reads. The account entries open the
 * create-account and sign-in screens, and change the password of the signed-in account.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	private static final int CHANGE_PASSWORD_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("account_register").setOnPreferenceClickListener(this);
		findPreference("account_signin").setOnPreferenceClickListener(this);
		findPreference("account_change_password").setOnPreferenceClickListener(this);
		findPreference("show_local").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Lists and counts read this setting when they load, so the screen that opened
				// this one is told to reload them.
				setResult(AbstractCytevelActivity.REFRESH_SOURCE_RESULT_CODE);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a signed-in account has a password to change.
		findPreference("account_change_password").setEnabled(JavaCore.getAccount() != null);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if ("account_register".equals(key)) {
			startActivity(new Intent(CreateAccount.ACTION));
		} else if ("account_signin".equals(key)) {
			startActivity(new Intent(SignIn.ACTION));
		} else {
			showDialog(CHANGE_PASSWORD_DIALOG);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.change_password_account_dialog);
		dialog.setTitle(R.string.preferences_account_change_password);
		final EditText oldPassword = (EditText) dialog.findViewById(R.id.oldPassword);
		final EditText newPassword = (EditText) dialog.findViewById(R.id.newPassword);

		dialog.findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldText = oldPassword.getText().toString();
				String newText = newPassword.getText().toString();
				if (oldText.length() == 0 || newText.length() == 0) {
					StatusHandler.showToast(StatusHandler.DIALOG_INVALID_INPUT, Preferences.this);
					return;
				}
				new ChangePasswordTask(oldText, newText).execute((Void[]) null);
				oldPassword.setText(null);
				newPassword.setText(null);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Sends the change to the service and shows how it went.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, String> {
		private final String mOldPassword;
		private final String mNewPassword;

		ChangePasswordTask(String oldPassword, String newPassword) {
			mOldPassword = oldPassword;
			mNewPassword = newPassword;
		}

		/**
		 * Returns null on success, else the message to show.
		 */
		@Override
		protected String doInBackground(Void... params) {
			AccountChangePasswordRequest request = new AccountChangePasswordRequest(
					((CytevelApplication) getApplication()).getJavaCore().getDataBaseAdapter(), mOldPassword,
					mNewPassword);
			// As with sign-in, success needs an answer with no error in it.
			if (request.execute() && request.getErrorMessage() == null) {
				return null;
			}
			return request.getErrorMessage() != null ? request.getErrorMessage() : "password not changed";
		}

		@Override
		protected void onPostExecute(String error) {
			StatusHandler.showToast(error == null ? "password changed" : error, Preferences.this);
		}
	}
}
