/*
 * Background work for the contact edit screens. GetCampaignData fetches campaigns (Bitrix24
 * sources) from whichever CRM is configured and turns each reply into one shape,
 * {"count":n,"records":[{"id","name"}]}. That result is stored in campaignJSON and handed to
 * endSeekCampaign. ListViewAdapter draws popup list rows, and DeleteFilesFromAmazom removes
 * transferred files by index. MultiCrmSaveContactTask saves to one CRM per run, indexed by
 * currentItemMultiCrmForSave, and then hands control to queueSaveMultiData. The multi-CRM arrays
 * and Amazon fields are shared between the UI thread and these tasks, so they must be set before a
 * task starts.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for edit screens. The nested tasks read and write the fields below from both the main
 * thread and AsyncTask background threads.
 */
public class EditBaseActivity extends HandleKeyboardBaseActivity  {
	
	/**
	 * Last successful campaign lookup in the {"count","records"} shape. It is only assigned in
	 * GetCampaignData.onPostExecute when the fetch returned a non-null object, so a failed lookup
	 * keeps the previous value.
	 */
	private JSONObject campaignJSON;
	
	/**
	 * The next four fields are parallel per-target arrays indexed by currentItemMultiCrmForSave.
	 * All must be allocated with the same length before MultiCrmSaveContactTask runs; otherwise
	 * the index or null access throws inside doInBackground, which only logs it.
	 */
	private String[] multiCrmCheckedItemNameForSave;
	private int currentItemMultiCrmForSave;
	boolean[] arrMultiCrmSaveResultSucc;
	private String[] multiCrmError;
	/**
	 * Text size applied to every row built by ListViewAdapter.getView.
	 */
	float textSize;
	/**
	 * Upper bound for DeleteFilesFromAmazom, which calls deleteFileOnAmazon for indexes 0 to
	 * count-1. Zero means nothing is deleted.
	 */
	private int amazonCountTransferFiles;
	/**
	 * When true, DeleteFilesFromAmazom skips all deletions. It is read when the task runs, not
	 * when the task is created.
	 */
	private boolean isAmazonTransferFileProtect;
	
	/**
	 * Immutable holder pairing a list position with the original image path and its compressed
	 * copy. The constructor is package-private, so only code in this package can create instances.
	 */
	public class ImgInfo {
		private int position;
		private String path;
		private String compressedPath;
		
		public int getPosition() {
			return position;
		}
		public String getPath() {
			return path;
		}
		public String getCompressedPath() {
			return compressedPath;
		}
		ImgInfo(int position, String path, String compressedPath) {
			this.position = position;
			this.path = path;
			this.compressedPath = compressedPath;
		}
	}

	// RU: AsyncTask. Возвращает данные с кампании
	class GetCampaignData extends AsyncTask<Void, Void, Void> {
		/**
		 * jo is the fetched result, and null means failure. count is the number of records kept,
		 * set by the per-CRM method. error optionally replaces the default failure message.
		 */
		JSONObject jo = null;
		Context context;
		String typeCrm;
		int count = 0;
		String error;
		/**
		 * error starts empty so onPostExecute falls back to the generic "campaign not found" text
		 * unless a fetch method sets something more specific.
		 */
		GetCampaignData(Context c, String typeCrm) {
			this.typeCrm = typeCrm;
			this.context = c;
			this.error = "";
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Clearing ErrorLog first ensures any error recorded by the fetch below belongs to
			// this lookup only.
			ErrorLog.Clear();
			updateProgress(true,"");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Suite, Sugar and Fibre share the same SuiteCRM-style REST API. An unrecognised
				// typeCrm leaves jo null, so the user sees the failure toast.
				switch (typeCrm){
					case "salesforcecrm": jo = getSFCampaign(context); break;
					case "suitecrm":
					case "sugarcrm":
					case "fibrecrm": jo = getSuiteCampaign(context); break;
					case "msdynamicscrm": jo = getDynamicsCampaign(context); break;
					case "zohocrm":       jo = getZohoCampaign(context); break;
					case "bitrix24":      jo = getBitrixSource(context); break;
					case "workbookscrm":  jo = getWorkbooksCampaign(context, true); break;
				}
			} catch (Exception e) {
				// Exceptions are swallowed here; jo stays null and onPostExecute reports the
				// failure.
				Log.e("EditBaseActivity", "GetCampaignData E: " + e.getMessage() );
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateProgress(false,"");
			// Failure path: shows the message and reports endSeekCampaign(false, 0).
			if (jo == null) {   // ошибка
				if (TextUtils.isEmpty(error)) error = context.getString(R.string.error_seek_campaign);
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				endSeekCampaign(false, 0);
				return;
			}
			// An empty but valid reply is still stored. For example, a CRM with no campaigns gives
			// count 0, so the user sees the "none found" toast and endSeekCampaign(false, 0) runs.
			campaignJSON = jo;
			if (count == 0) Toast.makeText(context, context.getString(R.string.dont_seek_campaign
						), Toast.LENGTH_LONG).show();
			endSeekCampaign(count > 0, count);  //  обрабаываем результаты проверки
		}

