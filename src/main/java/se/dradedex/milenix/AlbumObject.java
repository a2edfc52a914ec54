package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A file of the album: the photo that is open for editing.
 */
public class AlbumObject {

	private final File file;

	public AlbumObject(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * True when an image reader takes the file.
	 */
	public boolean isDisplayableImage() {
		try {
			return file.isFile() && ImageIO.read(file) != null;
		} catch (IOException e) {
			return false;
		}
	}
}
