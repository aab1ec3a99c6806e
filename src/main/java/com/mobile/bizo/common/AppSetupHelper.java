package com.mobile.bizo.common;

public class AppSetupHelper {

	/** Called first in AppLibraryApp.attachBaseContext; nothing in the library needs setting up there. */
	public static void initialize(AppLibraryApp app) {
	}
}
