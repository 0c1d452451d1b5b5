package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import ezvcard.property.Address;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    public static boolean NEED_SEND_ERROR = true;

    /*------------------------------------------------------------------------------------*/
    /* #######################   PART for Standard CRM   ################################## */
    /******* Where those STRINGS in standart CRM bcrFieldsForStandartCrm[] **********
     MiddleName
     FirstName
     LastName
     Work
     Mobile
     Fax
     JobDepartment
     JobPosition
     Company
     Web
     Email
     StreetAddress
     City
     Region
     ZipCode
     Country
     skype
     twitter
     facebook
     linkedin
     Description */
    private final static String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName"
            , "Work", "Mobile", "Fax"
            , "JobDepartment", "JobPosition", "Company", "Web", "Email"
            , "StreetAddress", "City", "Region", "ZipCode", "Country"
            , "skype", "twitter", "facebook", "linkedin"
            , "Description"};

    private String LastName = "";
    private String Address = "";

    private String[] requestToZurmoCrm(Context context, final String url, final int typeRequest, String params, boolean needCheckErrorToken) {
        try {
            String sessionId = Crm.getCrmSecurityKey(context);
            String res[];
            String token;

            if (TextUtils.isEmpty(sessionId)) {
                sessionId = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context));

                if (!TextUtils.isEmpty(sessionId)) {
                    sessionId = Crm.getCrmSecurityKey(context);
                } else {
                    Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
                    return null;
                }
            }
            // The stored key holds "<sessionId> <token>"
            res = sessionId.split(" ");
            if (res.length < 2) {
                Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
                return null;
            }
            token = res[1];
            sessionId = res[0];

            Log.d("CardData", "requestToZurmoCrm; url = " + url
                    + ";\nparams = " + params
                    , 5);
            RestClient client = new RestClient(url);
            //02. Заголовки. Для обозначения ответа в формате JSON.
            client.addHeader("Accept", "application/json");
            //03. Заголовок действия для всех CRM
            client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
            //04. Заголовок для CRM
            client.addHeader("ZURMO_SESSION_ID", sessionId);
            //05. Заголовок для CRM
            client.addHeader("ZURMO_TOKEN", token);
            //06. Установка типа передаваемых данных. Для CRM Zurmo CRM.
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            //07. Передаем данные
            if (typeRequest == 3) {
                client.setJSON(new JSONObject(params));
                Log.d("CardData", "requestToZurmoCrm; json: " + (new JSONObject(params)));
            } else {
                if (params.contains("&")) {
                    for (String p : params.split("&")) {
                        client.addParam(p.split("=")[0], p.split("=")[1]);
                    }
                } else {
                    client.addParam(params.split("=")[0], params.split("=")[1]);
                }
            }
            // 6. Использование наших свойств для обхода самоподписанных сертификатов
            client.setUsedSelfSignedCertificat(true);
            try {
                client.execute(typeRequest);
            } catch (Exception e) {
                Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());
                return null;
            }
            String strJson = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToZurmoCrm;  code: " + code + ";  response = " + strJson);
            JSONObject jq;
            jq = new JSONObject(strJson);
            String resTemp = jq.getString("status");
            if (TextUtils.isEmpty(resTemp)) {
                return null;
            } else if (resTemp.equalsIgnoreCase("FAILURE") && jq.getString("message").equalsIgnoreCase("Sign in required.") && needCheckErrorToken
                    && !TextUtils.isEmpty(Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)))) {
                // Session expired: logged in again, repeat the request once
                return requestToZurmoCrm(context, url, typeRequest, params, false);
            } else {
                return new String[]{code + "", strJson};
            }
        } catch (Exception e) {
            Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());
        }
        return null;
    }


    /**
     * Sends the card data to AmoCRM as a new contact.
     *
     * @return true when successful, false - when failure.
     */
    private boolean sendToAmoCrm(Context context, final String LoginAndDunUrl, final String apiCreateUrl, final String bodyJson) throws Exception {

        try {

            //If there is the necessity of additional fields.
            String customID = "";
            if (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1) {
                customID = getAmoCustomField(context);
            }

            Crm.isLeadNeedSave(context);
            String crmMethod = "contacts";

            String typeUrl = String.format("/private/api/v2/json/%s/set", crmMethod);
            Log.d("CardData", "amoCrmLogin; Url: " + typeUrl, 5);

            int typeRequest = 3;

            String[] nameStandartCrmAmo = {"nameC", "firstName", "name", "Phone WORK"
                    , "Phone MOB", "Phone FAX", "department", "custom POSITION", "company_name", "Web"
                    , "email", "adr line", "adr city", "adr state"
                    , "adr postalCode", "adr country", "im SKYPE", "im OTHER", "im OTHER"
                    , "im OTHER", "descr"};

            JSONObject standartFields = new JSONObject();
            JSONArray allContacts = new JSONArray();
            JSONArray itePhone = new JSONArray();
            JSONArray iteEmail = new JSONArray();
            JSONArray iteIm = new JSONArray();
            JSONArray customFields = new JSONArray();
            boolean includeEmail = false;
            boolean includePhone = false;
            boolean includeIm = false;
            String web = "";
            String position = "";
            String address = "";
            String middleName = "";

            //02. Тело JSON-запроса (Указываем только те данные, которые необходимо создать)

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String tempStr = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(tempStr)) {
                    //Write it down in storing the field "MiddleName".
                    middleName = tempStr;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    //Combine the first name with the middle name.
                    middleName = String.format("%s %s", tempStr, middleName).trim();
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    //Just adding the Middlename and the name to the value Lastname.
                    tempStr = String.format("%s %s", tempStr, middleName).trim();
                    if (TextUtils.isEmpty(tempStr.trim())) {
                        //The last name cannot be empty.
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(context.getString(R.string.field_empty)
                                , context.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    standartFields.put("name", tempStr);
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")) {
                    if (!TextUtils.isEmpty(tempStr)) {
                        standartFields.put(nameStandartCrmAmo[i], tempStr);
                    }
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(tempStr)) {
                    position = tempStr;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    position = String.format("%s %s", tempStr, position).trim();
                } else {
                    if (!TextUtils.isEmpty(tempStr)) {
                        if (nameStandartCrmAmo[i].equalsIgnoreCase("web")) {
                            web = tempStr;
                        } else if (nameStandartCrmAmo[i].contains("Phone")) {
                            //Just the phone number can be several.
                            //they will all be specified.
                            itePhone.put(getAmoCrmFieldItem(tempStr, nameStandartCrmAmo[i].split(" ")[1]));
                            includePhone = true;
                        } else if (nameStandartCrmAmo[i].contains("adr")) {
                            //The address consists of a few lines.
                            //that will be compiled into one string.
                            if (TextUtils.isEmpty(address)) {
                                address = tempStr;
                            } else {
                                address += ", " + tempStr;
                            }

                        } else if (nameStandartCrmAmo[i].contains("im")) {
                            //Enter many messengers.
                            iteIm.put(getAmoCrmFieldItem(tempStr, nameStandartCrmAmo[i].split(" ")[1]));
                            includeIm = true;
                        } else if (nameStandartCrmAmo[i].equalsIgnoreCase("email")) {
                            //Enter a lot of E-mail
                            //First check the e-mail into OCR recognition.
                            if (!Utils.isEmailValid(tempStr)) {
                                //If e-mail is included.  more than one, enter into a large number of e-mail,
                                //other e-mail then shall be designated as the "other."

                                if (tempStr.contains(" ")) {
                                    //If there are spaces, contains more than one e-mail.
                                    //Or e-mail are still bogus, with spaces.

                                    int mainEmail = 0;
                                    //Cycle passage to the end of the line E-mail.
                                    for (String s : tempStr.split(" ")) {
                                        if (Utils.isEmailValid(s)) {
                                            //If the e-mail is the first, enter it as a priority.
                                            //if the second, enter it as "other" and stop
                                            if (mainEmail != 0) {
                                                iteEmail.put(getAmoCrmFieldItem(s, "OTHER"));
                                                includeEmail = true;
                                                break;
                                            } else {
                                                iteEmail.put(getAmoCrmFieldItem(s, "WORK"));
                                                mainEmail = 1;
                                                includeEmail = true;
                                            }
                                        }
                                    }
                                }
                                //If we are not able to read, then just replace all spaces and record to one field.
                                if (!includeEmail) {
                                    iteEmail.put(getAmoCrmFieldItem(tempStr.replace(" ", ""), "WORK"));
                                }
                            } else {
                                iteEmail.put(getAmoCrmFieldItem(tempStr, "WORK"));
                            }
                            includeEmail = true;
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(position)) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "Position");
                jsonTemp.put("code", "POSITION");
                jsonTemp.put("values", new JSONArray()
                        .put(new JSONObject()
                                .put("value", position)));
                customFields.put(jsonTemp);
            }
            if (includeEmail) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "Email");
                jsonTemp.put("code", "EMAIL");
                jsonTemp.put("values", iteEmail);
                customFields.put(jsonTemp);
            }
            if (includePhone) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "Phone");
                jsonTemp.put("code", "PHONE");
                jsonTemp.put("values", itePhone);
                customFields.put(jsonTemp);
            }
            if (includeIm) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "IM");
                jsonTemp.put("code", "IM");
                jsonTemp.put("values", iteIm);
                customFields.put(jsonTemp);
            }

            if (!TextUtils.isEmpty(customID)) {
                //Обработка и подстановка поля Note
                String descr = getField(bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1], 0).trim();
                if (!TextUtils.isEmpty(web)) {
                    descr = String.format("web: %s\r\n%s", web, descr);
                }
                if (!TextUtils.isEmpty(address)) {
                    descr = String.format("%s: %s\r\n%s", context.getString(R.string.Address), address, descr);
                }

                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("id", customID);
                jsonTemp.put("name", "BCR Note");
                jsonTemp.put("values", new JSONArray()
                        .put(new JSONObject()
                                .put("value", descr)));
                customFields.put(jsonTemp);
            }

            standartFields.put("custom_fields", customFields);

            allContacts.put(standartFields);

            JSONObject data = new JSONObject()
                    .put("request",
                            new JSONObject()
                                    .put(crmMethod,
                                            new JSONObject()
                                                    .put("add", allContacts)
                                    )
                    );


            Log.d("CardData", "sendToAmoCrm; json " + data.toString(), 5);
            //Send the JSON string on the server.
            String[] response = Crm.requestToAmoCrm(context, typeUrl, typeRequest, data.toString(), true);
            if (response == null) {
                if (!ErrorLog.isError()) {
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            } else {
                int responseCode = Utils.strToInt(response[0], 0);

                if (responseCode == 200) {
                    Log.d("CardData", "amoCrmSave; save - ok " + response[1], 10);
                    return true;
                } else {
                    String operateError = new JSONObject(response[1]).getJSONObject("response").optString("error");
                    boolean showDetail = true;
                    if (TextUtils.isEmpty(operateError)) {
                        operateError = context.getString(R.string.er_connect);
                        showDetail = false;
                    }
                    ErrorLog.set(responseCode, operateError, "", showDetail, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e("CardData", "sendToAmoCrm; E1:" + ex.getMessage());
            return false;
        }
    }


    /**
     * Sends the card data to OroCRM as a lead or a contact.
     *
     * @param urlApi Address for sending the lead or contact.
     * @return true when successful, false - when failure.
     */
    private boolean sendToOroCrm(Context context, final String urlApi, String userName, String password) throws Exception {
        try {
            String typeC;
            JSONObject jo;

            boolean isLead = Crm.isLeadNeedSave(context);

            Log.d("CardData", "sendToOroCrm; send to crm ", 1);

            typeC = (isLead) ? "lead" : "contact";
            jo = (isLead) ? getLeadJsonForOroCrm() : getContactJsonForOroCrm();

            if (jo == null) return false;

            String[] response = null;
            String err = "";

            // Up to 3 attempts
            for (int i = 0; i < 3; i++) {
                try {
                    Log.d("CardData", "sendToOroCrm; attempt log : " + (i + 1), 1);
                    // Pause for 0.5 seconds
                    Thread.sleep(500, 1);
                    response = Crm.requestToOroCrm(context, urlApi, userName, password, 3, typeC, "", jo);

                    if (response != null) {
                        if ("201".equalsIgnoreCase(response[0])) {
                            Log.d("CardData", "sendToOroCrm; SUCC: " + response[1], 1);
                            return true;
                        } else if ("401".equalsIgnoreCase(response[0])) {
                            // if the code of the server's response is 401, try again (at most 3 attempts with 0,5 seconds delay)
                            continue;
                        } else if ("404".equalsIgnoreCase(response[0]) || "405".equalsIgnoreCase(response[0])) {
                            String[] errorInfo = Utils.getSmartDescriptionError(context, "orocrm", Integer.parseInt(response[0]), err, "");
                            ErrorLog.set(Integer.parseInt(response[0]), errorInfo[0], errorInfo[1], errorInfo[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                        }

                        // Format for a sample: {"errors":{"firstName":["This value should not be blank."],"lastName":["This value should not be blank."]}}
                        if (("400".equalsIgnoreCase(response[0])) && !TextUtils.isEmpty(response[1])) {
                            JSONObject valErrors = new JSONObject(response[1]).optJSONObject("errors");
                            if (valErrors != null) {
                                if (obtainErrorOraCrm(valErrors.toString())) {
                                    return false;
                                }
                            }
                            return false;
                        }
                    } else {
                        return false;
                    }
                    return false;

                } catch (Exception e) {
                    err = e.getMessage();
                    Log.e("CardData", "sendToOroCrm; E: " + err);
                    ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
            try {
                String[] errorInfo = Utils.getSmartDescriptionError(context, "orocrm", Integer.parseInt(response[0]), err, "");
                ErrorLog.set(Integer.parseInt(response[0]), errorInfo[0], errorInfo[1], errorInfo[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            } catch (Exception e) {
                err = e.getMessage();
                Log.e("CardData", "sendToOroCrm; E: " + err);
                ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception ex) {
            Log.e("CardData", "sendToOroCrm; E1:" + ex.getMessage());
            return false;
        }
        return false;
    }


    private boolean obtainErrorCloseioCrm(String body, int deep) {

        Log.d("CardData", "obtainErrorCloseioCrm; body: " + body + " deep: " + deep, 1);
        if (TextUtils.isEmpty(body)) {
            return false;
        }

        String resultError = "";

        try {

            JSONObject jo = new JSONObject(body);
            Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + jo.length(), 1);
            int len = jo.length();

            Iterator<?> keys = jo.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject joTemp = jo.optJSONObject(key);

                if (len == 1 && joTemp == null) {
                    resultError = jo.optString(key);
                    if (!TextUtils.isEmpty(resultError) && (deep == 0)) {
                        Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + resultError, 1);
                        ErrorLog.set(0, resultError, "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }

                }

                if (joTemp != null) {
                    if (key.equalsIgnoreCase("field-errors")) {
                        deep = -1;
                    }
                    if (obtainErrorCloseioCrm(joTemp.toString(), deep + 1)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage());
        }

        return false;
    }

    /**
     * @param urlApi Form link for sending in CRM
     * @return True - if everything fine, false - if the error.
     */
    private boolean sendToActCrm(Context context, final String urlApi) throws Exception {
        String[] nameStandartCrmAct = {"nameC", "firstName", "lastName", "businessPhone", "mobilePhone"
                , "customField1", "department", "jobTitle", "company", "website"
                , "emailAddress", "adr line1", "adr city", "adr state"
                , "adr postalCode", "adr country", "soc skype", "soc twitter", "soc facebook"
                , "linkedinUrl", "customField3"};

        JSONObject adr_person = new JSONObject();
        JSONObject j = new JSONObject();
        String middleName = "";
        String strSoaial = "";
        String dopField = "";
        boolean isPerson = false;
        boolean isEmail = false;

        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

            String tempStr = getField(bcrFieldsForStandartCrm[i], 0).trim();
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(tempStr)) {
                //Write it down in storing the field "MiddleName".
                middleName = tempStr;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(tempStr)) {
                //Stored to be appended to the position.
                dopField = tempStr;
            } else {
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")
                        && !TextUtils.isEmpty(dopField)) {
                    tempStr = String.format("%s %s", tempStr, dopField).trim();
                }
                //Just adding Middlename to the value name
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    tempStr = String.format("%s %s", tempStr, middleName).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(tempStr)) {
                    tempStr = String.format("Fax: %s", tempStr).trim();
                }
                //Check for e-mail.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !(TextUtils.isEmpty(tempStr) || Utils.isEmailValid(tempStr))) {
                    String sss = tempStr;
                    if (sss.contains(" ")) {
                        //If there are spaces, contains more than one e-mail.
                        //Or e-mail are still bogus, with spaces.
                        int mainEmail = 0;
                        //Cycle passage to the end of the line E-mail.
                        for (String s : sss.split(" ")) {
                            if (Utils.isEmailValid(s)) {
                                //If the e-mail is the first, enter it as a priority.
                                //if the second, enter it as the alternative address and stop
                                if (mainEmail != 0) {
                                    j.put("altEmailAddress", s);
                                    isEmail = true;
                                    break;
                                } else {
                                    tempStr = s;
                                    isEmail = true;
                                    mainEmail = 1;
                                }
                            }
                        }
                    }
                    //If we are not able to read, then just replace all spaces and record to one field.
                    if (!isEmail) {
                        tempStr = tempStr.replace(" ", "");
                    }
                }

                if (nameStandartCrmAct[i].contains("soc ") && !TextUtils.isEmpty(tempStr)) {
                    strSoaial = String.format("%s %s:%s;", strSoaial, nameStandartCrmAct[i].split(" ")[1], tempStr);
                } else if (nameStandartCrmAct[i].contains("adr ") && !TextUtils.isEmpty(tempStr)) {
                    adr_person.put(nameStandartCrmAct[i].split(" ")[1], tempStr);
                    isPerson = true;
                } else {
                    //Social networks collected so far go to customField2 with the description.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(strSoaial)) {
                        j.put("customField2", strSoaial.trim());
                    }

                    if (!TextUtils.isEmpty(tempStr)) {
                        j.put(nameStandartCrmAct[i], tempStr);
                    }
                }
            }
        }


        if (isPerson) j.put("businessAddress", adr_person);
        Log.d("CardData", "sendToActCrm; send to crm: " + j.toString(), 1);
        try {

            String[] result = Crm.requestToActCrm(context, urlApi, 3, "contacts", "", j);
            if (result == null) {
                return false;
            } else {
                if ("201".equalsIgnoreCase(result[0])) {
                    Log.d("CardData", "sendToActCrm; SUCC", 1);
                    return true;
                } else {
                    ErrorLog.set(Integer.parseInt(result[0]), result[1], "", false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrm; response E: " + e.getMessage());
            return false;
        }
    }

}
