/*
 * Declares an empty abstract type with no fields or methods of its own.
 */
package com.mobile.bizo.videolibrary;

public abstract class AbstractMusicBase {
}
