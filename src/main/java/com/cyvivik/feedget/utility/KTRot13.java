package com.cyvivik.feedget.utility;

/**
 * Rotation by 13 is its own inverse, so this method both encodes and decodes.
 */
public class KTRot13 {

	/* Calculate the rot13 encoding for this string. */

	public static String rot13Encode(String lineIn)
	{
		// String concatenation inside the loop gives quadratic cost for long input; a null lineIn
		// throws.
		String lineOut = "";

		int rot;
		char c;
		int i;
		for (i = 0, rot = 13; i < lineIn.length(); i++) {

			c = lineIn.charAt(i);
			/*
			 * check if char is in range for rotation, and handle case too
			 */
			if ((c >= 'A' && c <= 'M') || (c >= 'a' && c <= 'm')) {
				// Shifting 'A'..'M' up by 13 stays within the alphabet, e.g. 'A' (65) + 13 = 'N'
				// (78).
				lineOut += ((char) (c + rot));
			}
			else if ((c >= 'N' && c <= 'Z')
					|| (c >= 'n' && c <= 'z')) {
				lineOut += ((char) (c - rot));
			}
			else
			{
				lineOut += c;
			}
		}
		return lineOut;
	}
}
