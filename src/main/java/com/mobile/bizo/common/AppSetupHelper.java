package com.mobile.bizo.common;

public class AppSetupHelper {

	/** Called first in AppLibraryApp.attachBaseContext; does nothing. */
	public static void initialize(AppLibraryApp app) {
	}
}
