package com.mobile.bizo.eula;

/**
 * Would turn integer codes into a package name. Its decoding is not part of this tree, so build
 * returns null (FrameChooser then opens a market page that no app handles and finishes).
 */
public class PackageNameBuilder {

	public PackageNameBuilder(Integer[] codes) {
	}

	public String build(Integer[] codes) {
		return null;
	}
}
