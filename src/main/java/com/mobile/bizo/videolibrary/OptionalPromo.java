package com.mobile.bizo.videolibrary;

/**
 * The optional promo of the menu's start: the dialog about downloaded example videos.
 */
public class OptionalPromo {

	public void show(VideoEditor editor) {
		editor.showExampleDialogIfNeeded();
	}
}