		// RU: SuiteCRM. Возвращает массив данных о кампании
		private JSONObject getSuiteCampaign(Context context) {
			// Logs in on every call to get a fresh session id, then asks get_entry_list for up to
			// 50 Campaigns, newest entered first, with only id and name selected. An empty session
			// id means the login failed and returns null.
			Log.d("EditBaseActivity", "getSuiteCampaign;", 5);
			try {
				String accountName = Crm.getCrmUserName(context);
				String accountPass = Crm.getCrmPassword(context);
				String crmUrl = CrmData.getCrmUrl(context);
				String session_id = Crm.suiteLoginCrm(context, accountName, accountPass, crmUrl, true);
				if (TextUtils.isEmpty(session_id)) return null;
				// Параметры — в формат JSON
				String urlSuiteCrm = Crm.getSuiteCrmApiUrl(crmUrl);
				String request = String.format(
						"{\"session\":\"%s\",\"module_name\":\"Campaigns\",\"query\":\"\",\"order_by\":\"date_entered desc\"," +
								"\"offset\":0,\"select_fields\":[\"id\",\"name\"],\"link_name_to_fields_array\":[]," +
								"\"max_results\":50,\"deleted\":false}", session_id);
				Log.d("EditBaseActivity", "getAviliableModules;   request = " + request, 5);
				// The JSON arguments travel URL-encoded in the rest_data query parameter of a GET
				// request.
				urlSuiteCrm += ("?method=get_entry_list&input_type=json&response_type=json&" +
						"rest_data=" + URLEncoder.encode(request, "UTF-8"));
				Log.d("EditBaseActivity", "suiteSeekCompanyId url: " + urlSuiteCrm);
				// Выполняем запрос
				String[] srvAnsw = Crm.suiteRequest(context, 1, urlSuiteCrm, "", "");
				Log.d("EditBaseActivity", "getSuiteCampaign code: " + srvAnsw[0] + "; resp: " + Utils.subStr(srvAnsw[1], 50, true));
				if (!"200".equalsIgnoreCase(srvAnsw[0])) return null;
				JSONObject jA = new JSONObject(srvAnsw[1]);
				int result_count = jA.optInt("result_count", 0);
				// jB starts with count 0 so the early returns below report success with no
				// records, rather than null.
				JSONObject jB = new JSONObject().put("count", 0);
				if (result_count == 0) return jB;
				// Анализируем результаты   // значения найденой кампании и их код
				JSONArray arr = jA.optJSONArray("entry_list");
				if (arr == null) return jB;
				int result_count2 = arr.length();
				if (result_count2 == 0) return jB;
				JSONArray jACampagn = new JSONArray();
				// Each entry is parsed on its own, and entries missing name_value_list, id or name
				// are skipped. For example, 50 entries with 3 nameless ones give count 47.
				for (int i = 0; i < result_count2; i += 1) {
					try {
						JSONObject job = arr.getJSONObject(i);
						JSONObject j_nvl = job.getJSONObject("name_value_list");
						String id = j_nvl.getJSONObject("id").optString("value", "");
						String name = j_nvl.getJSONObject("name").optString("value", "");
						if (TextUtils.isEmpty(id)) continue;
						if (TextUtils.isEmpty(name)) continue;
						jACampagn.put(jACampagn.length(), new JSONObject().put("id", id).put("name", name));
					} catch (Exception e) {}
				}
				jB.put("records", jACampagn);
				jB.put("count", jACampagn.length());
				Log.d("EditBaseActivity", "getSuiteCampaign js: " + jB.toString());
				// No local count shadows the field here, so this sets GetCampaignData.count
				// directly.
				count = jACampagn.length();
				return jB;
			} catch (Exception e) {
				Log.e("EditBaseActivity", "getSuiteCampaign E: " + e.getMessage());
				return null;
			}
		}

