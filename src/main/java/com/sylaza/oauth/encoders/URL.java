package com.sylaza.oauth.encoders;

import org.scribe.utils.OAuthEncoder;

/**
 * Percent-decoding as OAuth uses it.
 */
public class URL {
	public static String decode(String pText) {
		return OAuthEncoder.decode(pText);
	}
}
