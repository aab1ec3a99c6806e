/*
 * Shows a non-cancelable licence dialog until every listed version is accepted. Each version has
 * its own boolean in one preferences file, so adding a new version to the array makes the dialog
 * appear again, even for users who accepted the older ones.
 */
package com.mobile.bizo.eula;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.mobile.bizo.videolibrary.R;

/**
 * Licence agreement: shown until the user accepts it; acceptance is remembered per version.
 */
public class EulaHelper {
	public static final String DEFAULT_TITLE = "License agreement";
	public static final String DEFAULT_MESSAGE = "Please accept the license agreement of this application.";
	private static final String PREFS_NAME = "eula_preferences";
	/**
	 * Keys are this prefix followed by the version, e.g. "eula_accepted_2".
	 */
	private static final String KEY_ACCEPTED = "eula_accepted_";

	private final Integer[] versions;

	public EulaHelper(Integer[] versions) {
		this.versions = versions;
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Shows the licence dialog unless every version was accepted; "agree" accepts them all.
	 */
	public void show(final Context context) {
		if (isAccepted(context)) {
			return;
		}
		// Disagree only closes the dialog without saving, so the next show call asks again;
		// setCancelable(false) means the back key or an outside tap cannot dismiss it.
		new AlertDialog.Builder(context).setTitle(DEFAULT_TITLE).setMessage(DEFAULT_MESSAGE).setCancelable(false)
				.setPositiveButton(R.string.gdpr_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = getPreferences(context).edit();
						for (Integer version : versions) {
							editor.putBoolean(KEY_ACCEPTED + version, true);
						}
						editor.apply();
					}
				}).setNegativeButton(R.string.gdpr_disagree, null).show();
	}

	public boolean isAccepted(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// An empty versions array counts as accepted, so show then does nothing.
		for (Integer version : versions) {
			if (!prefs.getBoolean(KEY_ACCEPTED + version, false)) {
				return false;
			}
		}
		return true;
	}
}
