/*
 * Sends the fields of one scanned business card to a remote CRM over HTTP through RestClient, with
 * JSON parsing of the replies. The bpm path logs in on demand, sends requests through
 * requestToBpmCrm, and finds or creates an account by name. sendToBitrix24 maps card fields onto
 * the target's form fields, resolves a company id, posts the record, then uploads any attached
 * files and rewrites the comments with links to them. Errors go to ErrorLog, and the static
 * NEED_SEND_ERROR flag tells later code whether a message for the user was already logged.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

	/**
	 * Shared across all instances because it is static. It is set to false wherever an error is
	 * logged with its fourth argument true. Nothing shown here sets it back to true, so whichever
	 * code reads it must reset it.
	 */
	public static boolean NEED_SEND_ERROR = true;

    /**
     * Returns {status code as text, response body}, or null when no auth key can be got, the
     * params cannot be parsed, or execute throws. The repeat flag allows exactly one retry after a
     * 401, so recursion is at most two calls deep. The retry reads the security key again from
     * CrmData rather than using the login result directly.
     */
    private String[] requestToBpmCrm(Context c, String partUrl, int methodType, String prm, boolean repeat) {
        String url = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(c));
        try {
            String aspxauth = CrmData.getCrmSecurityKey(c);
            String bpmCsrf = CrmData.getTmp2Field();

            // With no stored auth key, a login is tried first. If that also yields nothing, no
            // request is sent at all.
            if (TextUtils.isEmpty(aspxauth)) {
                aspxauth = Crm.bpmOnlineCrmLogin(c, CrmData.getCrmUserName(c), CrmData.getCrmPassword(c), CrmData.getCrmUrl(c));
                if (TextUtils.isEmpty(aspxauth)) {
                    Log.e("CardData", "requestToBpmCrm ASPXAUTH is empty!");
                    return null;
                }
            }

            Log.d("CardData", "requestToBpmCrm url: " + url + partUrl + ";\nparams: " + prm);

            RestClient client = new RestClient(url + partUrl);
            client.addHeader("Content-Type", "application/json;odata=verbose");
            client.addHeader("Accept", "application/json;odata=verbose");
            client.addCookies(".ASPXAUTH", aspxauth);
            // The CSRF token goes out both as a header and as a cookie, and only when it is
            // non-empty.
            if (!TextUtils.isEmpty(bpmCsrf)) {
                client.addHeader("BPMCSRF", bpmCsrf);
                client.addCookies("BPMCSRF", bpmCsrf);
            }
            // methods 3 and 9 send a JSON body, the others send key=value pairs
            if (methodType == 3 || methodType == 9) {
                // For these methods prm must be valid JSON text. Otherwise JSONObject throws, the
                // outer catch runs, and the method returns null.
                JSONObject json = new JSONObject(prm);
                client.setJSON(json);
            } else {
                // Every pair must read key=value with a non-empty value. "a=" splits to one
                // element, so index 1 throws and the method returns null. Example:
                // "$select=Id&$filter=x" becomes the params $select→Id and $filter→x.
                if (prm.contains("&")) {
                    String[] parts= prm.split("&");
                    for(String krv : parts) {
                        client.addParam(krv.split("=")[0], krv.split("=")[1]);
                    }
                } else {
                    // An empty prm adds no params, so a bare GET of partUrl is sent.
                    if (!TextUtils.isEmpty(prm))
                        client.addParam(prm.split("=")[0], prm.split("=")[1]);
                }
            }

            // A transport failure returns null at once, with no retry and no re-login.
            try { client.execute(methodType);
            } catch (Exception e) {
                Log.e("CardData", "requestToBpmCrm E: " + e.getMessage());
                return null;
            }

            String resp = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToBpmCrm code: " + code + "; resp: " + resp);

            // If the re-login also fails, control falls through and the 401 pair is returned to
            // the caller.
            if (code == 401 && repeat) {
                String asp = Crm.bpmOnlineCrmLogin(c, CrmData.getCrmUserName(c), CrmData.getCrmPassword(c), CrmData.getCrmUrl(c));
                if (!TextUtils.isEmpty(asp)) {
                    return requestToBpmCrm(c, partUrl, methodType, prm, false);
                }
            }
            return new String[] {code + "", resp};

        } catch (Exception e) {
            Log.e("CardData", "requestToBpmCrm E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Name must be non-null, because isEmpty is called on it. Returns null for an empty name or
     * when the search request itself fails. Any other miss (non-200, no results, a malformed
     * reply) falls through to bpmCreateContragent.
     */
    private String bpmSearchOrCreateContragent(Context c, String Name) throws Exception {

        if (Name.isEmpty()) {
            Log.e("CardData", "bpmSearchOrCreateContragent title is empty");
            return null;
        }

        try {
            String partUrl = "AccountCollection";
            // Single quotes are doubled to escape them inside the OData string literal, e.g.
            // O'Brien becomes substringof('O''Brien', Name). Because the match is substringof, the
            // first matching account is taken, which may be one whose name only contains Name.
            String prm = "$select=Id&$filter=substringof('" + Name.replace("'", "''") + "', Name)";

            String[] data = requestToBpmCrm(c, partUrl, 1, prm, true);
            if (data == null) return null;

            String resp = data[1];
            if ("200".equalsIgnoreCase(data[0])) {
                JSONObject json = new JSONObject(resp);
                // A reply without "d" or "results" makes this line throw. The catch below then
                // logs it and a new account is created.
                JSONArray ja = json.optJSONObject("d").optJSONArray("results");
                if (ja.length() > 0) {
                    String id = ja.getJSONObject(0).getString("Id");
                    if (!TextUtils.isEmpty("id")) return id;
                }
            }

            //непонятно как поступать в таких случаях
            Log.d("CardData", "bpmSearchOrCreateContragent Contragent doesn't found. Creating new one.");

        } catch (Exception e) {
            Log.e("CardData", "bpmSearchOrCreateContragent E: " + e.getMessage());
        }

        return bpmCreateContragent(c, Name);
    }

    /**
     * Posts {"Name": Name} as a JSON body using method 3. Returns the new Id from d.Id on 200 or
     * 201, null for an empty name, and "" for every other failure. optString also yields "" when
     * Id is absent.
     */
    private String bpmCreateContragent(Context c, String Name) throws Exception {
        try {
            if (Name.isEmpty()) {
                Log.e("CardData", "bpmCreateContragent title is empty");
                return null;
            }
            String partUrl = "AccountCollection";
            String prm = new JSONObject().put("Name", Name).toString();

            String[] data = requestToBpmCrm(c, partUrl, 3, prm, true);
            if (data == null) return "";

            String resp = data[1];
            if ("201".equalsIgnoreCase(data[0]) || "200".equalsIgnoreCase(data[0])) {
                if (resp == null) return "";
                String id = new JSONObject(resp).optJSONObject("d").optString("Id");
                return id;
            }

        } catch (Exception e) {
            Log.e("CardData", "bpmCreateContragent E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Finds a company whose title equals name, ignoring case, or creates one. Returns its ID as
     * text, or "" when name or the webhook URL is empty or both calls fail. The stored CRM
     * password is used as the webhook key for building the URL.
     */
    private String bitrixGetCompanyId(Context c, String name) {
		if(TextUtils.isEmpty(name))
			return "";
		try {
            String pwd = Crm.getCrmPassword(c);
            String url = Crm.bitrixGetUrlWithWebhook(pwd, false);

			if(TextUtils.isEmpty(url))
				return "";
			RestClient client = null;
			client = new RestClient(url + "/crm.company.list/");
			client.addParam("filter[%25TITLE]", name);
			client.addParam("select[1]", "TITLE");
			client.addParam("select[2]", "ID");
			client.execute(1);
			// The list filter can return titles that only partly match, so this loop keeps just an
			// exact case-insensitive match. For example, "Acme" does not select "Acme Ltd".
			if(client.getResponseCode() == 200) {
				try {
					JSONObject json = new JSONObject(client.getResponse());
					JSONArray ar = json.getJSONArray("result");
					if(ar.length() > 0) {
						for(int i = 0; i < ar.length(); i++) {
							JSONObject t = ar.getJSONObject(i);
							String n = t.optString("TITLE");
							if(!TextUtils.isEmpty(n)) {
								if(n.equalsIgnoreCase(name)) {
									String id = t.getString("ID");
									Log.d("CardData", "bitrixGetCompanyId find company: " + name);
									return id;
								}
							}
						}
					}
				} catch(Exception e) {
					Log.e("CardData", "bitrixGetCompanyId E1: " + e.getMessage());
				}
			}
            // create new
            RestClient cr = new RestClient(url + "/crm.company.add/");
            // Reached on no exact match and also when the list call is not 200 or its parse
            // failed. Any lookup failure therefore leads to an add call.
            cr.addParam("fields[TITLE]", name);
            cr.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            Log.d("CardData", "bitrixGetCompanyId try add company: " + name);
            cr.execute(2);
            String resp = cr.getResponse();

            Log.d("CardData", "bitrixGetCompanyId resp: " + resp);
            if (cr.getResponseCode() == 200) {
                JSONObject json = new JSONObject(resp);
                // getInt throws if "result" is missing or not a number. The catch then returns "".
                int id = json.getInt("result");
                return "" + id;
            }
		} catch(Exception e) {
            Log.e("CardData", "bitrixGetCompanyId E2: " + e.getMessage());
        }
		
		return "";
	}

    /**
     * Returns true only when the create call answers 200 with a positive numeric "result". A
     * non-empty token is treated as a connection that must be set up again: the saved account info
     * is reset, an error is logged, and preferences are opened unless in multi mode. No request is
     * sent in that case.
     */
    private boolean sendToBitrix24(Context c, String token, String pwd) throws Exception {
        // получаем доступ
        if (!TextUtils.isEmpty(token)) {
            String n = c.getString(R.string.dlg_bitrix_refresh_connect);

            Crm.saveCrmAccountInfo(c, "http://", "", "", "", "", true);

            ErrorLog.set(0, n, "", false, ErrorLog.TypeTask.SAVE);
            if (!CrmData.isMultiMode())
                c.startActivity(new Intent(c, CrmPreferencesActivity.class));
            return false;
        }

        // NEED_FIELDS and BITRIX_FIELDS are parallel arrays, so index i maps a card field to a
        // target field. Both must keep exactly 20 entries, since the loop below is bounded by the
        // literal 20.
        String[] NEED_FIELDS = {"FirstName", "LastName", "MiddleName", "Work", "Mobile", "Fax", "Company", "JobPosition", "Skype", "Web", "Twitter", "Facebook", "Linkedin", "Email",
                "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls"};

        String[] BITRIX_FIELDS = {"NAME", "LAST_NAME", "SECOND_NAME", "PHONE", "PHONE", "PHONE", "COMPANY_TITLE", "POST", "IM", "WEB", "WEB", "WEB", "LINKEDIN", "EMAIL", "ADDRESS", "ADDRESS_CITY", "ADDRESS_REGION",
                "ADDRESS_POSTAL_CODE", "ADDRESS_COUNTRY", "COMMENTS"};

        String partUrl = Crm.bitrixGetUrlWithWebhook(pwd, false);

        // The error is logged as already shown to the user, so NEED_SEND_ERROR is cleared.
        if (TextUtils.isEmpty(partUrl)) {
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, c.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }

        boolean isLeadNeedSave = Crm.isLeadNeedSave(c);

        // isLeadNeedSave picks lead versus contact creation. It also decides below whether Company
        // is resolved to COMPANY_ID (contacts) or sent as COMPANY_TITLE (leads).
        String url = !isLeadNeedSave ? "/crm.contact.add/" : "/crm.lead.add/";

        partUrl = partUrl + url;

        RestClient client = new RestClient(partUrl);

        Log.d("CardData", "sendToBitrix24 url: " + Crm.bitrixGetUrlWithWebhook(pwd, true) + url);

        //индексы для телефонов и веб-адресов
        int indx1 = 0, indx2 = 0;
        // Keeps the DescrWithoutUrls value so the later comments update can put the attachment
        // text after it.
        String fileUrls = "";

        for (int i = 0; i < 20; i++) {
            String value = getField(NEED_FIELDS[i], 0);

            if (!TextUtils.isEmpty(value)) {
                // Work, Mobile and Fax share counter indx1, so empty phones leave no gaps. With
                // Work and Fax set and Mobile empty, Work goes to PHONE[0] and Fax to PHONE[1].
                // VALUE_TYPE is the card field name.
                if (BITRIX_FIELDS[i].equalsIgnoreCase("phone")) {
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx1, "VALUE"), value);
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx1, "VALUE_TYPE"), NEED_FIELDS[i]);
                    indx1++;
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("web")) {
                    // Web, Twitter and Facebook share indx2 with Linkedin. With Web, Facebook and
                    // Linkedin set, they land in WEB[0], WEB[1] and WEB[2].
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx2, "VALUE"), value);
                    if(!TextUtils.isEmpty(NEED_FIELDS[i]))
                        client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx2, "VALUE_TYPE"), NEED_FIELDS[i]);
                    indx2++;
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("LINKEDIN")) {
                    // Linkedin is sent as a WEB entry with VALUE_TYPE "WEB" rather than under its
                    // own key.
                    client.addParam(String.format("fields[%s][%d][%s]", "WEB", indx2, "VALUE"), value);
                    client.addParam(String.format("fields[%s][%d][%s]", "WEB", indx2, "VALUE_TYPE"), "WEB");
                    indx2++;
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("im")) {
                    // Only Skype maps to IM, so index 0 is always used.
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], 0, "VALUE"), value);
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], 0, "VALUE_TYPE"), NEED_FIELDS[i]);
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("email")) {
                    //обрабатываем email
                    if (value.contains(" ")) {
                        String[] emails = value.split(" ");
                        boolean atLeastOneValidEmail = false;
                        for (int j = 0; j < emails.length; j++) {
                            if (Utils.isEmailValid(emails[j])) {
                                client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", j, "VALUE"), emails[j]);
                                atLeastOneValidEmail = true;
                            }
                        }
                        if (!atLeastOneValidEmail) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, c.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    } else {
                        if (Utils.isEmailValid(value))
                            client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), value);
                        else {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, c.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                } else if(!isLeadNeedSave && NEED_FIELDS[i].equalsIgnoreCase("company")) {
                    // Only for contacts. A lookup that returns "" just leaves COMPANY_ID out.
                    // Leads reach the else branch and send COMPANY_TITLE instead.
                    String id = bitrixGetCompanyId(c, value.trim());
                    if(!TextUtils.isEmpty(id))
                        client.addParam("fields[COMPANY_ID]", id);
                } else {
                    if (NEED_FIELDS[i].equalsIgnoreCase("DescrWithoutUrls")) {
                        fileUrls = value;
                    }
                    client.addParam(String.format("fields[%s]", BITRIX_FIELDS[i]), value);
                }
            }
        }

        // The title is built as first, middle, last with extra spaces trimmed. For "John", "" and
        // "Smith", the first format gives "John ", trimming gives "John", and the final result is
        // "John Smith". With all three empty the title is "".
        String title = String.format("%s %s", getField(NEED_FIELDS[0], 0), getField(NEED_FIELDS[2], 0));
        title = String.format("%s %s", title.trim(), getField(NEED_FIELDS[1], 0)).trim();
        client.addParam("fields[TITLE]", title);
        client.addParam("fields[STATUS_ID]", "NEW");


        String campStr = Crm.getTmp2Value(c, "campaign_id");

        // SOURCE_ID is "OTHER" in multi mode or when no campaign_id is stored; otherwise the
        // stored campaign value is sent.
        client.addParam("fields[SOURCE_ID]", CrmData.isMultiMode() || TextUtils.isEmpty(campStr) ? "OTHER" : campStr);
        client.addParam("fields[OPENED]", "Y");

        String srcStr = "Business Card Reader";
        client.addParam("fields[SOURCE_DESCRIPTION]", srcStr);

        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // prms is assembled only for the debug log and is never sent. The first pair is written
        // without a leading '&'.
        String prms = "";
        for(NameValuePair f : client.getParams()) {
            String p = f.getName() + "=" + URLEncoder.encode(f.getValue(), "UTF-8");
            if(prms.length() > 1)
                prms += ("&" + p);
            else prms += p;
        }

        Log.d("CardData", "sendToBitrix24 prm: " + prms);

        try {
            // A transport failure logs the exception message and returns false, without the
            // status-code handling below.
            client.execute(2);
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24 E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return false;
        }

        String resp = client.getResponse();
        Log.d("CardData", "sendToBitrix24 resp: " + resp);

        // On 200, "result" holds the new record id. If it is missing, getInt throws, the catch
        // logs it, and the error handling below runs with code 200.
        if(client.getResponseCode() == 200) {
            boolean isFileAttached = false;
            try {
                JSONObject json = new JSONObject(resp);
                int result = json.getInt("result");

                //проверяем присутствие вложеных файлов
                String attachedFiles = getField("Attach", 0);

                // "Attach" is read as a JSON array of objects carrying filePath. Each object gets
                // crm_path set to the uploaded link, or "" on failure.
                if(!TextUtils.isEmpty(attachedFiles)) {
                    //пытаемся получить id цели для вложения файла (один раз при запросе из приложения)

                    int bitrix24FolderId = GlobalVariables.bitrix24FolderIdNumber;

                    // -1 in the global means the folder id is not known, so a lookup is made for
                    // this send.
                    if(bitrix24FolderId == -1) {
                        bitrix24FolderId = bitrixGetFolderIdForAttachFile(pwd);
                    }

                    if(bitrix24FolderId != -1) {
                        //пытаемся привязать файл к записи
                        JSONArray ja = new JSONArray(attachedFiles);
                        if(ja.length() > 0) {
                            for(int k = 0; k < ja.length(); k++) {
                                JSONObject obj = ja.getJSONObject(k);

                                if(obj != null) {
                                    // bitrixAttachFile returns null on failure and "" when the
                                    // file could not be read. isEmpty treats both as failure.
                                    String fp = bitrixAttachFile(c, pwd, obj.optString("filePath"), bitrix24FolderId);

                                    if(!TextUtils.isEmpty(fp)) {
                                        //put uploaded file path to json
                                        obj.put("crm_path", fp);
                                        isFileAttached = true;
                                    } else {
                                        Log.e("CardData", "sendToBitrix24 attach file Err item: " + k);
                                        obj.put("crm_path", "");
                                        showToastAttachError(c);
                                    }
                                } else {
                                    Log.e("CardData", "sendToBitrix24 attach file null json item: " + k);
                                }
                            }
                        }

                        // The record is updated only when at least one upload succeeded. The new
                        // COMMENTS value is fileUrls followed by the attachment text from
                        // getPartDescrAboutAttach. An update failure is only logged and does not
                        // change the return value.
                        if (isFileAttached) {
                            String addInf = !isLeadNeedSave ? "contact" : "lead";
                            url = String.format("/crm.%s.update/", addInf);
                            String descrAboutAttach = getPartDescrAboutAttach(ja);

                            //Редактируем запись добавив нужное нам
                            partUrl = Crm.bitrixGetUrlWithWebhook(pwd, false) + url;
                            client = new RestClient(partUrl);
                            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                            client.addParam("id", result + "");
                            client.addParam("fields[COMMENTS]", fileUrls + descrAboutAttach);
                            try {
                                client.execute(1);
                                resp = client.getResponse();

                                Log.d("CardData", String.format("sendToBitrix24 upd note code: %d; resp: %s ", client.getResponseCode(), resp));
                            } catch (Exception e) {
                                Log.e("CardData", "sendToBitrix24 E74: " + e.getMessage());
                            }
                        } else {
                            // Resetting to -1 forces a fresh folder lookup on the next send after
                            // every upload failed.
                            GlobalVariables.bitrix24FolderIdNumber = -1;
                        }
                    } else {
                        // No usable folder id: the user is warned, and one stored preference flag
                        // is cleared when another is set.
                        showToastAttachError(c);

                        if(Crm.getBoolPrefsByKey(c, "btrnsdpaf")) {
                            Crm.savePrefsByKey(c, "btrnoaer", false);
                        }
                    }
                }

                // Success depends only on the created record's id. Attachment failures do not make
                // the send fail.
                return result > 0;
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24 E1: " + e.getMessage());
            }
        }

        // Reached after a non-200 reply, or after a 200 whose body could not be parsed.
        String err = "";

        // 401 and 403 map to fixed messages marked as shown to the user. Other codes take
        // error_description from the JSON body, and a body that is not JSON leaves err empty.
        switch(client.getResponseCode()) {
            case 401:
                err = c.getString(R.string.bitrix_webhook_error);
                NEED_SEND_ERROR = false;
                break;

            case 403:
                err = c.getString(R.string.http_error_404) + pwd;
                NEED_SEND_ERROR = false;
                break;
        }

        if(TextUtils.isEmpty(err)) {
            try {
                JSONObject json = new JSONObject(resp);
                err = json.optString("error_description");
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24 Er: " + e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(err)) {
            ErrorLog.set(client.getResponseCode(), err, "", true, ErrorLog.TypeTask.SAVE);
        } else {
            // With no message found, the raw trimmed body is logged and the flag argument is
            // false.
            ErrorLog.set(client.getResponseCode(), resp.trim(), "", false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    //Показывает сообщение об ошыбке
    private void showToastAttachError(Context ctx) {
        // In multi mode the CRM type is put in parentheses into the toast text. Otherwise an empty
        // string fills the format slot.
        String typeStr = CrmData.isMultiMode() ? String.format("(%s)", Crm.getTypeOfCrm(ctx)) : "";
        Utils.showToastOnUiThread(ctx, String.format(ctx.getString(R.string.toastErrorAttachFile), typeStr));
    }

    //Загружаем файл и получаем к нему ссылку
    private String bitrixAttachFile(Context ctx, String pwd, String fileName, int bitrix24FolderId) {
        // Uploads one file and returns its DETAIL_URL, "" when the file reads as empty, or null on
        // a non-200 reply or an exception. The folder id defaults to "1" for values of zero or
        // less, so 0 gives "1" and 57 gives "57".
        try {
            String id = "1";

            if(bitrix24FolderId > 0)
                id = bitrix24FolderId + "";

            //читаем файл и преобразуем его в байтики
            /*
             Входные параметры:
                    id	ID папки, в которую нужно загрузить файл
                    data[NAME]	Необязательное. Имя файла, по умолчанию для имени используется имя загружаемого файла
                    fileContent[0]	Имя файла
                    fileContent[1]	Строка base64-декодированный файл
            */
            String bytes = Utils.fileToBase64(fileName);
            if(TextUtils.isEmpty(bytes)) {
                return "";
            }
            // The last path segment becomes data[NAME], e.g. ".../card.jpg" gives "card.jpg".
            // fileContent[0] is always sent as "BCR".
            Uri uri = Uri.parse(fileName);
            Log.d("CardData", "bitrixAttachFile: " + uri.getLastPathSegment());

            String partUrl = Crm.bitrixGetUrlWithWebhook(pwd, false) + "/disk.folder.uploadfile";
            RestClient client = new RestClient(partUrl);

            client.addParam("id", id);
            client.addParam("fileContent[0]", "BCR");
            client.addParam("fileContent[1]", bytes);
            client.addParam("data[NAME]", uri.getLastPathSegment());
            client.execute(2);

            String resp = client.getResponse();
            Log.d("CardData", String.format("bitrixAttachFile code: %d resp: %s", client.getResponseCode(), resp));

            if (client.getResponseCode() == 200) {
                // optString returns "" when DETAIL_URL is absent, which callers also treat as
                // failure.
                return new JSONObject(client.getResponse()).getJSONObject("result").optString("DETAIL_URL");
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixAttachFile E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Lists storages and returns the ROOT_OBJECT_ID of the first one whose ENTITY_ID equals the
     * user id taken from the webhook key. Returns "" when none matches, the root id is empty, or
     * anything throws.
     */
    private String bitrixGetUserStorageId(String webhookKey) {
        String partUrl = Crm.bitrixGetUrlWithWebhook(webhookKey, false);
        try {
            partUrl += "/disk.storage.getlist";
            RestClient client = new RestClient(partUrl);
            Log.d("CardData", "bitrixGetUserStorageId parthUrl: /disk.storage.getlist");
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            client.execute(1);
            String resp = client.getResponse();
            Log.d("CardData", String.format("bitrixGetUserStorageId code: %d resp: %s", client.getResponseCode(), resp));

            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(resp);

                int total = json.optInt("total", 0);

                if(total > 0) {
                    JSONArray ar = json.optJSONArray("result");

                    if (ar != null) {
                        String id = Crm.bitrixGetUserIdFromWebhook(webhookKey);
                        // The loop count comes from the reply's "total" field rather than the
                        // array length. An index past the array end throws, and the catch then
                        // returns "".
                        for (int i = 0; i < total; i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            // id first holds the user id used for matching, then is reused for the
                            // root object id of the first match.
                            if (obj.getString("ENTITY_ID").equalsIgnoreCase(id)) {
                                id = obj.optString("ROOT_OBJECT_ID");
                                if (!TextUtils.isEmpty(id)) {
                                    Log.d("CardData", String.format("bitrixGetUserStorageId id: %s", id));
                                    return id;
                                } else
                                    return "";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetUserStorageId E: " + e.getMessage());
        }
        return "";
    }
}
