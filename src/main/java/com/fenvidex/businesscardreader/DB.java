/*
 * Android SQLite helper for a business-card app's database. It builds the contact schema: a
 * contact table and child tables linked by a plain contact_id. It also keeps a crm catalog seeded
 * from a string-array resource, a log table of CRM connection accounts, and urls and baner tables.
 * onCreate builds the current schema by calling the same helpers the upgrade path uses. onUpgrade
 * falls through a switch, so every step after the stored version runs in order. fillLogedData
 * copies CRM credentials from shared preferences into log rows. In multi mode it rewrites the
 * saved selection, and CrmData.isMultiMode also decides whether upgrades add extra catalog rows.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DB extends SQLiteOpenHelper {
    /**
     * Public so other code can refer to the file. Changing it makes the helper open a new empty
     * file instead of the existing one.
     */
    public static final String DATABASE_NAME = "BCR_DB_003.db";
    /**
     * Raising this number requires a matching case in onUpgrade, which currently handles stored
     * versions 1 through 13.
     */
    private static final int DATABASE_VERSION = 14;
    private static final String LOG_TAG = "DB";
    /**
     * Kept for the helper's lifetime to read the crm_set_array resource and shared preferences
     * during create and upgrade.
     */
    private Context context;

    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Any exception is logged and swallowed, so the open still completes even if a statement
        // fails. Tables after the failing statement are then not created.
        try {
            Log.d(LOG_TAG, "--- onCreate database ---", 3);

            // date_time is NOT NULL, so every insert must supply it. The other name and company
            // fields may be null.
            db.execSQL("CREATE TABLE contact ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "date_time INTEGER NOT NULL,"
                    + "first_name TEXT,"
                    + "last_name TEXT,"
                    + "middle_name TEXT,"
                    + "extra_name TEXT,"
                    + "suffix_name TEXT,"
                    + "prefix_name TEXT,"
                    + "company TEXT,"
                    + "job_position TEXT,"
                    + "job_department TEXT,"
                    + "note TEXT,"
                    + "source TEXT,"
                    + "sycn_enrichment INTEGER,"
                    + "sycn_crm INTEGER"
                    + ");");

            // contact_id has no foreign-key clause, so deleting a contact does not remove its
            // phone, address, email or other child rows.
            db.execSQL("CREATE TABLE phone ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "number TEXT NOT NULL,"
                    + "type INTEGER"
                    + ");");

            // The address, country, region and city columns have no declared type, so SQLite
            // stores their values without type conversion.
            db.execSQL("CREATE TABLE address ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "type INTEGER NOT NULL,"
                    + "address,"
                    + "country,"
                    + "region,"
                    + "city,"
                    + "zip_code \t    INTEGER "
                    + ");");

            db.execSQL("CREATE TABLE email ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "email TEXT NOT NULL,"
                    + "type INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE web ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "url TEXT NOT NULL,"
                    + "type INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE messenger ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "user_name TEXT NOT NULL,"
                    + "type INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE social_network ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "user_name TEXT NOT NULL,"
                    + "type INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE enrichment ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "all_data TEXT NOT NULL,"
                    + "type INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE location ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER NOT NULL,"
                    + "date_time  INTEGER NOT NULL,"
                    + "provider  \tINTEGER,"
                    + "latitude  \tREAL,"
                    + "longitude \tREAL,"
                    + "altitude  \tREAL,"
                    + "accuracy  \tREAL "
                    + ");");

            // crTableV3 inserts every entry of crm_set_array, including the indexes that upgrades
            // add one at a time through addNewCrmIntoPro.
            crTableUrls(db);

            crTableV3(db);
            updTableV5(db);
            addBanerTable(db);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate; E: " + ex.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, String.format("--- onUpgrade database %d to %d ---", oldVersion, newVersion), 5);

        // The missing breaks are deliberate: execution starts at the stored version and runs every
        // later case. For example, oldVersion 9 adds entries 28 to 33 in order, adds the two log
        // columns and updates row 24. No try/catch is used, so a failing statement aborts the
        // upgrade.
        switch (oldVersion) {
            case 1:
                crTableUrls(db);
            case 2:
                crTableV3(db);
            case 3:
                // Rewrites the provider only for rows whose tp is msdynamicscrm. A failure is
                // logged and the upgrade continues.
                corectProvider(db);
                addGooglesheet(db);
            case 4:
            // Case 4 is empty, so versions 4 and 5 both reach updTableV5.
            case 5:
                updTableV5(db);
            case 6:
                addNewCrmIntoPro(db, 26);
            case 7:
                addBanerTable(db);
            case 8:
                // Row 26 is switched to mlt=1 and lead=0 before entry 27 is appended.
                db.execSQL("update crm set mlt=1,lead=0 where _id = 26;");
                addNewCrmIntoPro(db, 27);
            case 9:
                addNewCrmIntoPro(db, 28);
                addNewCrmIntoPro(db, 29);
            case 10:
                addNewCrmIntoPro(db, 30);
            case 11:
                // These columns are added for installs whose log table was created before the
                // columns existed (before 3 crTableV3 above has just created log with them).
                if (oldVersion > 2) {
                    // ALTER TABLE ADD COLUMN fails if the column already exists, which is why the
                    // version guard above matters. Existing rows receive the '' default.
                    db.execSQL("ALTER TABLE log ADD COLUMN custom_field Text default '';");
                    db.execSQL("ALTER TABLE log ADD COLUMN pred_custom_value Text default '';");
                }
            case 12:
                addNewCrmIntoPro(db, 31);
                addNewCrmIntoPro(db, 32);
            case 13:
                updAmoToOauth(db, 24);
                addNewCrmIntoPro(db, 33);

                // Ends the fall-through chain; a stored version of 14 or higher goes to default
                // and changes nothing.
                break;
            default:
                break;
        }
    }

    public void corectProvider(SQLiteDatabase db){
        Log.d(LOG_TAG,"corectProvider;",5);
        try{
            db.execSQL("update crm set provider = 'bcr2crm' where tp='msdynamicscrm';");
        }catch(Exception e){
            Log.e(LOG_TAG,"corectProvider;E "+e.getMessage());
        }
    }

    /**
     * IF NOT EXISTS lets this run from both onCreate and the version-1 upgrade without error when
     * the table is already there.
     */
    public void crTableUrls(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS urls ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_id INTEGER NOT NULL,"
                + "img  \tTEXT,"
                + "audio\tTEXT,"
                + "s3_img \tTEXT,"
                + "s3_audio TEXT"
                + ");");
    }

    /**
     * Drops and recreates crm, so every earlier crm row and flag change is replaced by the
     * resource array contents. log uses IF NOT EXISTS, so existing accounts stay and fillLogedData
     * appends to them.
     */
    public void crTableV3(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- crTableV3 ---", 3);

        db.execSQL("drop TABLE if exists crm;");
        db.execSQL("CREATE TABLE crm ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name  TEXT not null default '',"
                + "def_url  TEXT not null default '',"
                + "tp TEXT not null default '',"
                + "provider TEXT not null default 'bcr2crm',"
                + "psw_url TEXT not null default '',"
                + "show_login integer not null default 1,"
                + "custom_url integer not null default 1,"//custom данный url можно изменять
                + "mlt integer not null default 1,"
                + "lead integer not null default 1,"
                + "arr INTEGER NOT NULL default 0,"
                + "active INTEGER NOT NULL Default 0"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS log ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "crm_id INTEGER NOT NULL,"
                + "nameConn TEXT,"
                + "key TEXT default '',"
                + "url  TEXT not null default 'http://',"
                + "login  TEXT default '',"
                + "psw  TEXT default '',"
                + "sec_key  TEXT default '',"
                + "is_lead  INTEGER not null default 0,"
                + "logged INTEGER NOT NULL default 0,"
                + "tmp1  INTEGER default 0,"
                + "tmp2\tTEXT Default '',"
                + "custom_field Text default '',"
                + "pred_custom_value Text default ''"
                + ");");

        // Each array entry is spliced verbatim as the values list. Its fields must line up with
        // the nine listed columns, _id first.
        String[] str = this.context.getResources().getStringArray(R.array.crm_set_array);
        // An exception on any insert skips the remaining inserts and fillLogedData, but the tables
        // already exist by then.
        try {
            for (String temp : str) {
                db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);", temp));
            }
            fillLogedData(db,CrmData.isMultiMode());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "--- crTableV3 ---" + "E " + ex.getMessage());
        }
    }

    /**
     * Adjusts seeded rows 1 and 16. If either row is absent, its update matches nothing and no
     * error is raised.
     */
    public void updTableV5(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- updTableV5 ---", 3);

        db.execSQL("update crm set show_login=0, mlt=1, custom_url=0, def_url='http://',psw_url='https://cardapp.example/files/images/bitrix_get_webhook_url_example.jpg' where _id = 1;");
        db.execSQL("update crm set mlt = 1 where _id = 16;");
    }

    public void fillLogedData(SQLiteDatabase db, boolean isPro) {
        Log.d(LOG_TAG, "--- fillLogedData ---", 3);

        Cursor cLoged = null;
        try {
            String name;
            String tp;
            String key;
            String login;
            String pwd;
            String url;
            String secure_key;
            String id;
            String prefix;
            String data2crmKey;
            boolean isData2crm;
            int isLead;
            boolean isNeedLead;
            // 1-based position among crm rows that received a log row. Skipped rows do not advance
            // it.
            int counter = 1;

            //для мульти режима
            String multi = "";
            // Holds the previous multi selection in pro mode. In non-pro mode it is reused for the
            // actcrmtype preference inside the loop.
            String amount = Crm.getPrefsByKey(context, "multi_last_sel");
            boolean isFirst = TextUtils.isEmpty(amount);
            // A non-empty previous selection makes the rebuilt string start with a comma, so
            // positions come out comma-wrapped, e.g. ",2,".
            if (isPro && !isFirst)
                multi += ',';

            cLoged = db.rawQuery(String.format("select _id,name,tp,provider,lead,show_login from crm"), null);
            if (cLoged != null && cLoged.moveToFirst()) {
                do {
                    name = cLoged.getString(cLoged.getColumnIndex("name"));
                    tp = cLoged.getString(cLoged.getColumnIndex("tp"));

                    // Outside pro mode, actcrm and actpremcrm rows are kept only when the
                    // actcrmtype preference equals that row's tp, ignoring case.
                    if (!isPro) {
                        if (tp.equalsIgnoreCase("actcrm") || tp.equalsIgnoreCase("actpremcrm")) {
                            amount = Crm.getPrefsByKey(context, "actcrmtype");
                            if (TextUtils.isEmpty(amount) || !amount.equalsIgnoreCase(tp))
                                continue;
                        }
                    }

                    id = String.valueOf(cLoged.getInt(cLoged.getColumnIndex("_id")));
                    isLead = cLoged.getInt(cLoged.getColumnIndex("lead"));
                    // Pro mode gives each CRM its own preference suffix. For example, "Salesforce
                    // CRM" lowercases to "salesforce crm", loses "crm", trims, and becomes
                    // "_salesforce". Non-pro mode uses the unsuffixed keys.
                    prefix = (isPro ? "_" + name.toLowerCase().replaceAll("crm", "").trim() : "");

                    isData2crm = cLoged.getString(cLoged.getColumnIndex("provider")).equalsIgnoreCase("data2crm");
                    data2crmKey = "";
                    if (isData2crm)
                        data2crmKey = context.getSharedPreferences("Prefs", 0).getString("data2crmkey" + prefix, "");

                    key = Crm.getPrefsByKey(context, "crmKey" + prefix);
                    login = Crm.getPrefsByKey(context, "crmUserName" + prefix);
                    pwd = Crm.getPrefsByKey(context, "crmPwd" + prefix);
                    secure_key = Crm.getPrefsByKey(context, "crmSecureKey" + prefix);
                    url = Crm.getPrefsByKey(context, "crmUrl" + prefix);
                    // Defaults to the crm row's lead column when no need_lead preference has been
                    // saved.
                    isNeedLead = context.getSharedPreferences("Prefs", 0).getBoolean("need_lead" + prefix, isLead == 1 ? true : false);

                    // data2crm rows are accepted on their separate key alone and store it in the
                    // key column. continue skips the login and password checks below.
                    if (isData2crm && !TextUtils.isEmpty(data2crmKey)) {
                        this.addLogAcc(db, Integer.parseInt(id), name, data2crmKey, url, login, pwd, secure_key, isNeedLead ? 1 : 0);
                        // contains is a substring test, so a name that is part of another selected
                        // name also matches.
                        if (isPro && !isFirst && amount.contains(name))
                            multi = String.format("%s%d,", multi, counter);
                        counter++;
                        continue;
                    }

                    // Salesforce is accepted with either a login or a secure key; a password is
                    // not required.
                    if (name.equalsIgnoreCase("Salesforce CRM") && (!TextUtils.isEmpty(login) || !TextUtils.isEmpty(secure_key))) {
                        this.addLogAcc(db, Integer.parseInt(id), name, key, url, login, pwd, secure_key, isNeedLead ? 1 : 0);
                        if (isPro && !isFirst && amount.contains(name))
                            multi = String.format("%s%d,", multi, counter);
                        counter++;
                    } else {
                        // Other CRMs need a password, plus a login when show_login is 1. For
                        // example, show_login 0 with a saved password is accepted even without a
                        // login.
                        if (!((TextUtils.isEmpty(login) && cLoged.getInt(cLoged.getColumnIndex("show_login")) == 1) || TextUtils.isEmpty(pwd))) {
                            this.addLogAcc(db, Integer.parseInt(id), name, key, url, login, pwd, secure_key, isNeedLead ? 1 : 0);
                            if (isPro && !isFirst && amount.contains(name))
                                multi = String.format("%s%d,", multi, counter);
                            counter++;
                            continue;
                        }
                    }
                } while (cLoged.moveToNext());

                // Replaces the saved selection of names with the positions of the matching
                // accounts, and only when a selection existed.
                if (isPro && !isFirst)
                    Crm.savePrefsByKey(context, "multi_last_sel", multi);

            } else
                Log.e(LOG_TAG, "fillLogedData cursor error ");

        } catch (Exception ex) {
            Log.e(LOG_TAG, "fillLogedData E  " + ex.getMessage());
        } finally {
            // The finally block closes the cursor on success, error or an empty result.
            if (cLoged != null)
                cLoged.close();
        }
    }

    /**
     * Values are bound as parameters and logged is fixed at 1. Insert errors are logged, not
     * thrown, so one failing account does not stop the rest.
     */
    private void addLogAcc(SQLiteDatabase db, int id, String crmName, String key, String url, String login, String psw, String secure_key, int isLead) {
        String sql = "insert into log (crm_id,nameConn,key,url,login,psw,sec_key,is_lead,logged) values (?,?,?,?,?,?,?,?,1);";

        try {
            db.execSQL(sql, new Object[]{id, crmName, key, url, login, psw, secure_key, isLead});
        } catch (Exception ex) {
            Log.e(LOG_TAG, "addLogAcc E  " + ex.getMessage());
        }
        // Only the placeholder SQL is logged, never the bound credentials.
        if(Utils.isDebugMode(context))
        Log.d(LOG_TAG, sql);
    }

    /**
     * Static because it needs no context; IF NOT EXISTS lets both onCreate and the version-7
     * upgrade call it.
     */
    public static void addBanerTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS baner ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "baner_id TEXT default '',"
                + "filename TEXT default '',"
                + "ver INTEGER default 0,"
                + "rezerv INTEGER default 0,"
                + "tmp\tTEXT Default ''"
                + ");");
    }

    private void addGooglesheet(SQLiteDatabase db){
        // Outside multi mode the catalog gains no row here.
        if(!CrmData.isMultiMode())
            return;
        try {
            Log.d(LOG_TAG, "addGooglesheet",5);
            // Inserts entry 25 of crm_set_array. A failing insert, such as a duplicate _id, is
            // caught and logged.
            db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);",
                    this.context.getResources().getStringArray(R.array.crm_set_array)[25]));
        }catch (Exception ex){
            Log.e(LOG_TAG,"addGooglesheet E  "+ex.getMessage());
        }
        if(Utils.isDebugMode(this.context))
        Log.d(LOG_TAG, DBManager.testDB("select * from crm where _id > 23"));
    }

    //используем данную функцию для добавления новой продукции в базу для PRO
    private void addNewCrmIntoPro(SQLiteDatabase db,int num){
        // num is an index into crm_set_array. The insert runs only in multi mode, and errors are
        // logged without stopping the upgrade.
        if(!CrmData.isMultiMode())
            return;
        try {
            Log.d(LOG_TAG, "addNewCrmIntoPro",5);
            db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);",
                    this.context.getResources().getStringArray(R.array.crm_set_array)[num]));
        }catch (Exception ex){
            Log.e(LOG_TAG,"addNewCrmIntoPro E  "+ex.getMessage());
        }
        if(Utils.isDebugMode(this.context))
        Log.d(LOG_TAG, DBManager.testDB("select * from crm where _id > " + (num - 1)));
    }

    private void updCrmIntoPro(SQLiteDatabase db,int num){
        if(!CrmData.isMultiMode())
            return;
        Log.d(LOG_TAG, "updCrmIntoPro",5);
        // Same insert as addNewCrmIntoPro but without a try/catch, so any SQL error reaches the
        // caller.
        db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);",
                this.context.getResources().getStringArray(R.array.crm_set_array)[num]));
        if(Utils.isDebugMode(this.context))
        Log.d(LOG_TAG, DBManager.testDB("select * from crm where _id > "+(num-1)));
    }

    public void updAmoToOauth(SQLiteDatabase db,int id){
        Log.d(LOG_TAG, "--- updAmoToOauth ---", 3);
        // Turns off the login field and URL editing for crm row 24.
        db.execSQL("update crm set show_login=0,custom_url=0 where _id = 24;");
    }
}
