package com.rensalia;

/**
 * Declares a native toGray conversion over a w-by-h byte buffer.
 */
public class ImageUtilEngine {
	public native byte[] toGray(byte buffer[], int w, int h);
}
