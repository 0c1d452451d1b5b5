/*
 * Pushes one scanned card's fields to two CRM web services: Insightly through JSON calls and
 * Highrise through an XML person document. For Insightly, sendToInsightlyCrm saves either a lead
 * or a contact, depending on Crm.isLeadNeedSave. If the country is rejected it retries once. After
 * a 201 it uploads every file listed in the card's "Attach" field to the new record. For Highrise,
 * paired static arrays map card field names to CRM tags or location labels, and sendToHighriseCrm
 * turns them into XML and posts it after logging in. Failures go to ErrorLog, and the shared
 * NEED_SEND_ERROR flag is cleared when an invalid email stops the Highrise save.
 */
package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData {
    /**
     * Mutable static shared by every instance; the code shown only ever sets it to false, when an
     * invalid email ends the Highrise save, and never sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Index i of this array is the card field read with getField, and index i of the crm array is
     * the Highrise tag it becomes. For example, "JobPosition" at index 2 is written as a title
     * element. Both arrays must have the same length, or sendToHighriseCrm refuses to send.
     */
    private static final String[] bcrFieldsForHighriseCrmMain
            = {"FirstName", "LastName", "JobPosition", "Company", "linkedin", "Description"};
    private static final String[] crmFieldsForHighriseCrmMain
            = {"first-name", "last-name", "title", "company-name", "linkedin_url", "background"};

    /**
     * In the email, phone, web, messenger and twitter groups, the crm value is the location label
     * of the item, not a tag name. A card "Email" value is sent as an email-address whose location
     * is Work.
     */
    private static final String[] bcrFieldsForHighriseEmailsCrm
            = {"Email"};
    private static final String[] crmFieldsForHighriseEmailsCrm
            = {"Work"};

    private static final String[] bcrFieldsForHighrisePhonesCrm
            = {"Work", "Mobile", "Fax", "Home"};
    private static final String[] crmFieldsForHighrisePhonesCrm
            = {"Work", "Mobile", "Fax", "Home"};

    private static final String[] bcrFieldsForHighriseWebCrm
            = {"Web"};
    private static final String[] crmFieldsForHighriseWebCrm
            = {"Work"};

    private static final String[] bcrFieldsForHighriseMessengersCrm
            = {"Skype"};
    private static final String[] crmFieldsForHighriseMessengersCrm
            = {"Work"};

    private static final String[] bcrFieldsForHighriseTwitterCrm
            = {"twitter"};
    private static final String[] crmFieldsForHighriseTwitterCrm
            = {"Personal"};

    /**
     * Each crm name becomes a child tag of the single address element, so "ZipCode" is written as
     * zip.
     */
    private static final String[] bcrFieldsForHighriseAddressesCrm
            = {"StreetAddress", "City", "Region", "ZipCode", "Country"};
    private static final String[] crmFieldsForHighriseAddressesCrm
            = {"street", "city", "state", "zip", "country"};

    /**
     * These fields have no Highrise tag of their own. Each non-empty one is added to the
     * background text as "Label: value; \r", using the crm array entry as the label.
     */
    private static final String[] bcrFieldsForHighriseCustomCrm
            = {"JobDepartment", "facebook", "LeadSource", "Status"};
    private static final String[] crmFieldsForHighriseCustomCrm
            = {"Department", "Facebook", "Source", "Status"};


    /**
     * The add calls are used as returning a two-element array: element 0 is the HTTP status as
     * text and element 1 is the response body. The boolean argument controls whether the country
     * is sent. The method returns true only when one of at most two attempts gets 201, and
     * exceptions raised inside the try are caught and logged instead of propagating.
     */
    private boolean sendToInsightlyCrm(Context ctx, String apiKey) throws Exception {
        String[] savedIds = null;
        try {
            boolean needSaveLead = Crm.isLeadNeedSave(ctx);

            savedIds = needSaveLead ? addLeadToInsightlyCrm(ctx, apiKey, true) : addContactToInsightlyCrm(ctx, apiKey, true);
            // A null result ends the save quietly, without an ErrorLog entry.
            if (savedIds == null)
                return false;

            // On 201, the body in savedIds[1] is the JSON that insightlyAttachAllFiles reads for
            // LEAD_ID or CONTACT_ID.
            if ("201".equalsIgnoreCase(savedIds[0])) {
                Log.d("CardData", "sendToInsightlyCrm SUCCESS: " + savedIds[1], 5);
                insightlyAttachAllFiles(ctx, apiKey, savedIds[1], needSaveLead);

                return true;
            } else if ("400".equalsIgnoreCase(savedIds[0])
                    && savedIds[1].contains("COUNTRY' contains an invalid country")) {
                // retry once, this time without the country the CRM rejected
                savedIds = needSaveLead ? addLeadToInsightlyCrm(ctx, apiKey, false) : addContactToInsightlyCrm(ctx, apiKey, false);
                // The result of the second attempt replaces the first, so a failed retry is what
                // gets recorded below.
                if (savedIds == null)
                    return false;
                if ("201".equalsIgnoreCase(savedIds[0])) {
                    Log.d("CardData", "sendToInsightlyCrm; SUCC: " + savedIds[1], 5);
                    insightlyAttachAllFiles(ctx, apiKey, savedIds[1], needSaveLead);

                    return true;
                }
            }

            // Reached for every non-201 result. If the status text is not numeric, parseInt throws
            // and the catch below only logs it.
            ErrorLog.set(Integer.parseInt(savedIds[0]), "", savedIds[1], false, ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            // savedIds is still null when the first add call itself threw, so the exception
            // message is logged in place of the response body.
            Log.e("CardData", "sendToInsightlyCrm Error code: " + (savedIds != null ? savedIds[0] : "") +
                    "; message: " + (savedIds != null ? savedIds[1] : e.getMessage()));
        }

        return false;
    }

    /**
     * Runs only if the card's "Attach" field holds a JSON array and the save response contains the
     * matching record id; otherwise nothing is uploaded. Files are sent one after another. An
     * exception, such as malformed JSON, stops the remaining uploads and is only logged.
     */
    private void insightlyAttachAllFiles(Context context, String apiKey, String onSaveResult, boolean isLead) {
        try {
            String filesForAttach = getField("Attach", 0);
            if (!TextUtils.isEmpty(filesForAttach)) {
                long onSaveId = -1;
                JSONObject json = new JSONObject(onSaveResult);
                if (isLead)
                    onSaveId = json.optLong("LEAD_ID", -1);
                else
                    onSaveId = json.optLong("CONTACT_ID", -1);
                json.optBoolean("success", false);

                // -1 is the optLong default, meaning the id key was missing from the save
                // response.
                if (onSaveId != -1) {
                    String id = onSaveId + "";
                    JSONArray filesOnCard = new JSONArray(filesForAttach);
                    if (filesOnCard.length() > 0) {
                        for (int ind = 0; ind < filesOnCard.length(); ind++) {
                            JSONObject obj = filesOnCard.getJSONObject(ind);
                            if (obj == null) {
                                Log.e("CardData", "insightlyAttachAllFiles attach file null json: item " + ind);
                                continue;
                            }
                            String filePath = obj.optString("filePath");
                            String.format("%s_%d.", obj.optString("cardNote"), ind);
                            // The boolean result is not checked, so a failed upload does not stop
                            // the later files.
                            insightlyAttachFiles(context, apiKey, filePath, id, isLead);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CardData", "insightlyAttachAllFiles E56: " + ex.getMessage());
        }
    }

    /**
     * Builds the upload URL from the record kind and id. For a lead with id 42, the path ends in
     * Leads/42/FileAttachments. Returns true only when the response code is 201; any exception is
     * logged and gives false.
     */
    private boolean insightlyAttachFiles(Context context, String apiKey, String path, String onSaveId, boolean isLead) throws Exception {
        boolean success = false;
        String url = "https://api.insight.ly/v2.2/" + (isLead ? "Leads/" : "Contacts/") + onSaveId + "/FileAttachments";
        Log.d("CardData", "insightlyAttachFiles; url = " + url, 5);

        try {

            RestClient client = new RestClient(url);

            client.addHeader("Content-Type", "application/json;charset=UTF-8");
            // The Basic credential is just the API key, Base64-encoded. NO_WRAP keeps any line
            // break out of the header value.
            client.addHeader("Authorization", "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP));

            // Sends the file at the given path as the multipart part named "file".
            client.addMultipartFilePart("file", path);

            client.execute(7);
            String response = client.getResponse();

            int responseCode = client.getResponseCode();
            Log.d("CardData", "insightlyAttachFiles resp: " + response + " code: " + responseCode, 5);
            success = responseCode == 201;

        } catch (Exception ex) {
            Log.e("CardData", "insightlyAttachFiles E: " + ex.getMessage());

        }

        return success;

    }

    /**
     * An empty value still adds the element, just with no text, so the tag is present with no
     * content.
     */
    private void addItemToXmlForHighriseCrm(Document doc, Element parentRoot, String rootName, String fieldValue) throws Exception {
        Element item = doc.createElement(rootName);
        if (!TextUtils.isEmpty(fieldValue))
            item.appendChild(doc.createTextNode(fieldValue));
        parentRoot.appendChild(item);
    }

    /**
     * Creates a container holding two child elements. For example, it produces email-address with
     * location Work and address set to the card's email.
     */
    private void addItemExToXmlForHighriseCrm(Document doc, Element root, String rootName, String rootField1, String field1Val, String rootField2, String field2Val) throws Exception {
        Element item = doc.createElement(rootName);
        root.appendChild(item);

        addItemToXmlForHighriseCrm(doc, item, rootField1, field1Val);
        addItemToXmlForHighriseCrm(doc, item, rootField2, field2Val);
    }

    /**
     * Three-child form used for instant messengers, where the third child carries the protocol.
     */
    private void addItemEx2ToXmlForHighriseCrm(Document doc, Element root, String rootName, String rootField1, String field1Val, String rootField2, String field2Val, String rootField3, String field3Val) throws Exception {
        Element item = doc.createElement(rootName);
        root.appendChild(item);

        addItemToXmlForHighriseCrm(doc, item, rootField1, field1Val);
        addItemToXmlForHighriseCrm(doc, item, rootField2, field2Val);
        addItemToXmlForHighriseCrm(doc, item, rootField3, field3Val);
    }

    /**
     * Steps run in this order: array length checks, Highrise login, XML construction, then a POST
     * to people.xml authorised with the session id and the password. Returns true only on 201.
     */
    private boolean sendToHighriseCrm(Context ctx, String login, String password, String accountName) throws Exception {
        String sessId = "";
        String xml = "";

        // Each loop below reads both arrays at the same index. Mismatched lengths would fall out
        // of bounds or skip fields, so any mismatch aborts before logging in.
        if (bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length) {
            Log.e("CardData", "sendToHighriseCrm bcrMain.length != crmMain.length");
            return false;
        }
        if (bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrEmails.length != crmEmails.length");
            return false;
        }
        if (bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrPhones.length != crmPhones.length");
            return false;
        }
        if (bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrWeb.length != crmWeb.length");
            return false;
        }
        if (bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length) {
            Log.e("CardData", "sendToHighriseCrm  bcrMessengers.length != crmMessengers.length");
            return false;
        }
        if (bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrTwitter.length != crmTwitter.length");
            return false;
        }

        if (bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrAddresses.length != crmAddresses.length");
            return false;
        }
        if (bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrCustom.length != crmCustom.length");
            return false;
        }

        // The returned id is later used as the user name in Basic authorisation. An empty id means
        // login failed, and this method adds no ErrorLog entry of its own.
        sessId = Crm.highriseCrmLogin(ctx, login, password, accountName, false);
        if (TextUtils.isEmpty(sessId))
            return false;
        Log.d("CardData", "sendToHighriseCrm sessId received", 5);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // Main fields are appended first as direct children of person, followed by one
            // contact-data element.
            Element root = doc.createElement("person");
            doc.appendChild(root);

            String fieldVal = "";
            for (int ind = 0; ind < bcrFieldsForHighriseCrmMain.length; ind++) {
                fieldVal = getField(bcrFieldsForHighriseCrmMain[ind], 0);

                // custom fields have no own tag, so they are appended to the background text
                if (bcrFieldsForHighriseCrmMain[ind].equalsIgnoreCase("Description")) {
                    // Example: JobDepartment "Sales" and Status "New" add "Department: Sales;
                    // \rStatus: New; \r" after the card's description.
                    for (int inx2 = 0; inx2 < bcrFieldsForHighriseCustomCrm.length; inx2++) {
                        String customFieldVal = getField(bcrFieldsForHighriseCustomCrm[inx2], 0);
                        if (!TextUtils.isEmpty(customFieldVal))
                            fieldVal += crmFieldsForHighriseCustomCrm[inx2] + ": " + customFieldVal + "; \r";
                    }
                }

                // A bare handle such as "jdoe" is prefixed with the linkedin.com/in/ profile path.
                // Values that already contain linkedin.com are sent unchanged.
                if (bcrFieldsForHighriseCrmMain[ind].equalsIgnoreCase("linkedin")
                        && !TextUtils.isEmpty(fieldVal) && !fieldVal.contains("linkedin.com"))
                    fieldVal = "http://www.linkedin.com/in/" + fieldVal;

                if (!TextUtils.isEmpty(fieldVal))
                    addItemToXmlForHighriseCrm(doc, root, crmFieldsForHighriseCrmMain[ind], fieldVal);
            }

            Element emailRoot = null;
            // contact-data is always added, even if no group below contributes anything.
            Element contactData = doc.createElement("contact-data");
            root.appendChild(contactData);
            for (int ind = 0; ind < bcrFieldsForHighriseEmailsCrm.length; ind++) {
                String email = getField(bcrFieldsForHighriseEmailsCrm[ind], 0);
                if (TextUtils.isEmpty(email))
                    continue;

                // The email-addresses container is created only for the first non-empty email, so
                // no empty container is written.
                if (emailRoot == null) {
                    emailRoot = doc.createElement("email-addresses");
                    contactData.appendChild(emailRoot);
                }
                // the field may hold several space separated addresses; only the first one is sent
                if (!Utils.isEmailValid(email)) {
                    String[] spl = email.split(" ");
                    if (spl.length <= 1) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + email, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    if (!Utils.isEmailValid(spl[0])) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + spl[0], "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    email = spl[0];
                }
                addItemExToXmlForHighriseCrm(doc, emailRoot, "email-address", "location", crmFieldsForHighriseEmailsCrm[ind], "address", email);
            }

            Element phoneRoot = null;
            // Adds one phone-number per non-empty card field, using the same label as the
            // location, such as Mobile.
            for (int ind = 0; ind < bcrFieldsForHighrisePhonesCrm.length; ind++) {
                String value = getField(bcrFieldsForHighrisePhonesCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (phoneRoot == null) {
                        phoneRoot = doc.createElement("phone-numbers");
                        contactData.appendChild(phoneRoot);
                    }
                    addItemExToXmlForHighriseCrm(doc, phoneRoot, "phone-number", "location", crmFieldsForHighrisePhonesCrm[ind], "number", value);
                }
            }

            Element tagRoot = null;
            for (int ind = 0; ind < bcrFieldsForHighriseWebCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseWebCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (tagRoot == null) {
                        tagRoot = doc.createElement("web-addresses");
                        contactData.appendChild(tagRoot);
                    }
                    addItemExToXmlForHighriseCrm(doc, tagRoot, "web-address", "location", crmFieldsForHighriseWebCrm[ind], "url", value);
                }
            }

            // tagRoot is reused for each group, so it is reset here to make the next group create
            // its own container.
            tagRoot = null;
            for (int ind = 0; ind < bcrFieldsForHighriseMessengersCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseMessengersCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (tagRoot == null) {
                        tagRoot = doc.createElement("instant-messengers");
                        contactData.appendChild(tagRoot);
                    }
                    // The protocol is taken from the card field name, so the Skype value is sent
                    // with protocol Skype.
                    addItemEx2ToXmlForHighriseCrm(doc, tagRoot, "instant-messenger"
                            , "location", crmFieldsForHighriseMessengersCrm[ind]
                            , "address", value
                            , "protocol", bcrFieldsForHighriseMessengersCrm[ind]);
                }
            }

            tagRoot = null;
            for (int ind = 0; ind < bcrFieldsForHighriseTwitterCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseTwitterCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (tagRoot == null) {
                        tagRoot = doc.createElement("twitter-accounts");
                        contactData.appendChild(tagRoot);
                    }
                    addItemExToXmlForHighriseCrm(doc, tagRoot, "twitter-account", "location", crmFieldsForHighriseTwitterCrm[ind], "username", value);
                }
            }

            Element addressesRoot = null;
            Element addressRoot = null;
            // All non-empty address parts go into a single address element, which is created
            // together with its addresses parent when the first non-empty part is found.
            for (int ind = 0; ind < bcrFieldsForHighriseAddressesCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseAddressesCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (addressesRoot == null) {
                        addressesRoot = doc.createElement("addresses");
                        contactData.appendChild(addressesRoot);
                        addressRoot = doc.createElement("address");
                        addressesRoot.appendChild(addressRoot);
                    }
                    addItemToXmlForHighriseCrm(doc, addressRoot, crmFieldsForHighriseAddressesCrm[ind], value);
                }
            }

            // The Work location is added only if at least one address part was written.
            if (addressRoot != null)
                addItemToXmlForHighriseCrm(doc, addressRoot, "location", "Work");

            // Serialises the DOM into a string using a default Transformer.
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            xml = writer.toString();
            Log.d("CardData", "sendToHighriseCrm XML: " + xml);
        } catch (ParserConfigurationException pce) {
            Log.e("CardData", "sendToHighriseCrm E1: " + pce.getMessage());
        } catch (TransformerException tfe) {
            Log.e("CardData", "sendToHighriseCrm E2: " + tfe.getMessage());
        }

        // The account name selects the API base URL, and people.xml is the resource that creates a
        // person.
        String url = Crm.getHighriseCrmApiUrl(accountName, "people.xml");
        RestClient client = new RestClient(url);

        client.addBaseAuthorization(sessId, password);
        client.addHeader("Content-Type", "application/xml");
        client.setXML(xml);

        try {
            // A failed request returns false without an ErrorLog entry, unlike the non-201 path
            // below.
            client.execute(4);
        } catch (Exception ex) {
            Log.e("CardData", "sendToHighriseCrm E: " + ex.getMessage() + "; code: " + client.getResponseCode());
            return false;
        }
        // Removes a leading byte-order mark, if present, before the body is logged or stored. Only
        // the first occurrence is removed.
        String response = client.getResponse().replaceFirst("\uFEFF", "");

        Log.d("CardData", "sendToHighriseCrm resp: " + response + "; code: " + client.getResponseCode());

        // Only 201 counts as success. Any other code is recorded together with the cleaned
        // response body.
        if (client.getResponseCode() == 201) {
            return true;
        } else {
            ErrorLog.set(client.getResponseCode(), "", "", response, false, ErrorLog.TypeTask.SAVE);

            return false;
        }
    }


}
