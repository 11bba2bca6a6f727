package com.priterex.screenrecorderkit.videorecorder.extensions;

import b.c.h.b_2;

/**
 * Declares no members of its own; all behaviour is inherited.
 */
public class FileProviderExtended extends b_2 {
}
