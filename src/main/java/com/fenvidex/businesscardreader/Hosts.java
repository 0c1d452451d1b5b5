package com.fenvidex.businesscardreader;

/**
 * The one setting for servers whose host the code fixes: with the system property "bcr.hosts" set
 * (for example http://127.0.0.1:8080), https://HOST/PATH?Q is sent to &lt;setting&gt;/HOST/PATH?Q.
 * Unset, or for a URL already on that address, nothing changes.
 */
public class Hosts {
	public static String url(String url) {
		String base = System.getProperty("bcr.hosts");
		if (base == null || base.isEmpty() || url == null || url.startsWith(base))
			return url;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^https?://(.+)$").matcher(url);
		return m.matches() ? base + "/" + m.group(1) : url;
	}
}
