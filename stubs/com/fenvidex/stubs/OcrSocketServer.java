package com.fenvidex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own OCR socket servers (the "host:port" entries of the remote settings'
 * ocr_server.hosts, stored as prefs loc_ip0..4), on 127.0.0.1. Wire format as in SocketClientTask:
 * header lines "key=value" up to an empty line, then param-length bytes of "key=value" lines and
 * image-length image bytes; the reply is the result code line (-1 done, other: refused) and text.
 * Codes: 012 recognise the image (CardRecognizer), 122 balance, anu new user, tec server test,
 * pup offer claim (param email=, promo=, type=, cnt= credits). Accounts and used offers are its state.
 */
public class OcrSocketServer {
	public static final int FREE_CREDITS = 5;

	public static class Account {
		public String email, name;
		public int balance = FREE_CREDITS;
	}

	/** What the server holds, by e-mail (lower case); used offers as "email|type|promo". */
	public final Map<String, Account> accounts = new ConcurrentHashMap<>();
	public final Set<String> usedOffers = ConcurrentHashMap.newKeySet();
	private final ServerSocket server;

	public OcrSocketServer(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread h = new Thread(() -> handle(s));
					h.setDaemon(true);
					h.start();
				} catch (Exception e) {
					// closed
				}
			}
		}, "ocr-socket-server");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** "127.0.0.1:PORT", as an entry of ocr_server.hosts. */
	public String hostPort() {
		return "127.0.0.1:" + port();
	}

	public void stop() throws Exception {
		server.close();
	}

	private void handle(Socket s) {
		try (Socket sock = s) {
			InputStream in = sock.getInputStream();
			Map<String, String> head = new LinkedHashMap<>();
			for (String line; !(line = readLine(in)).isEmpty(); ) {
				int eq = line.indexOf('=');
				if (eq > 0) head.put(line.substring(0, eq), line.substring(eq + 1));
			}
			Map<String, String> param = keyValues(new String(in.readNBytes(num(head.get("param-length"))), StandardCharsets.UTF_8));
			byte[] image = in.readNBytes(num(head.get("image-length")));
			String reply;
			try {
				reply = answer(head.getOrDefault("code", ""), param, image);
			} catch (Exception e) {
				reply = "0\n" + e.getMessage(); // the recogniser failed here: try another server
			}
			OutputStream out = sock.getOutputStream();
			out.write(reply.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	private String answer(String code, Map<String, String> p, byte[] image) throws Exception {
		String email = p.getOrDefault("email", "").toLowerCase();
		switch (code) {
			case "012":
				if (image.length == 0) return "1\nNo image received";
				return "-1\n" + CardRecognizer.text(image);
			case "tec": {
				Process pr = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start();
				String v = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")[0];
				return pr.waitFor() == 0 ? "-1\n" + v : "1\nRecogniser not available";
			}
			case "anu": {
				if (email.isEmpty()) return "1\nNo email";
				Account a = accounts.computeIfAbsent(email, k -> new Account());
				a.email = email;
				a.name = p.getOrDefault("name", a.name);
				return "-1\nemail=" + a.email + "\nname=" + a.name + "\nbalance=" + a.balance + "\nbilling=1\n";
			}
			case "122": {
				if (email.isEmpty()) return "1\nNo email";
				Account a = accounts.get(email);
				if (a == null) { // first seen: registered now, the balance is known from the next request
					a = accounts.computeIfAbsent(email, k -> new Account());
					a.email = email;
					return "1\n013"; // unknown balance: the app asks again
				}
				return a.balance > 0 ? "-1\nbalance=" + a.balance : "1\nNo credits left for " + email;
			}
			case "pup": {
				if (email.isEmpty()) return "1\nNo email";
				if (!usedOffers.add(email + "|" + p.getOrDefault("type", "") + "|" + p.getOrDefault("promo", "")))
					return "1\n" + duplicatePayText();
				Account a = accounts.computeIfAbsent(email, k -> new Account());
				a.email = email;
				a.balance += num(p.get("cnt"));
				return "-1\nbalance=" + a.balance;
			}
			default:
				return "1\nUnknown request " + code;
		}
	}

	/** The app's R.string.error_dublikate_pay, which the app compares with the refusal text. */
	static String duplicatePayText() {
		try {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("name=\"error_dublikate_pay\"[^>]*>([^<]*)<").matcher(xml);
			if (m.find()) return m.group(1).replace("\\'", "'").replace("&amp;", "&");
		} catch (Exception e) {
			// not run from the project folder
		}
		return "This offer has already been used";
	}

	private static Map<String, String> keyValues(String text) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return m;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c == -1) throw new Exception("end of request");
			b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8).trim();
	}
}
