package com.mobile.bizo.eula;

/**
 * Takes the integer codes of a package name; build returns null (FrameChooser then opens a market
 * page that no app handles and finishes).
 */
public class PackageNameBuilder {

	public PackageNameBuilder(Integer[] codes) {
	}

	public String build(Integer[] codes) {
		return null;
	}
}
