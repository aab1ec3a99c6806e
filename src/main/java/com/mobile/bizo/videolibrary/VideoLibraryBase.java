/*
 * Empty abstract class with no members.
 */
package com.mobile.bizo.videolibrary;

public abstract class VideoLibraryBase {
}
