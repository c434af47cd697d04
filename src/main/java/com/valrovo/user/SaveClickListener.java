/*
 * Click handler for the user-info dialog's save button. It requires a non-empty name, locks the
 * inputs and shows progress, then sends the name and phone text with the current session to the
 * setuserinfo endpoint. The RegisterCallback it creates keeps a reference back to this listener
 * and uses these views to restore the form when the answer arrives.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class SaveClickListener implements View.OnClickListener {
	final EditText et_name;
	final UserManager owner;
	final Activity activity;
	final ProgressBar pb;
	final EditText et_tell;
	final AlertDialog dialog;

	SaveClickListener(UserManager userManager,
					  EditText etName,
					  Activity activity,
					  ProgressBar progressBar,
					  EditText etTell,
					  AlertDialog alertDialog) {
		owner= userManager;

		et_name = etName;

		this.activity = activity;

		pb = progressBar;

		et_tell = etTell;

		dialog = alertDialog;
	}

	@Override
	public void onClick(final View v) {
		final String name = et_name.getText().toString();
		// An empty name shows a prompt toast and returns before any view is locked, so no request
		// is sent.
		if (name.equals("")) {
			Toast.makeText(activity, R.string.full_name, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// The inputs stay disabled and the progress bar stays visible until RegisterCallback
		// undoes this when the reply comes.
		pb.setVisibility(View.VISIBLE);
		et_name.setEnabled(false);
		et_tell.setEnabled(false);
		String tell;

		tell = et_tell.getText().toString();

		try {
			RegisterCallback resultCallback= new RegisterCallback(this,name);
			if (name == null){
				resultCallback.onResult(3,null);
				return;
			}
			String url = "http://www.library.example/index.php?r=soap/setuserinfo&session="
					+ owner.session + "&name=" + URLEncoder.encode(name, "utf-8")
					+ (tell == null ? "" : ("&tell=" + URLEncoder.encode(tell, "utf-8")));
			owner.sendRequest(url,resultCallback);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
