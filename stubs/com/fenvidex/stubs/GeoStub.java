package com.fenvidex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's geocoding (maps.googleapis.com/maps/api/geocode/json?address=LAT,LNG: the
 * formatted address of the nearest place within 50 km, else ZERO_RESULTS) and for ipinfo.io
 * (/IP/json, or /json for the address the request comes from: the city, region and country code
 * of the place whose networks hold IP, else a bogon answer), both computed from the table
 * stubs/geo/places.txt.
 */
public class GeoStub {
	/** The table's rows: lat;lng;city;region;country;address;networks. */
	public static final List<String[]> PLACES = new ArrayList<>();

	public static void register(StubServer http) throws Exception {
		for (String l : Files.readAllLines(new File("stubs/geo/places.txt").toPath(), StandardCharsets.UTF_8))
			if (!l.startsWith("#") && !l.trim().isEmpty()) PLACES.add(l.split(";", -1));
		http.context("/maps.googleapis.com/maps/api/geocode/json", ex -> {
			String[] ll = StubServer.params(ex.getRequestURI().getRawQuery()).getOrDefault("address", "").split(",");
			JSONArray res = new JSONArray();
			String[] best = null;
			double bestKm = 50;
			for (String[] p : PLACES) {
				double km = km(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), Double.parseDouble(p[0]), Double.parseDouble(p[1]));
				if (km < bestKm) { bestKm = km; best = p; }
			}
			if (best != null) res.put(new JSONObject().put("formatted_address", best[5]));
			StubServer.send(ex, 200, "application/json", new JSONObject().put("results", res)
					.put("status", best == null ? "ZERO_RESULTS" : "OK").toString());
		});
		http.context("/ipinfo.io/", ex -> {
			String ip = ex.getRequestURI().getPath().split("/")[2];
			if (ip.equals("json"))
				ip = ex.getRemoteAddress().getAddress().getHostAddress();
			JSONObject jo = new JSONObject().put("ip", ip);
			for (String[] p : PLACES)
				for (String net : p[6].split(" "))
					if (!net.isEmpty() && in(ip, net))
						jo.put("city", p[2]).put("region", p[3]).put("country", p[4]).put("loc", p[0] + "," + p[1]);
			if (!jo.has("city")) jo.put("bogon", true);
			StubServer.send(ex, 200, "application/json", jo.toString());
		});
	}

	/** Adds a network (CIDR) to the place of the given city, as when the phone's network moves there. */
	public static void network(String cidr, String city) {
		for (String[] p : PLACES)
			if (p[2].equals(city)) p[6] += " " + cidr;
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371;
	}

	private static boolean in(String ip, String cidr) {
		String[] c = cidr.split("/");
		int bits = Integer.parseInt(c[1]);
		long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
		return (v4(ip) & mask) == (v4(c[0]) & mask);
	}

	private static long v4(String ip) {
		long v = 0;
		for (String b : ip.split("\\.")) v = v * 256 + Integer.parseInt(b);
		return v;
	}
}
