package se.dradedex.milenix;

/**
 * Told when another file is opened in the edit panel.
 */
public interface EditListener {

	void setAlbumObject(AlbumObject ao);
}
