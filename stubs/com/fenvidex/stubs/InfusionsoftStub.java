package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for Infusionsoft (fixed hosts): accounts.infusionsoft.com/app/oauth/authorize signs the
 * user in at once (no login page) and redirects to the redirect_uri with a code;
 * api.infusionsoft.com/token trades the code (client id and secret in the form) or a refresh token
 * (client id and secret as Basic) for a new access and refresh token, all of the account
 * CrmStub.accounts "infusion" as it is now (a changed account refuses them: 400 "Invalid refresh
 * token"); api.infusionsoft.com/crm/xmlrpc/v1?access_token= (else 401) answers XML-RPC calls:
 * DataService.getAppSetting (with an "app" session cookie), DataService.add (table, struct: the new
 * id as i4), DataService.query (table, limit, page, struct of field values, the fields returned:
 * array of structs), others a fault. Records are CrmStub.records("infusion"), module = the table.
 */
public class InfusionsoftStub {
	private static final AtomicInteger ids = new AtomicInteger(300);
	/** code, access or refresh token -> kind and the account it was issued for. */
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** The table's settings, as getAppSetting answers them. */
	private static final Map<String, String> settings = Map.of("Contact optionphonetypes", "Work,Home,Mobile,Other");

	static {
		CrmStub.accounts.put("infusion", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/accounts.infusionsoft.com/app/oauth/authorize", ex -> {
			Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + issue("code"));
			StubServer.send(ex, 302, "text/plain", "");
		});
		http.context("/api.infusionsoft.com/token", InfusionsoftStub::token);
		http.context("/api.infusionsoft.com/crm/xmlrpc/v1", InfusionsoftStub::xmlrpc);
	}

	/** Access tokens run out: the next call needs a refresh. */
	public static void expireAccessTokens() {
		tokens.values().removeIf(v -> v.startsWith("access "));
	}

	private static String account() {
		return String.join(" ", CrmStub.accounts.get("infusion"));
	}

	private static String issue(String kind) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, kind + " " + account());
		return t;
	}

	private static boolean valid(String kind, String t) {
		return t != null && (kind + " " + account()).equals(tokens.get(t));
	}

	private static void token(HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.form(ex);
		String basic = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Basic ", "");
		String grant = String.valueOf(p.get("grant_type")), client = grant.equals("refresh_token")
				? new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8) : p.get("client_id") + ":" + p.get("client_secret");
		String used = grant.equals("refresh_token") ? p.get("refresh_token") : p.get("code");
		if (!client.matches("[^:]+:.+") || !valid(grant.equals("refresh_token") ? "refresh" : "code", used)) {
			StubServer.send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
					.put("error_description", grant.equals("refresh_token") ? "Invalid refresh token" : "Invalid authorization code").toString());
			return;
		}
		tokens.remove(used);
		StubServer.send(ex, 200, "application/json", new JSONObject().put("access_token", issue("access")).put("refresh_token", issue("refresh"))
				.put("token_type", "bearer").put("expires_in", 86400).toString());
	}

	/** A <value> of XML-RPC: text, a number, a struct (JSONObject) or an array (List). */
	private static Object value(Element v) throws Exception {
		Element t = first(v);
		if (t == null)
			return v.getTextContent();
		switch (t.getTagName()) {
			case "struct":
				JSONObject o = new JSONObject();
				for (Element m = first(t); m != null; m = next(m))
					o.put(first(m).getTextContent(), value(next(first(m))));
				return o;
			case "array":
				List<Object> a = new ArrayList<>();
				for (Element e = first(first(t)); e != null; e = next(e))
					a.add(value(e));
				return a;
			case "int":
			case "i4":
				return Integer.parseInt(t.getTextContent().trim());
			default:
				return t.getTextContent();
		}
	}

	private static Element first(Node n) {
		return element(n.getFirstChild());
	}

	private static Element next(Node n) {
		return element(n.getNextSibling());
	}

	/** n or the first element after it, null if none. */
	private static Element element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String xml(Object v) throws Exception {
		if (v instanceof Integer)
			return "<value><i4>" + v + "</i4></value>";
		if (v instanceof JSONObject) {
			StringBuilder s = new StringBuilder("<value><struct>");
			for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
				String name = k.next();
				s.append("<member><name>").append(name).append("</name>").append(xml(((JSONObject) v).opt(name))).append("</member>");
			}
			return s.append("</struct></value>").toString();
		}
		if (v instanceof List) {
			StringBuilder s = new StringBuilder("<value><array><data>");
			for (Object e : (List<?>) v)
				s.append(xml(e));
			return s.append("</data></array></value>").toString();
		}
		return "<value><string>" + String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;") + "</string></value>";
	}

	private static void answer(HttpExchange ex, String inside) throws Exception {
		StubServer.send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" + inside + "</methodResponse>");
	}

	private static void xmlrpc(HttpExchange ex) throws Exception {
		if (!valid("access", StubServer.params(ex.getRequestURI().getRawQuery()).get("access_token"))) {
			StubServer.send(ex, 401, "application/json", "{\"message\":\"Unauthorized\"}");
			return;
		}
		Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(StubServer.body(ex))).getDocumentElement();
		String method = first(call).getTextContent().trim();
		List<Object> p = new ArrayList<>();
		for (Element param = first(next(first(call))); param != null; param = next(param))
			p.add(value(first(param)));
		Object result = null;
		if (method.equals("DataService.getAppSetting") && p.size() == 3) {
			result = settings.getOrDefault(p.get(1) + " " + p.get(2), "");
			ex.getResponseHeaders().add("Set-Cookie", "app-session=" + UUID.randomUUID() + "; path=/");
		} else if (method.equals("DataService.add") && p.size() == 3 && p.get(2) instanceof JSONObject) {
			JSONObject r = new JSONObject(p.get(2).toString()).put("module", p.get(1)).put("Id", ids.incrementAndGet());
			CrmStub.records("infusion").add(r);
			result = r.getInt("Id");
		} else if (method.equals("DataService.query") && p.size() == 6 && p.get(4) instanceof JSONObject && p.get(5) instanceof List) {
			JSONObject where = (JSONObject) p.get(4);
			List<Object> found = new ArrayList<>();
			for (JSONObject r : CrmStub.records("infusion")) {
				boolean all = r.optString("module").equals(p.get(1));
				for (Iterator<String> k = where.keys(); k.hasNext(); ) {
					String f = k.next();
					all &= r.optString(f).equals(where.optString(f));
				}
				if (all && found.size() < (Integer) p.get(2)) {
					JSONObject o = new JSONObject();
					for (Object f : (List<?>) p.get(5))
						o.put((String) f, r.opt((String) f));
					found.add(o);
				}
			}
			result = found;
		}
		if (result == null)
			answer(ex, "<fault>" + xml(new JSONObject().put("faultCode", 2).put("faultString", "No method matching arguments: " + method)) + "</fault>");
		else
			answer(ex, "<params><param>" + xml(result) + "</param></params>");
	}
}
