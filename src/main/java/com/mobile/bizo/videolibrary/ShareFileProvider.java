/*
 * A FileProvider with no added behaviour, registered under its own class name.
 */
package com.mobile.bizo.videolibrary;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
