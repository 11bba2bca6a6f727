/*
 * Subclasses FileProvider without adding or overriding anything, reusing its behavior as is.
 */
package com.priterex.screenrecorderkit.videorecorder.extensions;

import androidx.core.content.FileProvider;

public class FileProviderExtended extends FileProvider {
}