		// RU: salesforce. Возвращает массив данных о кампаниях
		private JSONObject getSFCampaign(Context context) {
			try {
				String tokenOrKey;
				// With the newer authorization the stored key is used as the bearer token.
				// Otherwise a token is obtained by logging in with user name, password and
				// security key.
				if (Utils.isSalesForceNewAuthorize(context)) {
					tokenOrKey = Crm.getCrmKey(context);
				} else {
					tokenOrKey = Crm.salesForceCrmGetToken(context, Crm.getCrmUserName(context),  // token (jsessionId)
							Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
				}
				String url = Crm.getCrmUrl(context);
				if (TextUtils.isEmpty(tokenOrKey)) return null;
				String apiUrl = Crm.getSalesForceCrmApiSaveUrl(url, "services/data/v55.0/query/");
				// SOQL query for active campaigns, latest start date first, capped at 50 rows.
				String q = "?q=SELECT+Id,Name+FROM+Campaign+WHERE+IsActive=TRUE+order+by+startdate+desc+LIMIT+50";
				String FullUrl = apiUrl + q;
				Log.d("EditBaseActivity", "getSFCampaign url: " + FullUrl);
				int code = 0;
				RestClient client = new RestClient(FullUrl);
				client.setEnableTLS_1_1(true);
				client.addHeader("Content-Type", "application/json");
				client.addHeader("accept-charset", "UTF-8");
				client.addHeader("Authorization", "Bearer " + tokenOrKey);
				try {
					// Если токен истёк, то error:
					// [{"message":"Session expired or invalid","errorCode":"INVALID_SESSION_ID"}]
					// и далее прерываемся, попытка обновить токен
					client.execute(1);
				} catch (Exception e) {
					Log.e("EditBaseActivity", "getSFCampaign E1: " + e.getMessage());
					return null;
				}
				code = client.getResponseCode();
				Log.d("EditBaseActivity", "getSFCampaign code: " + code + "; resp: " + client.getResponse());
				String resp = client.getResponse();
				if (code == 200) {
					JSONObject jResult = new JSONObject(resp);
					// This local count shadows the field, which is why the field is assigned
					// explicitly below. The loop walks totalSize entries of records, and if fewer
					// exist getJSONObject throws and the outer catch returns null.
					int count = jResult.getInt("totalSize");
					JSONObject jB = new JSONObject().put("count", count);
					if (count == 0) return jB;
					JSONArray arrRecords = jResult.getJSONArray("records");
					JSONArray jACampagn = new JSONArray();
					for (int i = 0; i < count; i += 1) {
						JSONObject jRecordsFld = arrRecords.getJSONObject(i);
						String id = jRecordsFld.getString("Id");
						String name = jRecordsFld.getString("Name");
						jACampagn.put(jACampagn.length(), new JSONObject().put("id", id).put("name", name));
					}
					jB.put("records", jACampagn);
					Log.d("EditBaseActivity", "getSFCampaign jo: " + jB.toString());
					GetCampaignData.this.count = count;
					return jB;
				} else if (code == 400) {
					// A 400 whose body names INVALID_TYPE gets a "campaigns not supported"
					// message. Any other 400 falls back to the generic message.
					if (resp.contains("\"errorCode\":\"INVALID_TYPE\"")) {
						error = context.getString(R.string.err_campaign_dont_support);
					}
					return null;
				} else if (Utils.isSalesForceNewAuthorize(context) && (code == 401)) {
					if (resp.contains("INVALID_SESSION_ID") || resp.contains("INVALID_HEADER_TYPE")){ // срочно получить новый токен
						String new_token = Crm.salesForceCrmGetTokenNew(context, Crm.getCrmSecurityKey(context));
						if (TextUtils.isEmpty(new_token)) return null;
						return getSFCampaign(context); // повторная попытка
					} else {
						return null;
					}
				} else	{
					return null;
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity", "getSFCampaign E: " + e.getMessage());
				return null;
			}
		}


		// RU: Workbooks. Возвращает массив с данными о кампаниях
		private boolean workbooksSetCredential(Context context, RestClient client, boolean isStartSaving) {
			// The stored key is a JSON object. db_id is read only to require that it is present
			// and numeric. The token goes out as the _authenticity_token parameter and session_id
			// as the Workbooks-Session cookie. Any parse failure records an error in ErrorLog and
			// returns false.
			try {
				String key = CrmData.getCrmKey(context);
				JSONObject json = new JSONObject(key);
				json.getInt("db_id");
				String token = json.getString("token");
				String session_id = json.getString("session_id");
				client.addParam("_authenticity_token", token);
				client.addCookies("Workbooks-Session", session_id);
			} catch (Exception e) {
				ErrorLog.set(0, context.getString(R.string.smartErrDescrActPrem401)
						, "", true, ErrorLog.TypeTask.SAVE);
				return false;
			}
			return true;
		}

		//RU: Читает весь список данных по кампаниям с Workbooks.
		private JSONObject getWorkbooksCampaign(Context context, boolean isFirst) {
			// isFirst permits one re-login. The retry passes false, so a second unsuccessful reply
			// ends in null instead of another login.
			try {
				RestClient client = new RestClient("https://secure.workbooks.com/crm/campaigns.api");
				client.addParam("client", "api");
				client.addParam("api_version", "1");
				workbooksSetCredential(context, client,true);
				client.execute(1);
				int code = client.getResponseCode();
				String resp = client.getResponse();
				Log.d("EditBaseActivity", String.format("getWorkbooksCampaign get: 1st attempt(%s) code: %d  resp: %s", isFirst, code, Utils.subStr(resp, 20000, true)));
				if (code == 200) {
					JSONObject js = new JSONObject(resp);
					if (js.optBoolean("success", false)) {
						JSONObject jsonB = new JSONObject();
						JSONArray jA = js.optJSONArray("data");
						// This resets the outer count field. A successful reply with no data
						// returns {"count":0} without a records key.
						count = 0;
						if (jA != null && jA.length() > 0) {
							count = jA.length();
							JSONArray jACampagn = new JSONArray();
							for (int i = 0; i < count; i += 1) {
								JSONObject job = jA.getJSONObject(i);
								String id = job.getString("id");
								String name = job.getString("name");
								jACampagn.put(jACampagn.length(), new JSONObject().put("id", id).put("name", name));
							}
							jsonB.put("records", jACampagn);
							Log.d("EditBaseActivity", "getWorkbooksCampaign js: " + jsonB.toString());
						}
						jsonB.put("count", count);
						return jsonB;
					} else if (isFirst) {
						String token = Crm.workbooksCrmLogin(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), "");
						if (!TextUtils.isEmpty(token)) {
							return getWorkbooksCampaign(context, false);
						} else{
							return null;
						}
					}
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity", "getWorkbooksCampaign E: " + e.getMessage());
			}

			return null;
		}

		// RU: Dynamics. Возвращает массив данных о кампаниях
		private JSONObject getDynamicsCampaign(Context context) {
			// Queries the Dynamics Web API for all campaigns, newest created first, with no row
			// cap. The id comes from campaignid.
			try {
				String subUrl = "/api/data/v8.1/campaigns?$orderby=createdon desc";
				Log.d("EditBaseActivity", "getDynamicsCampaign  subUrl - " + subUrl);
				String url = Utils.trimEndingW(Crm.getCrmUrl(context));
				String fullUrl = String.format("%s%s", url, subUrl);
				// msDynamicsRequest returns either null or an array of status text and body.
				String[] request_result = Crm.msDynamicsRequest(context, fullUrl, 1, "", "", true);
				if (request_result == null) return null;
				String resp = request_result[1];
				// Unparsable status text becomes 0 and so counts as a failure.
				int code = Utils.strToInt(request_result[0], 0);
				Log.d("EditBaseActivity", String.format("getDynamicsCampaign code: %s;  resp: %s", request_result[0], Utils.subStr(resp, 250, true)));
				if (code != 200) {
					Log.e("EditBaseActivity", String.format("getDynamicsCampaign code <> 200 "));
					return null;
				}
				JSONObject j = new JSONObject(resp);
				JSONArray jArr = j.getJSONArray("value");
				int count = jArr.length();
				JSONObject jB = new JSONObject().put("count", count);
				if (count == 0) return jB;
				JSONArray jACampagn = new JSONArray();
				for (int i = 0; i < count; i += 1) {
					JSONObject job = (JSONObject) jArr.getJSONObject(i);
					String id = job.getString("campaignid");
					String name = job.getString("name");
					jACampagn.put(jACampagn.length(), new JSONObject().put("id", id).put("name", name));
				}
				jB.put("records", jACampagn);
				Log.d("EditBaseActivity", "getDynamicsCampaign js: " + jB.toString());
				GetCampaignData.this.count = count;
				return jB;

			} catch (Exception e) {
				Log.e("EditBaseActivity", "getDynamicsCampaign E: " + e.getMessage());
			}
			return null;
		}

		// RU: Zoho. Возвращает массив данных о кампаниях
		private JSONObject getZohoCampaign(Context context) {
			// Reads the campaigns module through requestToZoho and takes the name from
			// Campaign_Name. An empty data array falls through to the log line and returns null,
			// so it is reported as a failure rather than as count 0.
			Log.d("EditBaseActivity", "getZohoCampaign");
			try {
				String moduleName = "campaigns";
				String result = "";
				String[] strArr = Crm.requestToZoho(context, 1, moduleName, "", null, true);
				if (strArr == null) return null;
				result = strArr[1];
				if (!"200".equals(strArr[0])) return null;  // код != 200

				JSONObject j = new JSONObject(result);
				JSONArray jArr = j.getJSONArray("data");
				if (jArr != null && jArr.length() > 0) {
					int count = jArr.length();
					JSONObject jB = new JSONObject().put("count", count);
					if (count == 0) return jB;
					JSONArray jACampagn = new JSONArray();
					for (int i = 0; i < count; i += 1) {
						JSONObject job = (JSONObject) jArr.getJSONObject(i);
						String id = job.getString("id");
						String name = job.getString("Campaign_Name");
						jACampagn.put(jACampagn.length(), new JSONObject().put("id", id).put("name", name));
					}
					jB.put("records", jACampagn);
					Log.d("EditBaseActivity", "getZohoCampaign js: " + jB.toString());
					GetCampaignData.this.count = count;
					return jB;
				}
				Log.d("EditBaseActivity",String.format("getZohoCampaign cod: %s resp: %s ", strArr[0], strArr[1]));
			} catch(Exception e){
				Log.e("EditBaseActivity", "getZohoCampaig E: " + e.getMessage());
			}
			return null;
		}

		// RU: Получает справочник кампаний с битрикса
		private JSONObject getBitrixSource(Context context) {
			// The Bitrix24 webhook URL is kept in the CRM password field. If no usable URL can be
			// built, an error goes into ErrorLog and the method returns null.
			String urlBitrix = Crm.getCrmPassword(context);
			String fullUrl = Crm.bitrixGetUrlWithWebhook(urlBitrix, false);
			if (TextUtils.isEmpty(fullUrl)) {
				ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error)
						, "", true, ErrorLog.TypeTask.SAVE);
				return null;
			}
			// Lists CRM statuses filtered to ENTITY_ID=SOURCE, sorted by SORT descending. Each
			// source's STATUS_ID and NAME become the id and name of an entry.
			fullUrl += "/crm.status.list/?order%5BSORT%5D=DESC&filter%5BENTITY_ID%5D=SOURCE";
			RestClient client = new RestClient(fullUrl);
			Log.d("EditBaseActivity", "getBitrixSource url: " + Crm.bitrixGetUrlWithWebhook(Crm.getCrmPassword(context), true)
					+ "/crm.status.list/?order%5BSORT%5D=DESC&filter%5BENTITY_ID%5D=SOURCE");
			try {
				client.execute(1);
			} catch (Exception e) {
				Log.e("EditBaseActivity", "getBitrixSource E: " + e.getMessage());
				return null;
			}
			try {
				Log.d("EditBaseActivity", "getBitrixSource code: " + client.getResponseCode() + "; resp: " + client.getResponse());
				int code = client.getResponseCode();
				String resp = client.getResponse();
				if (code == 200) {
					JSONObject jResult = new JSONObject(resp);
					// count comes from total. If total exceeds the number of entries in result,
					// getJSONObject throws and the catch below leads to null.
					int count = jResult.getInt("total"); // total
					JSONObject jB = new JSONObject().put("count", count);
					if (count == 0) return jB;
					JSONArray arrRecords = jResult.getJSONArray("result"); // STATUS_ID, NAME
					JSONArray jACampagn = new JSONArray();
					for (int i = 0; i < count; i += 1) {
						JSONObject jRecordsFld = arrRecords.getJSONObject(i);
						String id = jRecordsFld.getString("STATUS_ID");
						String name = jRecordsFld.getString("NAME");
						jACampagn.put(jACampagn.length(), new JSONObject().put("id", id).put("name", name));
					}
					jB.put("records", jACampagn);
					Log.d("EditBaseActivity", "getBitrixSource js: " + jB.toString());
					GetCampaignData.this.count = count;
					return jB;
				} else if (code == 400) {
					if (resp.contains("\"errorCode\":\"INVALID_TYPE\"")) {
						error = context.getString(R.string.err_campaign_dont_support);
					}
				} else {
					return null;
				}
			}catch(Exception e){
				Log.e("EditBaseActivity","getBitrixSource E0: " + e.getMessage());
			}
			return null;
		}
	}


