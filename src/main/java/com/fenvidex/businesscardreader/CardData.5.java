package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
    private static final String[] bcrFieldsForStandartCrm =
            {"MiddleName",  "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
                    "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
                    "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin",
                    "Description"};

    private static final String[] bcrFieldsForVtigerCrm =
            {"MiddleName",  "FirstName", "LastName", "Work", "Mobile", "Fax", "Company",
                    "JobPosition", "JobDepartment", "Web", "Email", "StreetAddress", "City", "Region",
                    "ZipCode", "Country", "Description"};

    private static final String[] crmFieldsForVtigerCrm =
                    {"MiddleName", "firstname", "lastname", "phone", "mobile", "fax",
                            "company", "title", "department", "website", "email", "lane", "city",
                            "state", "code", "country", "description"};

    private String[] arrExcludeSalesForceFld = null;

    public static boolean NEED_SEND_ERROR = true;

    private boolean sendToWorkbooksDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToWorkbooks(appContext, true);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooksDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToGoogleSheetDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToGoogleSheet(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheetDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToMsDynamicsCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToMsDynamicsCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToNimbleDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToNimbleCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToProsperworksDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToProsperworksCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToZurmoDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToZurmoCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToAmoCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToAmoCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext), Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToSalesforceIQCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToSalesforceIQCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToApptivoCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToApptivoCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToOroCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToOroCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext), Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    public boolean sendToSolveCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToSolveCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToPipedriveCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToPipedriveCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToPipelineDealsCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToPipelineDealsCrm(appContext, Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToHubspotCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToHubspotCrm(appContext, true);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToHighriseCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToHighriseCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToFreshsalesDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToFreshsalesCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToFreshsalesCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToBaseCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToBaseCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToSuitecrmCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToSuiteCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext), Crm.getCrmSecurityKey(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToSalesForceCrmDirectly(Context appContext){
        try {
            arrExcludeSalesForceFld = null;
            boolean bIsSave = sendToSalesForceCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmSecurityKey(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToMegaplanCrmDirectly(Context appContext){
        try {
            return sendToMegaplanCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext));
        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToBpmOnlineCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToBpmOnlineCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToBitrix24Directly(Context appContext){
        try {
            boolean bIsSave = sendToBitrix24(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToCapsuleCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToCapsuleCrm(appContext, true);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean getVtigerCustomFieldsFromCrm(Context appContext){
        String url = Crm.getCrmUrl(appContext);
        String sVtigerCrmElementType = "Leads";
        String sVtigerCrmApiUrl = Crm.getVtigerCrmApiUrl(url);

        String resp;
        String sesId;
        try {
            sesId = Crm.vtigerCrmLogin(Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext), url, true);
            if(TextUtils.isEmpty(sesId)) return false;
            Log.d("CardData", "LoadVtigerCustomFields sesId: " + sesId);

            resp = Utils.httpGet(sVtigerCrmApiUrl +
                    "?operation=describe&elementType=" + sVtigerCrmElementType + "&sessionName=" + URLEncoder.encode(sesId, "UTF-8"), true);
            Log.d("CardData", "LoadVtigerCustomFields resp: " + resp);

            JSONObject jsonResp = new JSONObject(resp);
            if (jsonResp.getBoolean("success")) {
                Utils.deleteFile(appContext.getFilesDir().toString() + "/fields.xml");

                JSONArray jaFields = jsonResp.getJSONObject("result").getJSONArray("fields");
                if (jaFields.length() > 0) {
                    boolean bRet = saveCustomFieldsInfo(appContext, jaFields);
                    if(!bRet){
                        Log.e("CardData", "LoadVtigerCustomFields Error save into file");
                    }
                } else {
                    Log.d("CardData", "LoadVtigerCustomFields fieldsArray.length=0");
                }
            } else {
                JSONObject jsonError = jsonResp.getJSONObject("error");
                String sErrMsg = jsonError.optString("message");
                String sErrCode = jsonError.optString("code");
                ErrorLog.set(0, sErrCode, sErrMsg, false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "LoadVtigerCustomFields E: " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean saveCustomFieldsInfo(Context appContext, JSONArray jaFields){
        try {
            JSONArray ja = new JSONArray();
            for(int i = 0; i < jaFields.length(); i++){
                JSONObject jsonField = jaFields.getJSONObject(i);
                String sFldName = jsonField.getString("name");
                String sFldLabel = jsonField.getString("label");
                boolean bIsMandatory = jsonField.getBoolean("mandatory");
                String sDefVal = jsonField.getString("default");
                String sFldType = jsonField.getJSONObject("type").getString("name");

                if(sFldName.indexOf("cf_") == 0){                                               //filter custom fields
                    JSONObject crmField = new JSONObject();
                    crmField.put("name", sFldName);
                    crmField.put("label", sFldLabel);
                    crmField.put("mandatory", bIsMandatory);
                    crmField.put("default", sDefVal);
                    crmField.put("type", sFldType);
                    ja.put(crmField);
                }
            }
            Log.d("CardData", "StoageVtigerCustomFields ja: " + ja);

            if(ja.length() > 0){
                JSONObject j = new JSONObject();
                j.put("fields", ja);

                try {
                    FileOutputStream fos = new FileOutputStream(appContext.getFilesDir().toString() + "/fields.xml");
                    fos.write(j.toString().getBytes());
                    fos.close();
                } catch (IOException e) {
                    Log.e("CardData", "StoageVtigerCustomFields IOE: " + e.getMessage());
                    return false;
                } catch (Exception e) {
                    Log.e("CardData", "StoageVtigerCustomFields E: " + e.getMessage());
                    return false;
                }

                return true;
            }
        } catch (JSONException ex) {
            Log.e("CardData", "StoageCustomFields E2: " + ex.getMessage());
        }

        return false;
    }


    private boolean sendToVtigerCrm(Context appContext, String sUsrName, String sPswd, String sURL) throws Exception {
        boolean bRet = false;
        String sErrMsg;
        String sErrCode;

        if(bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length){
            Log.e("CardData", "sendToVtigerCrm bcr.length != crm.length");
            return false;
        }

        // login answer holds the session id and the user id separated by whitespace
        String sLogin = Crm.vtigerCrmLogin(sUsrName, sPswd, sURL, false);
        String sesId = sLogin.replaceAll("\\s\\S+", "");
        String userId = sLogin.replaceAll("\\S+\\s", "");
        Log.d("CardData", String.format("sessionId: %s; UserId: %s", sesId, userId));

        if(TextUtils.isEmpty(sesId)) return false;

        String sVtigerCrmApiUrl = Crm.getVtigerCrmApiUrl(sURL);

        boolean bIsLead = Crm.isLeadNeedSave(appContext);
        String sVtigerCrmElementType = (bIsLead ? "Leads" : "Contacts");
        JSONObject jsonContact = new JSONObject();
        String sMiddleName = "";
        for (int i = 0; i <  bcrFieldsForVtigerCrm.length; i++) {
            Log.d("CardData", String.format("fld %s", bcrFieldsForVtigerCrm[i]), 5);
            String sVal = getField(bcrFieldsForVtigerCrm[i], 0);
            if(bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")){
                sMiddleName = sVal;
            }else {
                if (!((bIsLead && (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") ||
                        bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment"))) ||
                        (!bIsLead && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company")))) {
                    if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName")) {
                        sVal = TextUtils.isEmpty(sMiddleName) ? sVal : String.format("%s %s", sVal, sMiddleName).trim();
                    }

                    if(!TextUtils.isEmpty(sVal))  jsonContact.put(crmFieldsForVtigerCrm[i], sVal);
                }
            }
        }

        addCustomFieldsToJson(jsonContact);

        String sLastName = getField("LastName", 0);
        if(TextUtils.isEmpty(sLastName)) jsonContact.put("lastname", " ");           //Vtiger Crm not allowed empty LastName field

        jsonContact.put("leadstatus", "Attempted to Contact");
        jsonContact.put("leadsource", "Other");
        jsonContact.put("assigned_user_id", userId);
        jsonContact.put("contacttype", "Lead");
        String sContact = jsonContact.toString();

        Log.d("CardData", "sendToVtigerCrm jsonData: " + sContact);
        Log.d("CardData", "sendToVtigerCrm url: " + sVtigerCrmApiUrl);

        RestClient client = new RestClient(sVtigerCrmApiUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("operation", "create");
        client.addParam("sessionName", sesId);
        client.addParam("element", sContact);
        client.addParam("elementType", sVtigerCrmElementType);
        if((!sURL.toLowerCase().contains(".vtiger.com")) && sURL.toLowerCase().contains("https://")){
            Log.d("CardData", "sendToVtigerCrm allow SelfSignedCertificat");
            client.setUsedSelfSignedCertificat(true);
        }

        try {
            client.execute(2);
        } catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm E: " + e.getMessage());
            return false;
        }
        String sResp = client.getResponse();
        if(sResp != null) {
            sResp = sResp.replaceFirst("\ufeff", "");
            Log.d("CardData", "sendToVtigerCrm resp: " + sResp);
            JSONObject jsonResp = new JSONObject(sResp);

            bRet = jsonResp.getBoolean("success");

            if(bRet){
                sErrMsg = "";
                sErrCode = "";
            }else{
                JSONObject jsonError  = jsonResp.getJSONObject("error");
                sErrMsg = jsonError.optString("message");
                sErrCode = jsonError.optString("code");
            }

            if(!bRet) {
                ErrorLog.set(client.getResponseCode(), sErrCode, sErrMsg, false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToVtigerCrm Errr code: " + sErrCode + "; msg: " + sErrMsg);
            }
        }
        return bRet;
    }

    private JSONObject getZohoContactJson(Context appContext) {
        JSONObject jsonContact = new JSONObject();
        String sMiddleName = "";
        String additionalBcrDescription = "";

        // "a " prefix: mailing address field; other prefixed fields are appended to the description
        final String[] zohoFields = {"MiddleName", "First_Name", "Last_Name", "Phone", "Mobile", "Fax", "Title", "Department",
                "d Company", "d Web", "Email", "a Street", "a City", "a State", "a Zip", "a Country", "Skype_ID", "twitter", "d fb", "d link",  "Description"};
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String txt = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    txt = getField("DescrWithoutUrls", 0).trim();
                    txt = TextUtils.isEmpty(txt) ? "" : txt;

                    if(!TextUtils.isEmpty(additionalBcrDescription)) {
                        txt = String.format("%s %s", txt, additionalBcrDescription).trim();
                    }
                }

                if("Last_Name".equalsIgnoreCase(zohoFields[i])) {
                    txt = TextUtils.isEmpty(txt) ? "" : txt;
                    if (!TextUtils.isEmpty(sMiddleName)) {
                        txt = (String.format("%s %s", sMiddleName, txt)).trim();

                    }
                }

                if (!TextUtils.isEmpty(txt)) {
                    if ("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                        sMiddleName = txt;
                    } else {
                        if (zohoFields[i].contains(" ")) {
                            String[] arr = zohoFields[i].split(" ");
                            if("a".equals(arr[0])) {
                                zohoFields[i] = String.format("Mailing_%s", arr[1]);
                            } else {
                                if(TextUtils.isEmpty(additionalBcrDescription)) {
                                    additionalBcrDescription = txt;
                                } else {
                                    additionalBcrDescription = additionalBcrDescription + "; " + txt;
                                }
                                continue;
                            }
                        }

                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(txt)) {
                            boolean bEmailFounded = false;
                            if(txt.contains(" ")){
                                String[] emails = txt.split(" ");
                                for(String email: emails){
                                    if(Utils.isEmailValid(email)){
                                        bEmailFounded = true;
                                        txt = email;
                                        break;
                                    }
                                }
                            }
                            if(!bEmailFounded) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, appContext.getString(R.string.invalid_email_address) + " - " + txt, "",
                                        true, ErrorLog.TypeTask.SAVE);
                                return null;
                            }
                        }

                        jsonContact.put(zohoFields[i], txt);
                    }
                }
            }

            jsonContact.put("Lead_Status", "Attempted to Contact");
            String s = jsonContact.optString("Last_Name");
            if (TextUtils.isEmpty(s)) jsonContact.put("Last_Name", " ");
        } catch (Exception e) {
            Log.e("CardData", "getZohoContactJson E: " + e.getMessage());
            return null;
        }
        return jsonContact;
    }
}
