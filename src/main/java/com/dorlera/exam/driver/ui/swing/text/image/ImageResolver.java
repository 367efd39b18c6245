package com.dorlera.exam.driver.ui.swing.text.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads the images named by image sources.
 */
public class ImageResolver {

	/**
	 * Reads the image file named by source; the icon's description is source. A missing or
	 * unreadable file throws IOException.
	 */
	public ImageIcon resolve(String source) throws IOException {
		final BufferedImage image = ImageIO.read(new File(source));
		if (image == null)
			throw new IOException("Not a readable image: " + source);
		return new ImageIcon(image, source);
	}
}
