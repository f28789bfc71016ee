/*
 * Shows the settings screen built from the preferences XML and handles password entry through a
 * separate dialog. Tapping the "newPassword" preference opens a masked text field prefilled with
 * the stored password. That value is read from the "newPassword" key or, failing that, migrated
 * from the older "password" key. OK stores the text, newly encrypted, under "newPassword". The
 * action bar's up arrow closes the screen with RESULT_OK.
 */
package com.cyvivo.gwlite;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.widget.EditText;

public class EditPreferences extends PreferenceActivity {
    private static final String TAG = "PreferenceActivity";
    private static final int PASSWORD_TEXT_ENTRY = 1;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with Holo Light.
        setTheme(android.R.style.Theme_Holo_Light);

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null for an unknown key, so "newPassword" has to be defined in
        // that resource.
        Preference pref = findPreference("newPassword");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // showDialog builds the dialog through onCreateDialog only on first use of this id
                // and reuses it afterwards, so the prefilled text is what was stored at that first
                // build.
                showDialog(PASSWORD_TEXT_ENTRY);
                return true;
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; only the up arrow does anything.
		switch (item.getItemId()) {
		case android.R.id.home:
            GPLog.d(TAG, "actionbar home - leave preferences 2");
			// The intent that launched this screen is passed back unchanged as the result data.
			Intent gwActivity = getIntent();
			setResult(RESULT_OK, gwActivity);
			finish();
			break;
		default:
			return true;
		}
		return true;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PASSWORD_TEXT_ENTRY:
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

                String passwordStr = "";
                // If decoding the "newPassword" value yields null, the legacy "password" entry is
                // tried next.
                String password = SimpleCrypto.newDecrypt(settings.getString("newPassword", null));
                if (password != null) {
                    passwordStr = password;
                } else {
                    password = SimpleCrypto.decrypt(settings.getString("password", null));
                    if (password != null) {
                        passwordStr = password;
                        // A legacy value is moved over once: its key is removed and the value is
                        // re-encrypted under "newPassword". commit writes synchronously, so the
                        // next read finds the new key.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove("password");
                        editor.putString("newPassword", SimpleCrypto.newEncrypt(passwordStr));
                        editor.commit();
                    }
                }

                final EditText passwordInput = new EditText(this);
                passwordInput.setText(passwordStr);
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput
                        .setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.password_prompt))
                        .setView(passwordInput)
                        .setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Whatever the field holds, even empty text, is encrypted
                                        // and replaces the stored value; apply writes
                                        // asynchronously.
                                        String pw = SimpleCrypto.newEncrypt(passwordInput.getText().toString());
                                        SharedPreferences settings = PreferenceManager
                                                .getDefaultSharedPreferences(EditPreferences.this);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("newPassword", pw);
                                        editor.apply();
                                    }
                                })
                        .setNegativeButton(getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Cancel leaves the stored password unchanged; because the
                                        // dialog is reused, the next opening shows an empty field.
                                        passwordInput.setText("");
                                    }
                                }).create();
        }

        return null;
    }
}
