package com.fenvidex.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the business card recognition of the app's OCR servers and of ABBYY's cloud (shared
 * by OcrSocketServer and the ABBYY replacement): Debian's tesseract reads the image, and simple
 * rules sort its lines into the card fields CardData.setData knows (Name with FirstName/LastName,
 * Company, Job, Phone, Mobile, Fax, Email, Web, Address with StreetAddress/ZipCode/City/Region, Text).
 */
public class CardRecognizer {
	static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	static final Pattern WEB = Pattern.compile("(?i)((https?://|www\\.)\\S+|\\b[\\w-]+(\\.[\\w-]+)*\\.(com|net|org|info|biz|io|de|uk|eu|us)(/\\S*)?\\b)");
	static final Pattern PHONE = Pattern.compile("\\+?[\\d(][\\d()\\s./-]{5,}\\d");
	static final Pattern COMPANY = Pattern.compile("(?i).*\\b(ltd|inc|gmbh|corp|corporation|llc|limited|company|plc|ag)\\b.*");
	static final Pattern STREET = Pattern.compile("(?i).*\\d+.*\\b(street|st|road|rd|avenue|ave|blvd|lane|ln|drive|dr|way|square|str|strasse|straße|platz)\\b.*|(?i).*\\b(street|road|avenue|strasse|straße)\\b.*\\d+.*");
	static final Pattern ZIP_CITY = Pattern.compile("^(\\d{4,5})\\s+(\\D+)$|^(\\D+?),?\\s+([A-Z]{2}\\s+)?(\\d{5}(?:-\\d{4})?|[A-Z]{1,2}\\d[A-Z\\d]?\\s\\d[A-Z]{2})$");

	/** The card as the "Field: value" lines CardData.setDataFromText reads. */
	public static String text(byte[] image) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> e : fields(image).entrySet())
			if (e.getKey().equals("Text")) // last, one label; colons in it would start new fields
				sb.append("Text: ").append(String.join("\n", e.getValue()).replace(':', ' ')).append('\n');
			else
				for (String v : e.getValue())
					sb.append(e.getKey()).append(": ").append(v).append('\n');
		return sb.toString();
	}

	public static Map<String, List<String>> fields(byte[] image) throws Exception {
		return fields(ocr(image));
	}

	/** Runs "tesseract FILE stdout -l eng" on the image. */
	static String ocr(byte[] image) throws Exception {
		File f = File.createTempFile("card", ".img");
		try {
			Files.write(f.toPath(), image);
			ProcessBuilder pb = new ProcessBuilder("tesseract", f.getPath(), "stdout", "-l", "eng").redirectError(ProcessBuilder.Redirect.DISCARD);
			pb.environment().put("OMP_THREAD_LIMIT", "1"); // tesseract's OpenMP threads crawl (minutes) on a busy machine
			Process p = pb.start();
			byte[] out = p.getInputStream().readAllBytes();
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
				throw new Exception("tesseract failed");
			return new String(out, StandardCharsets.UTF_8);
		} finally {
			f.delete();
		}
	}

	static Map<String, List<String>> fields(String ocrText) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		List<String> rest = new ArrayList<>(), lines = new ArrayList<>();
		for (String line : ocrText.split("\\r?\\n")) {
			line = line.trim();
			if (line.isEmpty()) continue;
			lines.add(line);
			String low = line.toLowerCase();
			Matcher em = EMAIL.matcher(line), web = WEB.matcher(line), ph = PHONE.matcher(line), zc = ZIP_CITY.matcher(line);
			if (em.find()) {
				add(m, "Email", em.group());
			} else if (ph.find() && ph.group().replaceAll("\\D", "").length() >= 7) {
				add(m, low.contains("fax") ? "Fax" : low.matches("(?s).*\\b(mob|mobile|cell|m)\\b.*") ? "Mobile" : "Phone", ph.group().trim());
			} else if (web.find()) {
				add(m, "Web", web.group());
			} else if (STREET.matcher(line).matches()) {
				add(m, "Address", line);
				add(m, "StreetAddress", line);
			} else if (zc.matches()) {
				add(m, "Address", line);
				add(m, "ZipCode", zc.group(1) != null ? zc.group(1) : zc.group(5));
				add(m, "City", (zc.group(1) != null ? zc.group(2) : zc.group(3)).trim());
				if (zc.group(4) != null) add(m, "Region", zc.group(4).trim());
			} else if (COMPANY.matcher(line).matches() && !m.containsKey("Company")) {
				add(m, "Company", line);
			} else {
				rest.add(line);
			}
		}
		// the first other line is the name, the next the job title, the one after the company
		if (rest.size() > 0) {
			String name = rest.get(0);
			add(m, "Name", name);
			int sp = name.lastIndexOf(' ');
			add(m, "FirstName", sp > 0 ? name.substring(0, sp) : name);
			if (sp > 0) add(m, "LastName", name.substring(sp + 1));
		}
		if (rest.size() > 1) add(m, "Job", rest.get(1));
		if (rest.size() > 2 && !m.containsKey("Company")) add(m, "Company", rest.get(2));
		if (m.containsKey("Address")) m.put("Address", List.of(String.join(", ", m.get("Address"))));
		if (!lines.isEmpty()) m.put("Text", lines);
		return m;
	}

	private static void add(Map<String, List<String>> m, String k, String v) {
		m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
	}
}
