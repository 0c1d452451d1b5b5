package com.fenvidex.stubs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Amazon S3 (s3.amazonaws.com, reached through Hosts.url as the AWS SDK's endpoint,
 * path-style): PUT, GET and DELETE /s3.amazonaws.com/BUCKET/KEY store, answer and remove objects
 * kept in memory; PUT answers the object's MD5 as its ETag, which the SDK checks. A run can ask
 * what it holds (objects, keyed "BUCKET/KEY") and have it refuse the next uploads (refusePuts:
 * 403 AccessDenied, as S3 answers a PUT the identity may not make).
 */
public class S3Stub {
	public static final String PATH = "/s3.amazonaws.com/";
	public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	public static final java.util.concurrent.atomic.AtomicInteger refusePuts = new java.util.concurrent.atomic.AtomicInteger();
	/** Uploads whose key contains this text are refused the same way (null: none). */
	public static volatile String refuseKeys;

	public static void register(StubServer http) {
		http.context(PATH, ex -> {
			String name = ex.getRequestURI().getPath().substring(PATH.length());
			String method = ex.getRequestMethod();
			byte[] data = objects.get(name);
			if (method.equals("PUT") && (refusePuts.getAndUpdate(n -> Math.max(0, n - 1)) > 0 || refuseKeys != null && name.contains(refuseKeys))) {
				StubServer.body(ex);
				StubServer.send(ex, 403, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>");
			} else if (method.equals("PUT")) {
				data = StubServer.body(ex);
				objects.put(name, data);
				String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
				ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
				StubServer.send(ex, 200, "application/xml", new byte[0]);
			} else if (method.equals("DELETE")) {
				objects.remove(name);
				StubServer.send(ex, 204, "application/xml", new byte[0]);
			} else if (method.equals("GET") && data != null) {
				StubServer.send(ex, 200, "application/octet-stream", data);
			} else {
				StubServer.send(ex, method.equals("GET") ? 404 : 405, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>"
						+ (method.equals("GET") ? "NoSuchKey" : "MethodNotAllowed") + "</Code><Message>" + name + "</Message></Error>");
			}
		});
	}
}
