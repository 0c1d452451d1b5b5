package com.fenvidex.meCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the MECARD: format, e.g. "MECARD:N:Doe,John;TEL:+15551234;EMAIL:j@doe.com;;". Fields end
 * with ';', a field's name ends at its first ':', and '\' escapes the next character. N is
 * "surname,name" (without a comma all of it is the name); ADR's comma-separated parts are joined
 * with ", ". Every TEL is kept; of the other fields the first one counts.
 */
public class MeCardParser {

    /**
     * null when the text does not start with "MECARD:".
     */
    public static MeCard parse(String text) {
        if (text == null)
            return null;
        text = text.trim();
        if (!text.regionMatches(true, 0, "MECARD:", 0, 7))
            return null;
        MeCard card = new MeCard();
        for (String field : split(text.substring(7), ';')) {
            int colon = field.indexOf(':');
            if (colon <= 0)
                continue;
            String raw = field.substring(colon + 1);
            String value = unescape(raw).trim();
            switch (field.substring(0, colon).trim().toUpperCase(Locale.US)) {
                case "N":
                    List<String> parts = split(raw, ',');
                    if (parts.size() > 1) {
                        card.surname = unescape(parts.get(0)).trim();
                        card.name = unescape(parts.get(1)).trim();
                    } else
                        card.name = value;
                    break;
                case "TEL":
                    if (!value.isEmpty())
                        card.telephones.add(value);
                    break;
                case "ADR":
                    if (card.address.isEmpty()) {
                        StringBuilder adr = new StringBuilder();
                        for (String part : split(raw, ',')) {
                            part = unescape(part).trim();
                            if (!part.isEmpty())
                                adr.append(adr.length() > 0 ? ", " : "").append(part);
                        }
                        card.address = adr.toString();
                    }
                    break;
                case "EMAIL":
                    if (card.email.isEmpty())
                        card.email = value;
                    break;
                case "ORG":
                    if (card.org.isEmpty())
                        card.org = value;
                    break;
                case "URL":
                    if (card.url.isEmpty())
                        card.url = value;
                    break;
                case "NOTE":
                    if (card.note.isEmpty())
                        card.note = value;
                    break;
            }
        }
        return card;
    }

    /**
     * Splits at every unescaped sep; the parts keep their escapes.
     */
    private static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                part.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                parts.add(part.toString());
                part.setLength(0);
            } else
                part.append(c);
        }
        parts.add(part.toString());
        return parts;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }
}