	/**
	 * Each list string is split by getParsData: true yields the display text, false yields a
	 * numeric code. getItem returns null and getItemId returns 0, so callers must work by
	 * position.
	 */
	public class ListViewAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<String> list;
		public ListViewAdapter(Context context, ArrayList<String> list){
			inflater  = LayoutInflater.from(context);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {

			// Recycles the row view when one is passed in. The row is inflated without a parent,
			// so the layout params set below are the ones that apply.
			if(view == null){
				view = inflater.inflate(R.layout.popup_window_list_item, null);
			}

			TextView tx = (TextView) view.findViewById(R.id.text);

			tx.setText(getParsData(list.get(position),true));
			// A code that isn't numeric parses to 0 and so the row is left-aligned.
			int cod = Utils.strToInt(getParsData(list.get(position), false),0);

			tx.setTextSize(textSize);
			// New params are built on every call so a recycled row that was centered before is
			// reset to left when needed.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,   ViewGroup.LayoutParams.MATCH_PARENT);
			// 5678 - код элемента, выводимого по центру
			if (cod == 5678) {
				tx.setGravity(Gravity.CENTER);
				params.gravity = Gravity.CENTER;
			}
			else {
				tx.setGravity(Gravity.LEFT);
				params.gravity = Gravity.LEFT;
			}

			tx.setLayoutParams(params);

			return view;
		}
	}



