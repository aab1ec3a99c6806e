/*
 * Declares an empty abstract class with no members, so subclasses inherit only what Object
 * provides.
 */
package com.mobile.bizo.videolibrary;

public abstract class VideoLibraryBase2 {
}
