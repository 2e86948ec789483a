/*
 * Joins two fixed string parts, in this order, into the single key string that buildBase64Key
 * returns.
 */
package com.rallenex.parabenslite.util;

public class KeyBuilder {

	public static String buildBase64Key() {
		String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY_PART1";
		String base64EncodedPublicKey2 = "YOUR_BASE64_PUBLIC_KEY_PART2";
		return base64EncodedPublicKey + base64EncodedPublicKey2;
	}

}
