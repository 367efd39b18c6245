package com.dorlera.core.ui.util;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Sizing helpers for fonts and images on a medium.
 */
public final class UserInterfaceUtilities {

	private UserInterfaceUtilities() {
	}

	/**
	 * Scales a font size from the default screen DPI to dpi, rounding half up: at twice the
	 * default DPI, 12 becomes 24. At the default DPI the size is returned unchanged.
	 */
	public static int getDPIAdjustedFontSize(int size, int dpi) {
		final int defaultDPI = Media.DEFAULT_SCREEN.getDPI();
		return dpi == defaultDPI ? size : Math.round((float) size * dpi / defaultDPI);
	}

	/**
	 * The factor that fits actual inside target keeping its aspect ratio: the smaller of the width
	 * and height ratios. Actual 40x20 into target 20x20 gives 0.5.
	 */
	public static double getScaleFactor(Dimension actual, Dimension target) {
		return Math.min((double) target.width / actual.width, (double) target.height / actual.height);
	}

	/**
	 * A copy of icon scaled by factor, at least one pixel each way, keeping its description. A
	 * factor of 1 returns icon itself.
	 */
	public static ImageIcon scaleImageIcon(ImageIcon icon, double factor) {
		if (factor == 1)
			return icon;
		final int width = Math.max(1, (int) Math.round(icon.getIconWidth() * factor));
		final int height = Math.max(1, (int) Math.round(icon.getIconHeight() * factor));
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH),
				icon.getDescription());
	}
}
