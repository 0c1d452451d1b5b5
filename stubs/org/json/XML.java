package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;

/**
 * Stand-in for org.json.XML of the org.json:json jar, with only the member the app calls:
 * toJSONObject(String) (CardData reads Infusionsoft's XML-RPC answers with it). The served jar
 * can't run on Android: the platform's own org.json classes win over the jar's (on a device and
 * under Robolectric), and the jar's XML then calls JSONTokener(Reader), which Android's JSONTokener
 * lacks (NoSuchMethodError). Built on Android's JSONObject/JSONArray and XmlPullParser, converting
 * as the jar does: each element becomes a key, repeated elements a JSONArray, attributes keys,
 * the trimmed text the value (or "content" beside attributes or children), an empty element "";
 * numbers, booleans and null are typed.
 */
public class XML {
	public static JSONObject toJSONObject(String string) throws JSONException {
		JSONObject root = new JSONObject();
		ArrayDeque<JSONObject> open = new ArrayDeque<>();
		open.push(root);
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			p.setInput(new StringReader(string));
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					JSONObject o = new JSONObject();
					for (int i = 0; i < p.getAttributeCount(); i++)
						o.accumulate(p.getAttributeName(i), value(p.getAttributeValue(i)));
					open.push(o);
				} else if (e == XmlPullParser.TEXT && !p.getText().trim().isEmpty())
					open.peek().accumulate("content", value(p.getText().trim()));
				else if (e == XmlPullParser.END_TAG) {
					JSONObject o = open.pop();
					open.peek().accumulate(p.getName(), o.length() == 0 ? "" : o.length() == 1 && o.has("content") ? o.get("content") : o);
				}
			}
		} catch (Exception e) {
			throw new JSONException("XML: " + e.getMessage());
		}
		return root;
	}

	/** The text typed: true/false, null, an integer (Integer or Long) or a decimal number (Double), else the text. */
	private static Object value(String s) {
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
			return Boolean.valueOf(s);
		if (s.equalsIgnoreCase("null"))
			return JSONObject.NULL;
		try {
			if (s.matches("-?(0|[1-9]\\d*)")) {
				long l = Long.parseLong(s);
				return l == (int) l ? (Object) (int) l : (Object) l;
			}
			if (s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?"))
				return Double.valueOf(s);
		} catch (NumberFormatException e) {
			// too long for a long: kept as text
		}
		return s;
	}
}
