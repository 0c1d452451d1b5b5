/*
 * Serves a Highrise-style API from one demo account in CrmStub.accounts. The handler checks Basic
 * auth first: me.xml wants login:password and answers a token derived from them, and other paths
 * want that token as the user name. A POST to people.xml turns the posted person XML into a JSON
 * record in CrmStub.records("highrise").
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a Highrise account (its URL is typed into the CRM form: Stubs.http.base() +
 * "/highrise"): me.xml answers the user's API token to Basic login:password (CrmStub.accounts
 * "highrise"); people.xml takes a person posted as XML with Basic token:any. A person is kept in
 * CrmStub.records("highrise") with module "people", its simple elements (first-name, last-name,
 * title, company-name, background) and the first e-mail address and phone number.
 */
public class HighriseStub {
	private static final AtomicInteger ids = new AtomicInteger(1900);

	static {
		CrmStub.accounts.put("highrise", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/highrise/", HighriseStub::handle);
	}

	private static String token(String[] acc) {
		return Integer.toHexString((acc[0] + ":" + acc[1]).hashCode()) + "a1b2c3";
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/highrise/", "");
		String[] acc = CrmStub.accounts.get("highrise");
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Basic ", "");
		String user = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
		boolean me = path.equals("me.xml");
		if (me ? !user.equals(acc[0] + ":" + acc[1]) : !user.startsWith(token(acc) + ":")) {
			StubServer.send(ex, 401, "text/plain", "HTTP Basic: Access denied.\n");
			return;
		}
		if (me) {
			StubServer.send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user><id type=\"integer\">1</id>"
					+ "<email-address>" + acc[0] + "</email-address><token>" + token(acc) + "</token></user>");
		} else if (path.equals("people.xml") && "POST".equals(ex.getRequestMethod())) {
			Element person = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(StubServer.body(ex))).getDocumentElement();
			JSONObject r = new JSONObject();
			NodeList children = person.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE && !children.item(i).getNodeName().equals("contact-data"))
					r.put(children.item(i).getNodeName(), children.item(i).getTextContent());
			for (String[] f : new String[][]{{"address", "email"}, {"number", "phone"}}) {
				NodeList l = person.getElementsByTagName(f[0]);
				// Only the first address and the first number whose parent is email-address or
				// phone-number are kept, and any further ones are dropped, whereas Highrise keeps
				// every e-mail address and phone number of a person.
				for (int i = 0; i < l.getLength() && !r.has(f[1]); i++)
					if (l.item(i).getParentNode().getNodeName().matches("email-address|phone-number"))
						r.put(f[1], l.item(i).getTextContent());
			}
			if (r.optString("last-name").isEmpty() && r.optString("first-name").isEmpty()) {
				StubServer.send(ex, 422, "application/xml", "<errors><error>First name can't be blank</error></errors>");
				return;
			}
			r.put("module", "people").put("id", ids.incrementAndGet());
			CrmStub.records("highrise").add(r);
			StubServer.send(ex, 201, "application/xml", "<person><id type=\"integer\">" + r.getInt("id") + "</id></person>");
		} else
			StubServer.send(ex, 404, "text/plain", "Not Found");
	}
}
