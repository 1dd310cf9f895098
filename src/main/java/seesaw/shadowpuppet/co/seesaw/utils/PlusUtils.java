/*
 * Checks whether Google Play services can run on the device and, when the failure is one the user
 * can resolve and isAmazonDevice is false, shows the library's own error dialog. A separate prompt
 * covers the no-services case, letting the user open an FAQ page in the browser or leave the
 * current activity.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;

public class PlusUtils {
	private static final String PLUS_FAQ_URL = "https://help.company.example/hc/en-us/articles/211211203";
	private static final int PLAY_SERVICE_RESOLUTION_REQUEST_CODE = 9000;

	private static boolean isAmazonDevice() {
		// Build.MANUFACTURER is compared case-insensitively, so any capitalisation of the checked
		// name matches.
		return Build.MANUFACTURER.equalsIgnoreCase("amazon");
	}

	public static boolean isGooglePlayAvailableForCurrDevice(Activity activity) {
		final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		final int isAvailable = googleApiAvailability
				.isGooglePlayServicesAvailable(activity);
		// 0 means the services are available
		final boolean hasGoogleServiceAvailable = isAvailable == 0;

		// check if there is a resolution action to get play service
		if (!hasGoogleServiceAvailable) {
			if (googleApiAvailability
					.isUserResolvableError(isAvailable) && !isAmazonDevice()) {
				// The request code lets the activity recognise the resolution's outcome in
				// onActivityResult.
				final Dialog dialog = googleApiAvailability.getErrorDialog(activity,
						isAvailable, PLAY_SERVICE_RESOLUTION_REQUEST_CODE);
				dialog.show();
			}
		}

		// Returns the availability found whether or not a dialog was shown, so a false result may
		// come back with a dialog already on screen.
		return hasGoogleServiceAvailable;
	}

	public static MaterialDialog showNoGoogleServiceDialog(
			final Activity activity) {
		final MaterialDialog promptDialog = new MaterialDialog(
				activity);
		promptDialog
				.setTitle(R.string.dialog_purchase_plus_no_google_service_title);
		promptDialog
				.setMessage(R.string.dialog_purchase_plus_no_google_service_msg);
		promptDialog.setPositiveButton(
				R.string.dialog_purchase_plus_no_google_service_confirm,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(PLUS_FAQ_URL));
						// Opens the FAQ page with whatever app handles ACTION_VIEW for the URL,
						// then closes the prompt.
						activity.startActivity(browserIntent);
						promptDialog.dismiss();
					}
				});

		promptDialog.setNegativeButton(
				R.string.dialog_purchase_plus_no_google_service_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promptDialog.dismiss();
						// Cancelling also finishes the hosting activity, not just the prompt.
						activity.finish();
					}
				});
		promptDialog.show();
		return promptDialog;
	}
}
