/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.mobile.bizo.videolibrary;

public abstract class BaseVideoLibrary {
}
