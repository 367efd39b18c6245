package com.dorlera.core.ui.util;

/**
 * A display medium and its resolution. Both screens use the 96 DPI that CSSValueConverter scales
 * points to, so nothing is rescaled for the target screen.
 */
public enum Media {

	DEFAULT_SCREEN(96),
	TARGET_SCREEN(96);

	private final int dpi;

	private Media(int dpi) {
		this.dpi = dpi;
	}

	public int getDPI() {
		return dpi;
	}
}
