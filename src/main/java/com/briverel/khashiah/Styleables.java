package com.briverel.khashiah;

/** The styleable arrays that the views read, as R gives them. */
final class Styleables {
	private Styleables() {
	}

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private styleable() {
		}
	}
}