	/**
	 * Deletes transferred Amazon files on a background thread. It reads amazonCountTransferFiles
	 * and isAmazonTransferFileProtect when it runs. The pre and post hooks only call super.
	 */
	class DeleteFilesFromAmazom extends AsyncTask<Void, Void, Void> {
		Context context;
		DeleteFilesFromAmazom(Context c) { this.context = c; }


		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isAmazonTransferFileProtect) {
				for (int i = 0; i < amazonCountTransferFiles; i += 1)
					deleteFileOnAmazon(i);
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
		}

	}

	/**
	 * Saves the contact to the single target at currentItemMultiCrmForSave and records the
	 * outcome. onPostExecute calls queueSaveMultiData, so every target is handled by one task per
	 * run.
	 */
	class MultiCrmSaveContactTask extends AsyncTask<Void, String, Void> {
		Activity activity;
		public MultiCrmSaveContactTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true,"");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Progress text reads like "<saving text> to <target name>" and is shown through
				// onProgressUpdate on the UI thread.
				String progrMess = String.format("%s to %s", EditBaseActivity.this.getString(R.string.contact_saving)
						 ,multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);
				Log.d("EditBaseActivity", "MultiCrmSaveContactTask doInBackground " + progrMess);
				publishProgress(progrMess);
				boolean saveRes = sendToCrm(); // RU: сохранение в ЦРМ
				// On failure the ErrorLog text is copied into multiCrmError for this target.
				// ErrorLog is then cleared so the next target starts clean. If an exception
				// happens before this line, the slot keeps its previous value (false in a new
				// array).
				arrMultiCrmSaveResultSucc[currentItemMultiCrmForSave] = saveRes;
				if (!saveRes) multiCrmError[currentItemMultiCrmForSave] = ErrorLog.get();
				ErrorLog.Clear();
			} catch (Exception e) {
				Log.e("EditBaseActivity","MultiCrmSaveContactTask doInBackground E: " + e.getMessage() );
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The progress is hidden before queueSaveMultiData, which may start the next save and
			// show it again.
			updateProgress(false, "" ); // RU: убираем прогресс
			queueSaveMultiData();
			return;
		}
		@Override
		protected void onProgressUpdate(String...values) {

			// Runs on the UI thread with the message published from doInBackground.
			Log.d("EditBaseActivity", "MultiCrmSaveContactTask onProgressUpdate " + values[0]);
			updateProgress(true, values[0]);
		}
	}

}
