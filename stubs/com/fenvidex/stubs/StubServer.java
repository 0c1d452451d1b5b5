package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the servers the app reaches over HTTP (this machine has no internet): one JDK HTTP
 * server on 127.0.0.1. A server whose host the app fixes is reached as /HOST/... through the
 * "bcr.hosts" setting (see Hosts); each replacement registers its paths with context().
 */
public class StubServer {
	private final HttpServer server;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	public void context(String path, Handler handler) {
		server.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				send(ex, 500, "text/plain", String.valueOf(e));
			} finally {
				ex.close();
			}
		});
	}

	public void stop() {
		server.stop(0);
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Query parameters, or form fields when the query is null and a body is given. */
	public static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) return m;
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The form fields of the body; as servers do, none unless the body is sent as a form. */
	public static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		return params(type.startsWith("application/x-www-form-urlencoded") ? new String(body(ex), StandardCharsets.UTF_8) : null);
	}

	public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A JSON answer (null: no body). */
	public static void json(HttpExchange ex, int code, Object answer) throws IOException {
		send(ex, code, "application/json; charset=utf-8", answer == null ? "" : answer.toString());
	}

	public static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** The parts of a multipart/form-data body: name -> text; a file part: name -> its bytes in base64, name + ".filename" -> its file name. */
	public static Map<String, String> multipart(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String all = new String(body(ex), StandardCharsets.ISO_8859_1);
		Map<String, String> m = new LinkedHashMap<>();
		for (String part : all.split(java.util.regex.Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
			int h = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(h < 0 ? "" : part.substring(0, h));
			if (!n.find())
				continue;
			byte[] v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
			m.put(n.group(1), n.group(3) == null ? new String(v, StandardCharsets.UTF_8) : java.util.Base64.getEncoder().encodeToString(v));
			if (n.group(3) != null)
				m.put(n.group(1) + ".filename", n.group(3));
		}
		return m;
	}
}
