package com.mirevo.bw.b.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.mirevo.bw.b.LoginActivity;
import com.mirevo.bw.b.R;
import com.mirevo.bw.b.UserRegActivity;

public class ApiHelper {
	public static Activity work_Activity = null;

	/**
	 * Only String results are inspected. A prefix of "401" sends the user to login and finishes
	 * activity. A prefix of "not_registered" offers shop registration. Anything else is ignored.
	 */
	public static void checkResult(Object result, final Activity activity) {
		if (result instanceof String) {
			if (((String) result).startsWith("401")) {
				Intent gotoLogInIntent = new Intent(activity, LoginActivity.class);
				activity.startActivity(gotoLogInIntent);
				activity.finish();
			} else if(((String) result).startsWith("not_registered")){
				AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.main_shopInfo_noresiger)
				.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						work_Activity = null;
					}
				})
				.setPositiveButton("立即去开通", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent gotoUserRegIntent = new Intent(
								work_Activity,
								UserRegActivity.class);
						// Opens UserRegActivity at step 4.
						gotoUserRegIntent.putExtra(
								"step", 4);
						work_Activity
								.startActivity(gotoUserRegIntent);
						work_Activity = null;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						work_Activity = null;
					}
				}).create();
				// Set before show so the positive button has an activity to start from. Both
				// buttons, the back key and a tap outside clear it so the activity is not held.
				work_Activity = activity;
				dialog.show();
			}
		}
	}
}
