/*
 * Collects a base address and a query string in a reusable builder whose setters return the
 * builder itself for chaining. buildUrl only concatenates, so calling addQuery afterwards changes
 * what the next buildUrl returns.
 */
package com.ralrevio.connector.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL from a base address and query parameters (URL-encoded, in the order added).
 */
public class UrlBuilder {

	private String url = "";

	private final StringBuilder query = new StringBuilder();

	public UrlBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	public UrlBuilder resetQuery() {
		// After a reset, the next pair starts with '?' again.
		query.setLength(0);
		return this;
	}

	public UrlBuilder addQuery(String key, String value) {
		// The first pair opens with '?' and later ones with '&': adding a=b and then c=d gives
		// "?a=b&c=d". Keys and values are both encoded.
		query.append(query.length() == 0 ? '?' : '&').append(encode(key)).append('=').append(encode(value));
		return this;
	}

	public String buildUrl() {
		return url + query;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new AssertionError(e);
		}
	}
}
