/*
 * Handles the server's answer to the user-info save started by SaveClickListener. In every case it
 * re-enables both input fields and hides the progress bar. On result 5 it shows a success toast,
 * stores the name through UserManager.setName and cancels the dialog; on any other code it shows
 * an error toast and leaves the dialog open for another try.
 */
package com.valrovo.user;

import android.view.View;
import android.widget.Toast;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.user.UserManager.ResultCallback;

import org.json.JSONObject;

final class RegisterCallback implements ResultCallback {
	final SaveClickListener parent;
	final String name;
	RegisterCallback(SaveClickListener saveClickListener, String name) {
		parent=saveClickListener;
		this.name=name;
	}

	@Override
	public void onResult(int result, JSONObject jsonObject) {
		 parent.et_name.setEnabled(true);
		 parent.et_tell.setEnabled(true);
		 parent.pb.setVisibility(View.INVISIBLE);
		 if (result ==5){
			 Toast.makeText(parent.activity, R.string.information_was_registered_successfully, Toast.LENGTH_LONG)
					 .show();
			 parent.owner.setName(name);
			 parent.dialog.cancel();
		 }else {
			 Toast.makeText(parent.activity, R.string.problem_in_registerd_information, Toast.LENGTH_LONG)
					 .show();
		 }
	}
}
