/*
 * Stores a scanned business card as an Infusionsoft contact through the XML-RPC DataService API.
 * Card values read with getField are flattened into newline-separated "key=value" lines.
 * createRequestInInfusionsoftCrm turns those lines into a methodCall document, and
 * infusionsoftXmlRequest posts it. Credentials are kept in CrmData: the security-key slot holds
 * the access token, the password slot holds the refresh token, and the URL slot holds the session
 * cookie. A 401 triggers a token refresh and a resend; a missing cookie triggers a getAppSetting
 * call that captures it first. A background task also loads a full address into shared fields.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData {
    /**
     * In the shown code these names serve only as labels for social-network values inside the
     * Infusionsoft loop, matched by index. The first 20 entries are the same as the Infusionsoft
     * list, and only the last one differs.
     */
    private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName",

            "Work", "Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email",

            "StreetAddress", "City", "Region", "ZipCode", "Country",

            "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls",};
    /**
     * Order matters because sendToInfusionsoftCrm walks this list together with
     * crmFieldsForInfusionsoftCrm by the same index. JobDepartment must come before JobPosition,
     * and the social entries must come before Description, so their values are gathered before
     * they are merged.
     */
    private static final String[] bcrFieldsForInfusionsoftCrm = {"MiddleName", "FirstName", "LastName",

            "Work", "Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email",

            "StreetAddress", "City", "Region", "ZipCode", "Country",

            "skype", "twitter", "facebook", "linkedin", "Description",};

    /**
     * Holds the last address returned by GetAddressTask. It is replaced only by a non-empty
     * result.
     */
    private String locationFullAddress = "";
    /**
     * True while GetAddressTask is running. It is set in onPreExecute and cleared in
     * onPostExecute, both on the UI thread.
     */
    private boolean isSeekLocationFullAddress = false;

    // ---------------------------------------- Infusionsoft CRM API -----------------------------------------------------

    private String[] infusionsoftXmlRequest(Context context, String accessToken, int type, String cookie, String crField, String xmlDate) {
        // Returns {status code, body}, or null when no access token is stored, when a token
        // refresh fails, or when the call throws. The type value is passed unchanged to
        // RestClient.execute.
        if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return null;
        }
        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";

        // An empty URL slot means no session cookie is stored. getCookieInInfusionsoftCrm fetches
        // and saves one, and it may send this same request itself; that result is discarded and
        // this call still carries on.
        if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.e("CardData", "infusionsoftRequest Not cookie !!!");
            getCookieInInfusionsoftCrm(context, accessToken, type, cookie, crField, xmlDate);
        }
        // This branch runs only if the first fetch still left the slot empty. It tries again only
        // when the caller passed no cookie.
        if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.d("CardData", "infusionsoftRequest url + cookie");
            if (TextUtils.isEmpty(cookie)){
                getCookieInInfusionsoftCrm(context, accessToken, type, cookie, crField, xmlDate);
            }
        }

        Log.d("CardData", "infusionsoftRequest url: " + url);
        RestClient client = new RestClient(url);
        client.addParam("access_token", accessToken);
        client.addHeader("Content-Type", "text/xml");
        // The stored cookie is sent only when one exists, so a first call can go out without it.
        if (!TextUtils.isEmpty(CrmData.getCrmUrl(context))){
            client.addHeader("Cookie", CrmData.getCrmUrl(context));
        }

        // the request XML carries the access token, so only its presence is logged
        Log.d("CardData", "infusionsoftRequest xmlDate set: " + !TextUtils.isEmpty(xmlDate));
        client.setXML(xmlDate);
        try {
            client.execute(type);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "infusionsoftRequest code: " + code + "; resp: " + response);

            // On 401 the token is refreshed and the same request is resent with the new access
            // token. The nested call can refresh again if it also gets a 401, so this ends only
            // when a refresh fails or another code comes back.
            if (code == 401) {
                String[] refreshResponse = refreshInfusionsoftToken(context);
                if (refreshResponse != null && "200".equalsIgnoreCase(refreshResponse[0])) {
                    return infusionsoftXmlRequest(context, refreshResponse[1], type, cookie, crField, xmlDate);
                } else {
                    return null;
                }
            } else {
                // Every other status, errors included, is returned as is. Callers decide success
                // by checking for "200" and by looking for "fault" in the body.
                return new String[]{"" + code, response};
            }

        } catch (Exception e) {
            Log.e("CardData", "infusionsoftRequest E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Exchanges the stored refresh token for a new token pair at the token endpoint, using Basic
     * client credentials. Returns {"200", new access token}, or null on any other outcome or on an
     * exception.
     */
    private String[] refreshInfusionsoftToken(Context context) throws Exception {
        String url = "https://api.infusionsoft.com/token";
        Log.d("CardData", "refreshInfusionsoftToken url: " + url);

        // The form body is written as newline-separated key=value pairs and split back into
        // parameters below. Here the two lines become the grant_type and refresh_token parameters.
        String date = "grant_type=refresh_token\nrefresh_token=" + CrmData.getCrmPassword(context);

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Authorization", "Basic " + android.util.Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));

        if (!TextUtils.isEmpty(date)) {
            String[] spl = date.split("\n");
            if (spl.length > 1) {
                for (String s : spl) {
                    // Each line is split at "=": the part before it becomes the parameter name and
                    // the part after it becomes the value.
                    String[] s1 = s.split("=");
                    client.addParam(s1[0], s1[1]);
                }
            } else {
                String[] s1 = date.split("=");
                client.addParam(s1[0], s1[1]);
            }
        }

        try {
            client.execute(2);
            String response = client.getResponse();
            int code = client.getResponseCode();
            // the response holds the new tokens, so only the code is logged
            Log.d("CardData", "refreshInfusionsoftToken code: " + code);

            // The body is parsed before the code is checked, so a body that is not JSON throws
            // here and the method returns null.
            JSONObject json = new JSONObject(response);
            if (code == 200) {
                // The new refresh token goes into the password slot and the new access token into
                // the security-key slot. The URL slot keeps the stored cookie.
                CrmData.saveCrmAccountInfo(context, CrmData.getCrmUrl(context), "", json.getString("refresh_token"), "", json.getString("access_token"), true);
                return new String[]{"" + code, json.getString("access_token")};
            } else if (400 == code) {
                // A 400 that mentions the refresh token clears both tokens and logs an auth
                // failure. Later calls then stop at the empty-key check in infusionsoftXmlRequest.
                if (response.contains("refresh token")) {
                    CrmData.saveCrmSecurityKey(context, null, true);
                    CrmData.saveCrmPsw(context, null, true);
                    ErrorLog.set(0, "", context.getString(R.string.smartErrDescAuthFailure), false, ErrorLog.TypeTask.LOGIN);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "refreshInfusionsoftToken E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Posts DataService.getAppSetting to obtain a session cookie. On a 200 with a body, it takes
     * the "app" cookie, saves it in the URL slot (keeping both tokens), and resends the caller's
     * request with it. Always returns null; the result is seen only through CrmData.
     */
    private String getCookieInInfusionsoftCrm(Context context, String accessToken, int type, String cookie, String crField, String xmlDate) {
        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
        String xml = "";
        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element methodCall = doc.createElement("methodCall");
            doc.appendChild(methodCall);

            addItemToXmlForInfusionCrm(doc, methodCall, "methodName", "DataService.getAppSetting");

            Element params = doc.createElement("params");
            methodCall.appendChild(params);
            // XML-RPC parameters are positional: the access token comes first, then the table name
            // and the setting name.
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", accessToken);
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", "Contact");
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", "optionphonetypes");

            //  вывод
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
            Log.d("CardData", "getCookieInInfusionsoftCrm XML built");
        } catch (ParserConfigurationException pce) {
            Log.e("CardData", "getCookieInInfusionsoftCrm E1: " + pce.getMessage());
        } catch (TransformerException tfe) {
            Log.e("CardData", "getCookieInInfusionsoftCrm E2: " + tfe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "getCookieInInfusionsoftCrm E3: " + e.getMessage());
        }

        Log.d("CardData", "getCookieInInfusionsoftCrm url: " + url);
        RestClient client = new RestClient(url);
        client.addParam("access_token", accessToken);
        client.addHeader("Content-Type", "text/xml");

        // If building the XML threw, xml is still empty and that empty body is posted anyway.
        client.setXML(xml);
        try {
            client.execute(4);
            String response = client.getResponse();
            int code = client.getResponseCode();
            if (code == 200) {
                if (!TextUtils.isEmpty(response)) {
                    String cook = client.getCookies("app");
                    if (!TextUtils.isEmpty(cook)){
                        CrmData.saveCrmAccountInfo(context, cook, "", CrmData.getCrmPassword(context), "", CrmData.getCrmSecurityKey(context), true);
                        infusionsoftXmlRequest(context, accessToken, type, cook, crField, xmlDate);
                    }
                }
            }
            Log.d("CardData", "getCookieInInfusionsoftCrm app set: " + !TextUtils.isEmpty(client.getCookies("app")) + "; code: " + code + "; resp: " + response);
            // The response is converted to JSON here only so it can be logged.
            if(response != null) {
                try {
                    JSONObject xmlJSONObj = XML.toJSONObject(response);
                    Log.d("CardData", "getCookieInInfusionsoftCrm xmlJSONObj: " + xmlJSONObj);
                } catch (Exception e) {
                    Log.e("CardData", "getCookieInInfusionsoft E1: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getCookieInInfusionsoft E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Appends an element named name under params. A null or empty value leaves that element with
     * no text child, so an empty tag is still written.
     */
    public static void addItemToXmlForInfusionCrm(Document doc, Element params, String name, String value) throws Exception {
        Element param = doc.createElement(name);
        if (!TextUtils.isEmpty(value)) {
            param.appendChild(doc.createTextNode(value));
        }
        params.appendChild(param);
    }

    // Send To CRM
    private boolean sendToInfusionsoftCrmDirectly(Context context) {
        // Turns any exception from the send into false, so callers only see a boolean.
        try {
            return sendToInfusionsoftCrm(context);
        } catch (Exception e) {
            Log.e("CardData", "sendToInfusionsoftCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToInfusionsoftCrm(Context context) throws Exception{
        // Both arrays are read by the same index i, so a length mismatch stops the send before any
        // request is made.
        if (bcrFieldsForInfusionsoftCrm.length != crmFieldsForInfusionsoftCrm.length) {
            Log.e("CardData", "sendToInfusionsoftCrm bcr.length != crm.length");
            return false;
        }
        String department = "";
        String crmTagsDate = "";
        String fields = "";

        for (int i = 0; i < bcrFieldsForInfusionsoftCrm.length; i++) {
            // Only the first value of each field (index 0) is sent.
            String value = getField(bcrFieldsForInfusionsoftCrm[i], 0);
            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("Company")) {
                if (!TextUtils.isEmpty(value)) {
                    // The company name is replaced by the company id found or created in the CRM.
                    // A failed lookup gives "", and the empty-value checks below then drop the
                    // field.
                    value = searchOrAddCompanyInInfusionsoftCrm(context,value);
                }
            }

            // social fields are collected and appended to the description
            if (crmFieldsForInfusionsoftCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(value)) {
                // Social values are not sent as fields of their own. Each is gathered as "skype:
                // name; \r" for merging into the description.
                crmTagsDate += bcrFieldsForInsightlyCrm[i] + ": " + value + "; \r";
                continue;
            }

            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("JobDepartment")) {
                // The department is held back and only merged into the position below.
                department = value;
                continue;
            }
            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                // For example, position "Manager" with department "Sales" gives "Manager Sales".
                // An empty position trims down to just "Sales", which is still sent.
                value = String.format("%s %s", value, department).trim();
            }
            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(crmTagsDate)) {
                // For example, "Hello" plus "skype: abc; \r" trims to "Hello skype: abc;", because
                // trim also strips the trailing \r.
                value = String.format("%s %s", value, crmTagsDate).trim();
            }

            // A CRM name in the form "Key Kind" produces two lines: "Key=value" and
            // "KeyType=Kind".
            if (crmFieldsForInfusionsoftCrm[i].contains(" ") && !TextUtils.isEmpty(value)) {
                String[] spl = crmFieldsForInfusionsoftCrm[i].split(" ");
                fields += spl[0] + "=" + value + "\n";
                fields += spl[0] + "Type=" + spl[1] + "\n";
            } else if (!TextUtils.isEmpty(value)) {
                fields += crmFieldsForInfusionsoftCrm[i] + "=" + value;
                // Every line except the one at the last index ends in a newline, so the lines stay
                // separate when createRequestInInfusionsoftCrm splits on "\n".
                if (i < bcrFieldsForInfusionsoftCrm.length - 1) {
                    fields += "\n";
                }
            }
        }

        String request = createRequestInInfusionsoftCrm(context, "DataService.add", "Contact", "", fields);
        String[] resp = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", request);
        if (resp != null) {
            try {
                JSONObject jo = XML.toJSONObject(resp[1]);
                Log.d("CardData", "createContactInInfusionsoft jo: " + jo);

                // Success needs status 200, no "fault" in the body, and an i4 id under
                // methodResponse/params/param/value. A missing id throws, which is caught, and the
                // method returns false.
                if (resp[0].equals("200") && !resp[1].contains("fault")) {
                    JSONObject value = jo.getJSONObject("methodResponse")
                            .getJSONObject("params").getJSONObject("param")
                            .getJSONObject("value");
                    // The id is read only to prove it exists; it is not kept.
                    value.getString("i4");
                    return true;
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToInfusionsoftCrm E: " + e.getMessage());
            }
        }
        return false;
    }

    // Builds a DataService request (a query with a search struct, or a lookup by value) and sends it
    private String[]  searchRequestInInfusionsoftCrm(Context context, String method, String search_field,
                                                     String search_value, String search_field_value,
                                                     int numObjectToReturn, String[] fieldsObjectToReturn) throws Exception {
        // Parameter order is the token, then the table name. For query methods the limit, page 0
        // and a struct {search_value: search_field_value} follow; otherwise the value is sent as a
        // string. The array of fields to return always comes last.
        String xml = "";
        String accessToken = CrmData.getCrmSecurityKey(context);
        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element methodCall = doc.createElement("methodCall");
            doc.appendChild(methodCall);

            addItemToXmlForInfusionCrm(doc, methodCall, "methodName", method);

            Element params = doc.createElement("params");
            methodCall.appendChild(params);
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", accessToken);
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", search_field);

            // The match is a case-sensitive contains, so "DataService.query" takes the query
            // branch.
            if (method.contains("query")) {
                addItemExToXmlForInfusionCrmCredential(doc, params, "int", numObjectToReturn + "");
                addItemExToXmlForInfusionCrmCredential(doc, params, "int", "0");

                addSearchValueItemExToXmlForInfusionCrm(doc, params, search_value, search_field_value);
            } else {
                addItemExToXmlForInfusionCrmCredential(doc, params, "string", search_field_value);
            }

            addSearchRetFieldItemExToXmlForInfusionCrm(doc, params, fieldsObjectToReturn);

            //  преобразование
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
        } catch (Exception | TransformerFactoryConfigurationError e) {
            Log.e("CardData", "searchRequestInInfusionsoft E: " + e.getMessage());
        }
        // If building threw, xml stays empty and is still posted with the stored token.
        return infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xml);
    }

    private void addSearchValueItemExToXmlForInfusionCrm(Document doc, Element params, String name, String value) throws Exception {
        // Builds <param><value><struct> with a single member, which is the search criterion as a
        // name/value pair.
        Element param = doc.createElement("param");
        params.appendChild(param);

        Element valueField = doc.createElement("value");
        param.appendChild(valueField);

        Element struct = doc.createElement("struct");
        valueField.appendChild(struct);

        addItemExToXmlForInfusionCrm(doc, struct, "string", name, value);
    }

    private void addItemExToXmlForInfusionCrm(Document doc, Element params, String type, String name, String value) throws Exception {
        // Writes one struct member:
        // <member><name>name</name><value><type>value</type></value></member>.
        Element member = doc.createElement("member");
        params.appendChild(member);

        addItemToXmlForInfusionCrm(doc, member, "name", name);

        Element valueField = doc.createElement("value");
        member.appendChild(valueField);

        addItemToXmlForInfusionCrm(doc, valueField, type, value);
    }

    public static void addItemExToXmlForInfusionCrmCredential(Document doc, Element params, String type, String value) throws Exception {
        // Writes one positional parameter: <param><value><type>value</type></value></param>.
        Element param = doc.createElement("param");
        params.appendChild(param);

        Element valueField = doc.createElement("value");
        param.appendChild(valueField);

        addItemToXmlForInfusionCrm(doc, valueField, type, value);
    }

    private void addSearchRetFieldItemExToXmlForInfusionCrm(Document doc, Element params, String[] values) throws Exception {
        // Writes <param><value><array><data> with one string value per entry. An empty array gives
        // an empty data element.
        Element param = doc.createElement("param");
        params.appendChild(param);

        Element valueField = doc.createElement("value");
        param.appendChild(valueField);

        Element array = doc.createElement("array");
        valueField.appendChild(array);

        Element data = doc.createElement("data");
        array.appendChild(data);
        for (int i = 0; i < values.length; i++) {
            Element value = doc.createElement("value");
            data.appendChild(value);
            addItemToXmlForInfusionCrm(doc, value, "string", values[i]);
        }
    }

    private String searchOrAddCompanyInInfusionsoftCrm(Context context, String company) throws Exception{
        // ищем компанию и либо возвращаем её Id либо создаём и возвращаем Id созданной
        String[] response_text = searchRequestInInfusionsoftCrm(context, "DataService.query", "Company", "Company", company, 1000, new String[]{"Id"});
        if (response_text != null) {
            try {
                JSONObject jo = XML.toJSONObject(response_text[1]);
                Log.d("CardData", "searchOrAddCompanyInInfusionsoft search jo: " + jo);

                if (response_text[0].equals("200") && !response_text[1].contains("fault")) {
                    JSONObject search_array = jo.getJSONObject("methodResponse")
                            .getJSONObject("params").getJSONObject("param")
                            .getJSONObject("value").getJSONObject("array");

                    // An empty result array has no "data" key. getJSONObject then throws, data
                    // stays null, and the company is created instead.
                    JSONObject data = null;
                    try {
                        data = search_array.getJSONObject("data");
                    } catch (JSONException e) {
                        Log.e("CardData", "searchOrAddCompanyInInfusionsoft Not Find company E: " + e.getMessage());
                    }
                    if (data == null) {
                        return createCompanyInInfusionsoftCrm(context, company);
                    }
                    // A single match gives "value" as an object. Several matches give a JSON
                    // array, which skips this block, so the method returns "" and the company is
                    // left off the contact.
                    if (data.optJSONArray("value") == null) {
                        JSONObject JO_value = data.getJSONObject("value");
                        if (JO_value != null) {
                            // Only Id was requested, so the struct has exactly one member, and its
                            // i4 is the company id.
                            return JO_value.getJSONObject("struct")
                                    .getJSONObject("member").getJSONObject("value").getString("i4");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("CardData", "searchOrAddCompanyInInfusionsoft E: " + e.getMessage());
            }
        }
        return "";
    }

    private String createCompanyInInfusionsoftCrm(Context context, String value)throws Exception {
        // Returns the new company id as a string, or "" when no token is stored or the create
        // fails.
        if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return "";
        }
        Log.d("CardData", "createCompanyInInfusionsoftCrm Company: " + value);

        try {
            // A single "Company=name" line, which createRequestInInfusionsoftCrm handles through
            // its one-line branch.
            String request = createRequestInInfusionsoftCrm(context, "DataService.add", "Company", "", "Company=" + value);
            String[] resp = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", request);
            if (resp != null) {
                try {
                    JSONObject jo = XML.toJSONObject(resp[1]);
                    Log.d("CardData", "createCompanyInInfusionsoft jo: " + jo);

                    if (resp[0].equals("200") && !resp[1].contains("fault")) {
                        JSONObject JO_value = jo.getJSONObject("methodResponse")
                                .getJSONObject("params").getJSONObject("param")
                                .getJSONObject("value");
                        // On success DataService.add returns the new record id as an i4.
                        return JO_value.getString("i4");

                    }
                } catch (Exception e) {
                    Log.e("CardData", "createCompanyInInfusionsoft E0: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "createCompanyInInfusionsoft E:  " + e.getMessage());
        }
        return "";
    }

    private String createRequestInInfusionsoftCrm(Context context, String method, String crField, String  crField_type, String fields) throws Exception {
        // fields is a set of newline-separated key=value lines, and each line becomes a string
        // member of one struct. crField is the table name, and crField_type is an extra string
        // parameter added only when it is non-empty.
        String accessToken = CrmData.getCrmSecurityKey(context);
        String xml = "";
        Log.d("CardData", "createRequestInInfusionsoft crField: " + crField + "; method: " + method);

        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element methodCall = doc.createElement("methodCall");
            doc.appendChild(methodCall);

            addItemToXmlForInfusionCrm(doc, methodCall, "methodName", method);

            Element params = doc.createElement("params");
            methodCall.appendChild(params);

            addItemExToXmlForInfusionCrmCredential(doc, params, "string", accessToken);
            if (!TextUtils.isEmpty(crField)) {
                addItemExToXmlForInfusionCrmCredential(doc, params, "string", crField);
            }
            if (!TextUtils.isEmpty(crField_type)) {
                addItemExToXmlForInfusionCrmCredential(doc, params, "string", crField_type);
            }

            //   Fields
            Element param = doc.createElement("param");
            params.appendChild(param);

            Element value = doc.createElement("value");
            param.appendChild(value);

            Element struct = doc.createElement("struct");
            value.appendChild(struct);

            if (!TextUtils.isEmpty(fields)) {
                String[] spl1 = fields.split("\n");
                // Each line is split at "=", and s2[1] is the value. For example,
                // "FirstName=Ann\nLastName=Lee" produces two members.
                if (spl1.length > 1) {
                    for (String s1 : spl1) {
                        String[] s2 = s1.split("=");
                        addItemExToXmlForInfusionCrm(doc, struct, "string", s2[0], s2[1]);
                    }
                } else {
                    String[] s2 = fields.split("=");
                    addItemExToXmlForInfusionCrm(doc, struct, "string", s2[0], s2[1]);
                }
            }

            //  вывод
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
        } catch (TransformerFactoryConfigurationError pce) {
            Log.e("CardData", "createRequestInInfusionsoft E0: " + pce.getMessage());
        } catch (Exception e) {
            Log.e("CardData", "createRequestInInfusionsoft E:  " + e.getMessage());
        }
        Log.d("CardData", "createRequestInInfusionsoft xmlDate built: " + !TextUtils.isEmpty(xml));
        // Returns "" when building the XML failed.
        return xml;
    }

    /**
     * Fetches an address through Utils.httpAddressLocation on a background thread. A non-empty
     * result is stored in locationFullAddress, and UpdateAddress is then called with the saved
     * context on the UI thread.
     */
    private class GetAddressTask extends AsyncTask<Void, Void, String>{
        String res;
        Context context;
        String  url;
        public GetAddressTask(String url, Context context){
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isSeekLocationFullAddress = true;
        }

        @Override
        protected String doInBackground(Void... voids) {
            res = Utils.httpAddressLocation(url);
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            isSeekLocationFullAddress = false;
            // An empty result leaves the previous address and skips the update.
            if (!TextUtils.isEmpty(res)){
                locationFullAddress = res;
                UpdateAddress(context);
            }
            Log.d("CardData", "GetAddressTask res: " + res);
        }
    }

    /**
     * Holds an id string together with its JSON object.
     */
    private class ParaStringJsonClass{
        String id;
        JSONObject json;

        public ParaStringJsonClass(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        public String getID(){
            return id;
        }

        public JSONObject getJson(){
            return json;
        }
    }
}
