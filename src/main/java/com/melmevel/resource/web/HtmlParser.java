package com.melmevel.resource.web;

import java.nio.charset.Charset;

/**
 * Turns a stored article page into body markup for ArticleFragment, which adds its own head and title.
 */
public class HtmlParser {

	public static String parsePage(byte[] page) {
		// Removes head and script blocks, the doctype and the html/body tags, ignoring case and
		// line breaks ((?is)). Everything else is kept.
		return new String(page, Charset.forName("UTF-8"))
				.replaceAll("(?is)<head[\\s>].*?</head>|<script[\\s>].*?</script>|<!DOCTYPE[^>]*>|</?(html|body)(\\s[^>]*)?>", "").trim();
	}
}
