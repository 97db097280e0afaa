/*
 * Plain mutable holder: each setter stores the given reference and each getter returns it, with no
 * copying, so the caller and this object share the same image array and list.
 */
package org.solbevik.innv.bio;

import java.util.ArrayList;

/**
 * One fingerprint template as written to or read from the card.
 */
public class FingerPrintVO {
	private byte[] image;
	private String imageType;
	private boolean saved;
	/**
	 * Null until setAllImages is called, just as saved starts false and image null.
	 */
	private ArrayList<byte[]> allImages;

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public ArrayList<byte[]> getAllImages() {
		return allImages;
	}

	public void setAllImages(ArrayList<byte[]> allImages) {
		this.allImages = allImages;
	}
}
