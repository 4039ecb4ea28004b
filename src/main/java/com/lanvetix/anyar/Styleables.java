package com.lanvetix.anyar;

/**
 * Attribute sets of the app's custom views, in the order that the views read them.
 */
public final class Styleables {

	public static final class Attrs {

		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
