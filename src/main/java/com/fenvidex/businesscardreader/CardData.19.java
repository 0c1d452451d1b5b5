package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData
{

    private static final String bcrFieldsForSuiteCrm[] =
	    { "MiddleName",
		     "FirstName",
		     "LastName",
		     "Work",
		     "Mobile",
		     "Home",
		     "Fax",
		     "Company",
		     "JobPosition",
		     "JobDepartment",
		     "Web",
		     "Email",
		     "StreetAddress",
		     "City",
		     "Region",
		     "ZipCode",
		     "Country",
		     "LeadSource",
		     "DescrWithoutUrls"
	    };

	private static final String crmFieldsForSuiteCrm[] =
	    { "MiddleName",
		    "first_name",
		    "last_name",
		    "phone_work",
		    "phone_mobile",
		    "phone_home",
		    "phone_fax",
		    "account_name",
		    "title",
		    "department",
			"website",
			"email1",
			"primary_address_street",
			"primary_address_city",
			"primary_address_state",
			"primary_address_postalcode",
			"primary_address_country",
			"lead_source",
			"description"
		};

	private List<Object> cstmItemsList;
	private int cstmFieldItem = 0;

	private String suiteGetValueFromJson(JSONObject jsonObj)
	{
		try
    {
        if (jsonObj== null) return "";

				String resp = jsonObj.getString("value");

				if (TextUtils.isEmpty(resp)) return "";
				
				return resp;
				
    } catch (Exception ex)
    {
    }
    return "";
	}

	private String suiteGetCompanyId(Context ctx, String name, String sessId)
	{
		try
		{
			if (TextUtils.isEmpty(name)) return "";
			String id = suiteSeekCompanyId(ctx, name, sessId);
			if (!TextUtils.isEmpty(id)) return id;
			return suiteCreateAccount(ctx, name, sessId);
		} catch (Exception ex) {
        Log.e(CardData.class.getSimpleName(),"suiteGetCompanyId E: " + ex.getMessage());
    }
		return "";
	}

	private String suiteCreateAccount(Context ctx, String name, String sessId)
			throws Exception
	{
        Log.d(CardData.class.getSimpleName(), "suiteCreateAccount: " + name, 5);
			if (TextUtils.isEmpty(sessId)) return null;

        JSONObject obj = new JSONObject();
        obj.put("name", name);
				obj.put("assigned_user_id", CrmData.getCrmSecurityKey(ctx));
				obj.put("lead_source", "BCR");
				obj.put("status", "New");

				JSONObject jso2 = new JSONObject();
				jso2.put("session", sessId);
				jso2.put("module", "Accounts");
				jso2.put("name_value_list", obj);

				String jsonStr = jso2.toString();

				String postData = String.format("method=set_entry&input_type=json&response_type=json"+
                "&rest_data=%s", URLEncoder.encode(jsonStr, "UTF-8"));

        String url = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(ctx));
        /* the session id is kept out of the log */
        Log.d(CardData.class.getSimpleName(),"suiteCreateAccount name_value_list: " + obj.toString(),
            5);

        String resp[] = Crm.suiteRequest(ctx, 3, url, "", postData);
				if (resp==null) return null;

        try
        {
            if (!"200".equalsIgnoreCase(resp[0])) return null;
            JSONObject jResp = new JSONObject(resp[1]);
            return jResp.getString("id");
        } catch (Exception ex)
        {
            Log.e(CardData.class.getSimpleName(),
                String.format("suiteCreateAccount E: %s", ex.getMessage()));
        }

        return null;
	}

    private boolean sendToSuiteCrm(Context ctx, String name, String pwd, String url, String userKey)
    		throws Exception
  {
      String tabName = "Contacts";
      boolean isCRMLead = false;

      String sessId = Crm.suiteLoginCrm(ctx, name, pwd, url, true);
      if (TextUtils.isEmpty(sessId)) return false;

      Log.d(CardData.class.getSimpleName(), "sendToSuiteCrm session opened", 5);

      isCRMLead = Crm.isLeadNeedSave(ctx);

      JSONObject obj = new JSONObject();

			if (cstmItemsList==null)
      {
          String middlename = "";

          for (int i = 0; i < bcrFieldsForSuiteCrm.length; i++)
          {
              String fdName = bcrFieldsForSuiteCrm[i];

              String fld = getField(fdName, 0);

              if (fdName.equalsIgnoreCase("MiddleName"))
              {
                  middlename = fld;
                  continue;
              }

              if (fdName.equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middlename))
              {
                  fld = String.format("%s %s", fld, middlename).trim();
              }

              if (fdName.equalsIgnoreCase("Company") && !TextUtils.isEmpty(fld))
              {
                  if (isCRMLead)
                      obj.put("account_name", fld);
                  else
                  {
                      String id = suiteGetCompanyId(ctx, fld, sessId);
                      if (!TextUtils.isEmpty(id))
                          obj.put("account_id", id);
                  }
              } else if (!TextUtils.isEmpty(fld))
              {
                  obj.put(crmFieldsForSuiteCrm[i], fld );
              }
          }

          obj.put("assigned_user_id", userKey);

          if (Utils.isCampaign(ctx))
          {
              String tmp2 = Crm.getTmp2Value(ctx, "campaign_id");
              if (!TextUtils.isEmpty(tmp2))
              {
                  obj.put("campaign_id", tmp2);
              }
          }

          obj.put("lead_source", "BCR");
          obj.put("status", "New");
      } else
      {
          /* 0 - leads, !0 - contact */
          isCRMLead = cstmFieldItem == 0;

          JSONObject obCstmVals = getMapFieldValue(ctx,
              getField("DescrWithoutUrls", 0), ",");
          if (!testCstmMandatoryField(ctx, obCstmVals, new String[]{"assigned_user_id"})) return false;
          if (obCstmVals==null)
          {
              ErrorLog.set(0, "",
                  ctx.getString(R.string.err_handle_cstm_field_value), true,
                  ErrorLog.TypeTask.SAVE);
              return false;
          }
          Log.d(CardData.class.getSimpleName(),
              "sendToSuiteCrm getMapFieldValue: " + obCstmVals.toString(), 5);

          for (int i=0; i<cstmItemsList.size(); i++)
          {
              if ((cstmItemsList.get(i) instanceof SettingItemView))
              {
                  JSONObject oFldSet=
                      ((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();
                  if (oFldSet==null)
                  {
                      Log.e(CardData.class.getSimpleName(), "sendToSuiteCrm; set error skip!!!");
                      continue;
                  }

                  if (oFldSet.optBoolean("ignore", false)) continue;

                  String crmFld = oFldSet.optString("crm_field", "");
                  if (TextUtils.isEmpty(crmFld))
                  {
                      Log.e(CardData.class.getSimpleName(), "sendToSuiteCrm crmFld empty!!!");
                      continue;
                  }

                  String value = obCstmVals.optString(crmFld, "");

                  if (value.contains("!#!"))
                  {
                      value = value.replaceAll("!#!", " ");
                  }

                  if ("assigned_user_id".equalsIgnoreCase(crmFld))
                  {
                      value = userKey;
                  }

                  if ( TextUtils.isEmpty(value) ) continue;

                  if ("account_id".equalsIgnoreCase(crmFld))
                  {
                      value = suiteGetCompanyId(ctx, value, sessId);
                      if (TextUtils.isEmpty(value)) continue;
                  }

                  JSONArray jArrSrv = obCstmVals.optJSONArray(crmFld + "_serv\u0456ce");
                  if ( jArrSrv!=null )
                  {
                      JSONObject jItem = jArrSrv.optJSONObject(0);
                      if ( ( jItem!=null ) &&
                           ( "multienum".equalsIgnoreCase(jItem.optString("crm_type")) ) )
                      {
                          //Kommune^Stadt^Satdteil^Strasse^
                          String arrOpt[] = value.split(",");
                          value = "";  String delim = "";
                          for (int l=0; l<arrOpt.length; l++)
                          {
                              if (l>0) delim = ",";
                              value = String.format("%s%s^%s^", value, delim, arrOpt[l]);
                          }
                      }
                  }
                  obj.put(crmFld, value);
              }
          }
      }

      if (!isCRMLead)
          tabName = "Contacts";
      else
          tabName = "Leads";

        JSONObject jso2 = new JSONObject();
        jso2.put("session", sessId);
      jso2.put("module", tabName);
      jso2.put("name_value_list", obj);

        String postData = String.format("method=set_entry&input_type=json&response_type=json&rest_data=%s", URLEncoder.encode(jso2.toString(), "UTF-8"));

        String apiUrl = Crm.getSuiteCrmApiUrl(url);
        /* the session id is kept out of the log */
        Log.d(CardData.class.getSimpleName(),"sendToSuiteCrm name_value_list: " + obj.toString(),
            5);

        String resp[] = Crm.suiteRequest(ctx, 3, apiUrl, "", postData);
        if (resp==null) return false;

      JSONObject jResp=null;
      String atm = "";
        try
        {
            if (!"200".equalsIgnoreCase(resp[0])) return false;
            jResp = new JSONObject(resp[1]);
            String idObj = jResp.getString("id");
            if (TextUtils.isEmpty(idObj)) return false;

            /* Send attachments files ... */
            atm = getField("Attach", 0);
            if ( ( TextUtils.isEmpty(atm) ) ||
                 ( atm.length()==0 ) ||
                 ( atm.equalsIgnoreCase("[]") ) ) return true;

            JSONArray jsArrAtm = new JSONArray(atm);

            if (jsArrAtm.length()>0)
            {
              for (int m=0; m<jsArrAtm.length(); m++)
              {
                JSONObject jItem = jsArrAtm.getJSONObject(m);

                if (jItem==null)
                {
                  Log.e(CardData.class.getSimpleName(),
                      "sendToSuiteCrm attach file null json item: " + m);
                  continue;
                }

                suiteAttachFile(ctx, sessId, userKey, url,
                    jItem.optString("filePath"), String.format("file_%d.", m),
                    idObj, jItem.optString("cardNote"), isCRMLead);
              }
            }
            return true;
        } catch (Exception ex)
        {
          if (jResp==null) return false;

          ErrorLog.set(0,
              jResp.optString("name"),
              jResp.optString("description"),
                  false,
              ErrorLog.TypeTask.SAVE);
        }

        return false;
  }

	private boolean testCstmMandatoryField(Context ctx, JSONObject obCstmVals, String flds[])
	{
        try
        {
            for (int i=0; i<cstmItemsList.size(); i++)
            {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;

                SettingItemView tmp = (SettingItemView)cstmItemsList.get(i);
                String edTxt = tmp.getEditText();

                JSONObject oFldSet = tmp.succGetFieldSet();
                if (oFldSet==null) continue;

						    String value = "";
								String fName = "";
								String fType = oFldSet.optString("type", "");

                if ("enumeration".equalsIgnoreCase(fType))
                {
                    edTxt = oFldSet.optString("defaultValue", "");
                }

                if (!TextUtils.isEmpty(edTxt)) continue;

								if ((oFldSet.optBoolean("ignore", false)) ||
										(!oFldSet.optBoolean("mandatory", false))) continue;

                String crmFld = oFldSet.optString("crm_field");
                String crmType = oFldSet.optString("crm_type");
                if (TextUtils.isEmpty(crmFld)) continue;

								/* Check skip fields */
                boolean skip=false;
								if (flds!=null)
                for (int l=0; l<flds.length; l++)
                {
                   if (crmFld.equalsIgnoreCase(flds[l]))
                   {
                       skip = true;
                       break;
                   }
                }
                if (skip) continue;

						    if (obCstmVals!=null)
						    	value = obCstmVals.optString(crmFld, "");

								if (TextUtils.isEmpty(value))
								{
								    fName = oFldSet.optString("ocrLabel", "");
								    if (TextUtils.isEmpty(fName))
								    {
								        fName = oFldSet.optString("crm_label", "");
								    }

										String err = ctx.getString(R.string.fill_mandatory_fields_msg);
								    if (!TextUtils.isEmpty(fName))
								    {
									    err += String.format("\n[%s]", fName);
								    }

                    ErrorLog.set(0, err, "",
                        true,
                        ErrorLog.TypeTask.SAVE);


									  Log.e(CardData.class.getSimpleName(),
									     "testCstmMandatoryField err: " + err);

									  return false;
								}
            }
        } catch (Exception ex)
        {
            Log.e(CardData.class.getSimpleName(),
                "testCstmMandatoryField E: " + ex.getMessage());
        }

		    return true;
	}

	public JSONObject getMapFieldValue(Context ctx, String descWithoutUrls,
																		 String separator)
  {
    try
    {
      JSONObject obFlds = new JSONObject();

      String crmFldDescription = "";
      SettingItemView itemDescription = null;
      JSONObject oFldSetDesc = null;

      for (int i=0; i<cstmItemsList.size(); i++)
      {
        if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;

        SettingItemView tmp = (SettingItemView)cstmItemsList.get(i);
        String edTxt = tmp.getEditText();
        String layTags = tmp.getLayoutTag();

        if (TextUtils.isEmpty(layTags))
        {
          Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue empty TAG item: " +  i);
          continue;
        }

        JSONObject fieldTag = new JSONObject(layTags);
        if (fieldTag.optBoolean("ignore", false))
        {
          Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue Ignored item: " +  layTags);
          continue;
        }

        String fieldName = fieldTag.optString("field", "");

        String crmFldName = fieldTag.optString("crm_field", "");
        if (TextUtils.isEmpty(crmFldName))
        {
          Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue Err empty CRM Field: " +  layTags);
          continue;
        }

        if ("Description".equalsIgnoreCase(fieldName))
        {
          if (oFldSetDesc==null)
              oFldSetDesc = new JSONObject(fieldTag.toString());
          crmFldDescription = crmFldName;
          itemDescription = tmp;
        }

        String valFld = obFlds.optString(crmFldName, "");

        boolean isEnum = "enumeration".equalsIgnoreCase(fieldTag.optString("type", ""));

        if (TextUtils.isEmpty(edTxt) && isEnum)
        {
          edTxt = "1";
        }

        if ("tp_campaign".equalsIgnoreCase(fieldTag.optString("crm_type", "")))
        {
            edTxt = Crm.getTmp2Value(ctx, "campaign_id");
        }

        if (TextUtils.isEmpty(edTxt)) continue;

        if (isEnum)
        {
          String strIdVal = fieldTag.optString("defaultValue","");

          JSONArray jArr = fieldTag.optJSONArray("options");
          if (jArr==null)
          {
            Log.e(CardData.class.getSimpleName(),
                "getMapFieldValue Err empty OPTIONS Arr: " +  layTags);
            continue;
          }

          String valRepl="";
          boolean val_present=false;
          for (int j=0; j<jArr.length(); j++)
          {
            JSONObject ob = jArr.optJSONObject(j);
            if (ob != null)
            {
              String vOpt = ob.optString("name");
              vOpt = getCustFieldValueFromEnum(vOpt, strIdVal);
              if (!TextUtils.isEmpty(vOpt))
              {
                val_present=true;
                String del = "";
                if (!TextUtils.isEmpty(valRepl)) del = separator;
                valRepl = String.format("%s%s%s", valRepl, del, vOpt);
              }
            }
          }
          if (!val_present)
          {
            Log.e(CardData.class.getSimpleName(),
                "getMapFieldValue Err OPTIONS Arr dnt find val: " +  strIdVal);
            continue;
          }
          edTxt = valRepl;
        }

        if (!TextUtils.isEmpty(valFld))
        {
          String delim = "!#!";
          if (isEnum) delim = ";";
          if ( itemDescription==tmp )
          {
            edTxt = String.format("%s%s%s", edTxt, ";", valFld);
          }
          else
          {
            edTxt = String.format("%s%s%s", valFld, delim, edTxt);
          }
        }

        obFlds.put(crmFldName, edTxt);

        JSONArray jArrSrv = obFlds.optJSONArray(crmFldName + "_serv\u0456ce");
        if ( jArrSrv==null )
        {
            jArrSrv = new JSONArray();
        }
        jArrSrv.put(jArrSrv.length(), new JSONObject(fieldTag.toString()));
        obFlds.put(crmFldName + "_serv\u0456ce", jArrSrv);
      }

      if (!TextUtils.isEmpty(descWithoutUrls))
      {
        if (TextUtils.isEmpty(crmFldDescription))
        {
            Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue dont seek descr ocr field");
        }
        else
        {
            String delim = "", valFld = obFlds.optString(crmFldDescription, "");

            if (TextUtils.isEmpty(valFld))
                valFld = "";
            else
                delim = ";\n";

            obFlds.put(crmFldDescription, String.format("%s%s%s", valFld, delim,
                descWithoutUrls));

            JSONArray jArrSrv = obFlds.optJSONArray(crmFldDescription + "_serv\u0456ce");
            if ( jArrSrv==null )
            {
                jArrSrv = new JSONArray();

                if (oFldSetDesc!=null)
                {
                  jArrSrv.put(jArrSrv.length(), oFldSetDesc);

                  obFlds.put(crmFldDescription + "_serv\u0456ce", jArrSrv);
                }
            }
        }
      }

      return obFlds;
    } catch (Exception ex)
    {
        Log.e(CardData.class.getSimpleName(),
            "getMapFieldValue E: " +  ex.getMessage());
    }

    return null;
  }

  private String getCustFieldValueFromEnum(String label, String jsonEnumVals)
  {
      JSONObject ob=null;
      String retK = "";

      if (TextUtils.isEmpty(jsonEnumVals)) return retK;

      boolean isJSONObj = true;
      try
      {
          ob = new JSONObject(jsonEnumVals);
      } catch (Exception ex)
      {
          isJSONObj = false;
      }

      try
      {
          if (isJSONObj)
            {
                if (ob.getString("label").equalsIgnoreCase(label))
                    retK = ob.getString("value");
            }
            else
            {
                JSONArray jsArrEnum = new JSONArray(jsonEnumVals);
                for (int i = 0; i < jsArrEnum.length(); i++)
                {
                    JSONObject tmp = jsArrEnum.getJSONObject(i);

                    if (tmp.getString("label").equalsIgnoreCase(label))
                    {
                        retK = tmp.getString("value");
                        break;
                    }
                }
            }
      }
      catch(Exception ex)
      {
          Log.e(CardData.class.getSimpleName(),
              "getCustFieldValueFromEnum E: " +  ex.getMessage());
      }

      return retK;
  }

  private String[] suiteRequestSendFile(Context ctx, String url, String data)
  {
      String ret[] = new String[2];

      RestClient client = new RestClient(url);

      client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

      try
      {
          client.setJSON(
              "method=set_note_attachment&input_type=JSON&response_type=JSON&rest_data=" +
                  URLEncoder.encode(data, "UTF-8"));

      client.setUsedSelfSignedCertificat(true);

      client.execute(3);
      String resp = client.getResponse();
      int code = client.getResponseCode();

      Log.d(CardData.class.getSimpleName(), "suiteRequestSendFile code: " + code + "; resp: " + Utils.subStr(resp,10000,true), 5);
      ret[0] = ""+code;
      ret[1] = resp;
      return ret;
      } catch (Exception ex)
      {
          Log.e(CardData.class.getSimpleName(),
              "suiteRequestSendFile E: " + ex.getMessage());
      }

      return null;
  }

  private boolean suiteAttachFile(Context ctx, String sessId, String userKey, String url,
      String absFilePath, String saveNamePrefix, String idObj,
      String attachDescription, boolean isCRMLead)
  	throws Exception
  {
      if (TextUtils.isEmpty(sessId)) return false;
      try
      {
          String strBase64 = Utils.fileToBase64(absFilePath);

					if (TextUtils.isEmpty(strBase64)) return false;

					JSONObject obj = new JSONObject();
					obj.put("assigned_user_id", userKey);
          
					if (isCRMLead)
					{
						obj.put("lead_id", idObj);
					    obj.put("parent_id", idObj);
              obj.put("parent_type", "Leads");
					}
					else
					    obj.put("contact_id", idObj);  //idObj = contacts id
					
					obj.put("name", "BCR file");
          obj.put("description", attachDescription);

          JSONObject jso2 = new JSONObject();
					jso2.put("session", sessId);
          jso2.put("module_name", "Notes");
					jso2.put("name_value_list", obj);

					String jsonStr = jso2.toString();

					String postData = String.format("method=set_entry&input_type=json&response_type=json"+
              "&rest_data=%s", URLEncoder.encode(jsonStr, "UTF-8"));

          url = Crm.getSuiteCrmApiUrl(url);
          /* the session id is kept out of the log */
          Log.d(CardData.class.getSimpleName(),"suiteAttachFile name_value_list: " + obj.toString());

          String resp[] = Crm.suiteRequest(ctx, 3, url, "", postData);

          if (!"200".equalsIgnoreCase(resp[0])) return false;

			JSONObject jResp = new JSONObject(resp[1]);

			String idObjNote = jResp.getString("id");   //note id

			jso2 = new JSONObject();
			JSONObject oNote = new JSONObject();
			oNote.put("id", idObjNote);
			oNote.put("filename", String.format("%s%s", saveNamePrefix, Utils.getFileExt(absFilePath)));
			oNote.put("file", strBase64);
			jso2.put("session", sessId);
			jso2.put("note", oNote);

			jsonStr = jso2.toString();
			String noteStr = oNote.toString();
			Log.d(CardData.class.getSimpleName(), "suiteAttachFile fileData: " +
          ((noteStr.length() > 140) ? noteStr.substring(0, 140) : noteStr), 5);

			resp = suiteRequestSendFile(ctx, url, jsonStr);

                if (!resp[0].equals("200")) return false;
                if (resp[1] == null) return false;

			return true;
      } catch (Exception ex)
      {
          Log.e(CardData.class.getSimpleName(),
              String.format("suiteAttachFile E: %s", ex.getMessage()));
      }

    	return false;
  }

  private String getDescriptionFieldName()
  {
       String crmFldDescription = "";

        try
        {
            for (int i=0; i<cstmItemsList.size(); i++)
            {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;

                SettingItemView item = (SettingItemView)cstmItemsList.get(i);
                String layTags = item.getLayoutTag();

                if (TextUtils.isEmpty(layTags)) continue;

                JSONObject fieldTag = new JSONObject(layTags);
                String fieldName = fieldTag.optString("field", "");
                String crmFldName = fieldTag.optString("crm_field", "");
                if (TextUtils.isEmpty(crmFldName))
                {
                    Log.e(CardData.class.getSimpleName(),
                        "getDescriptionFieldName Error empty CRM Field: " + layTags);
                    continue;
                }

                if ("Description".equalsIgnoreCase(fieldName))
                {
                    crmFldDescription = crmFldName;
                    break;
                }
            }
        } catch (Exception ex)
        {
            Log.e(CardData.class.getSimpleName(),
                "getDescriptionFieldName E: " + ex.getMessage());
        }

        return crmFldDescription;
  }

}
