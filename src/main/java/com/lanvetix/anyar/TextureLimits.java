package com.lanvetix.anyar;

/**
 * The largest bitmap the GPU takes, as MaxTextureSizeLinearLayout records it on its first
 * hardware draw; 0 until then.
 */
public final class TextureLimits {

	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
