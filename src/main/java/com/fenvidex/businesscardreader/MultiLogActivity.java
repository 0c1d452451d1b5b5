/*
 * Lists the saved CRM connections from CrmData in a ListView. Each row has controls to open the
 * connection's settings, rename it or delete it, and a dialog adds a new connection chosen from
 * the available CRMs. The activity and its adapter share one crmlist by reference. refreshList
 * clears and refills that list and reattaches the adapter; it runs on resume, after each database
 * edit, and when a local broadcast with BROADCAST_ACTION arrives. Row controls carry their
 * position as a string tag, and the click handlers parse it back into an index into crmlist.
 * Picking a connection makes it current in CrmData and opens the next screen, which the "Prefs"
 * intent extra decides. Leaving through back or skip records in shared preferences that the intro
 * was shown.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class MultiLogActivity extends ZeroActivity {

    private static final String LOG_TAG = "MultiLogActivity";

	/**
	 * Any local broadcast with this action makes this screen reload its list.
	 */
	public static final String BROADCAST_ACTION = "aa.refresh.list.broadcast";

	public Typeface face = null;

	ListView listView;
	/**
	 * The adapter holds this same list object, so it is always refilled in place and never
	 * replaced.
	 */
	ArrayList<GlobalVariables.CrmInfo> crmlist;
	CrmAdapter crmAdapter;
	Button btSkip;
	Button btCancel;
	BroadcastReceiver br;
	/**
	 * Read from the "Prefs" boolean extra: true opens CrmPreferencesActivity next, false (the
	 * default) opens IntroActivity2Crm.
	 */
	private boolean isNextCrmPreferencesActivity = false;
	/**
	 * Text for the logged mark in each row; it is drawn with the face typeface like the other row
	 * controls.
	 */
	private String signLogged;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_multi_crm);
		signLogged = getString(R.string.iconCheck);

		Intent intent = getIntent();
		if (intent != null)
			isNextCrmPreferencesActivity = intent.getBooleanExtra("Prefs", false);

		face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

		TextView tv = (TextView) findViewById(R.id.addCRM);
		tv.setTypeface(face);

		listView = (ListView)findViewById(R.id.listView);

		Log.d(LOG_TAG, "onCreate", 1);

		crmlist = new ArrayList<>();
		CrmData.fillArray(crmlist, false, false);

		Log.d(LOG_TAG, "crmlist " + crmlist.size(), 1);

		crmAdapter = new CrmAdapter(this, crmlist);

		listView.setAdapter(crmAdapter);

		btSkip = (Button)findViewById(R.id.btnSkip);
		btCancel = (Button)findViewById(R.id.btnCancel);

		// Registered in onCreate and removed in onDestroy, so broadcasts also refresh the list
		// while another screen covers this one.
		br = new BroadcastReceiver() {
			// действия при получении сообщений
			public void onReceive(Context context, Intent intent) {

				refreshList();
				Log.d(LOG_TAG, "BroadcastReceiver");
			}
		};
		// создаем фильтр для BroadcastReceiver
		IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
		// регистрируем (включаем) BroadcastReceiver
		LocalBroadcastManager.getInstance(this).registerReceiver(br, intFilt);
	}


	/**
	 * Refills the shared list in place and sets the adapter again so the ListView rebuilds its
	 * rows, because this adapter's notifyDataSetChanged only logs.
	 */
	private void refreshList()
	{
		Log.d(LOG_TAG,"refreshList ", 5);
		crmlist.clear();
		CrmData.fillArray(crmlist, false, false);
		listView.setAdapter(crmAdapter);
	}

	@Override
	public void onBackPressed()
	{
		Log.d(LOG_TAG,"onBackPressed", 1);

		// Back behaves like the skip button: it marks the intro as shown before closing.
		IntroShowed();
		finish();
	}


	@Override
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(br);

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "onResume", 1);

		// The button reads "continue" once at least one connection is logged, and "skip"
		// otherwise.
		if(CrmData.getCountLoggedCrm() > 0) {
			Button btnSkip = (Button)findViewById(R.id.btnSkip);
			btnSkip.setText(getString(R.string.btn_label_continue));
		}
		else
		{
			Button btnSkip = (Button)findViewById(R.id.btnSkip);
			btnSkip.setText(getString(R.string.skip));
		}
		// Reloads on every resume, so edits made on the screens opened from here show up on
		// return.
		refreshList();
	}


    public void clickSettingLog(View v){

		// The tag is the row position that getView stored as a string.
		int idx = Integer.parseInt((String)v.getTag());
		startSettingActivity(crmlist.get(idx).id, idx);
	}

	/**
	 * If CrmData refuses to make the entry current, nothing opens and the user stays on this
	 * screen. Otherwise the entry's name and id go to the next screen as extras.
	 */
	private void startSettingActivity(int id, int idx)
	{
		boolean setCurrentCRM = CrmData.setCurrentCrm(id);	// устанавливает активное CRM для работы
		if (!setCurrentCRM) {	// проверяем если что то помешало активации

			return;
		}

		Intent i;
		if(isNextCrmPreferencesActivity)
			i = new Intent(this, CrmPreferencesActivity.class);
		else
			i = new Intent(this, IntroActivity2Crm.class);

		i.putExtra("connect_namee", crmlist.get(idx).nameConn);
		i.putExtra("connect_id", crmlist.get(idx).id);

		startActivity(i);
	}

	/**
	 * Same flow as the overload above, but it takes the id and name directly, for an entry known
	 * by id rather than by its list position.
	 */
	private void startSettingActivity(int id, String _nameConn)
	{
		boolean setCurrentCRM = CrmData.setCurrentCrm(id);	// устанавливает активное CRM для работы
		if (!setCurrentCRM) {	// проверяем если что то помешало активации

			return;
		}

		Intent i;
		if(isNextCrmPreferencesActivity)
			i = new Intent(this, CrmPreferencesActivity.class);
		else
			i = new Intent(this, IntroActivity2Crm.class);

		i.putExtra("connect_namee", _nameConn);
		i.putExtra("connect_id", id);

		startActivity(i);
	}

	public void clickEditName(View v)
	{
		Log.d(LOG_TAG, "clickEditName =" + v.getTag(), 1);
		int idx;

		// A missing or non-numeric tag makes the click do nothing.
		try {
			idx = Integer.parseInt((String) v.getTag());

		} catch (Exception e) {
			return;
		}
		// Id and name are read before the dialog opens, so the rename applies to this entry even
		// if crmlist is refilled while the dialog is up.
		final int id = crmlist.get(idx).id;
		final String nameConn = crmlist.get(idx).nameConn;

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		final EditText edittext = new EditText(this);

		dlg.setTitle(R.string.dlg_edit_crm_name_title);
		dlg.setView(edittext);
		edittext.setText(nameConn);

		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String newStr = edittext.getText().toString().trim();
				// The text is trimmed and compared without case, so "Sales " or "SALES" against
				// "Sales" counts as unchanged and nothing is saved.
				if (!newStr.equalsIgnoreCase(nameConn)) // not equal
				{
					Log.d(LOG_TAG, "clickEditName new conn - " + newStr, 1);

					DBManager.changeNameConnTableLog(id, newStr);
					refreshList();
				}
			}
		});

		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}


	public void clickDropLogCrm(View v){

		Log.d(LOG_TAG,"clickDropLogCrm =" + v.getTag(), 1);
		int idx;
		try {
			idx = Integer.parseInt((String)v.getTag());
		} catch (Exception e) {
			return;
		}
		// The id is captured now because the list may be refilled before the user confirms.
		final int id = crmlist.get(idx).id;

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.warning);
		dlg.setMessage(getString(R.string.dlg_sets_will_be_lost));

		dlg.setNegativeButton(R.string.cancel, null);
		dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBManager.deleteFtomTableLog(id);
				refreshList();
			}
		});
		dlg.show();
	}


	public void addCrmClick(View v){

		Log.d(LOG_TAG, "addCrmClick", 1);

		dlgAddCrm(this, null);
    }


    public void onSkipClick(View view) {

		Log.d(LOG_TAG, "onSkipClick", 1);
		IntroShowed();
		finish();
	}

	private void IntroShowed()
	{
		// Writes the flag with commit, which saves synchronously, so it is stored before finish
		// closes the activity.
		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("IntroViewShowed", true);
		spe.commit();
	}

	/**
	 * Reads rows straight from the activity's crmlist and uses the row position as the item id.
	 */
	private class CrmAdapter extends BaseAdapter {
		private static final String LOG_TAG = "CrmAdapter";
		Context context;
		ArrayList<GlobalVariables.CrmInfo> crmAr;
		LayoutInflater lInflater;

		CrmAdapter(Context context, ArrayList<GlobalVariables.CrmInfo> crml) {

			this.context = context;
			this.crmAr = crml;
			lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


			Log.d(LOG_TAG ,"onCreate", 5);
		}

		// кол-во элементов
		@Override
		public int getCount() {
			return crmAr.size();
		}

		// элемент по позиции
		@Override
		public Object getItem(int position) {
			return crmAr.get(position);
		}

		// id по позиции
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Overridden with only a log and no super call, so ListView observers are not told of
		 * changes; refreshList re-sets the adapter instead.
		 */
		@Override
		public void notifyDataSetChanged() {

			Log.d(LOG_TAG,"notifyDataSetChanged()" + crmlist.size(), 1);
		}

		// пункт списка
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// используем созданные, но не используемые view
			TextView tv;
			// A recycled view may still hold another row's data, so every tag, text and typeface
			// below is set again.
			View view = convertView;

				if (view == null) {
					view = lInflater.inflate(R.layout.item_multi_log, parent, false);
				}

				tv = (TextView)view.findViewById(R.id.setting_log);
				// The click handlers read this tag back with Integer.parseInt to find the row in
				// crmlist.
				tv.setTag("" + position);
				tv.setTypeface(face);

				// Not-logged rows get empty text, which also clears a mark left over in a recycled
				// view.
				String sf =(crmAr.get(position).logged)?signLogged:"";
				tv = (TextView)view.findViewById(R.id.sign_logged);
				tv.setTag("" + position);
				tv.setTypeface(face);
				tv.setText(sf);

				tv = (TextView)view.findViewById(R.id.drop_crm);
				tv.setTag("" + position);
				tv.setTypeface(face);

				tv = (TextView)view.findViewById(R.id.edit_crmname);
				tv.setTag("" + position);
				tv.setTypeface(face);

				tv = (TextView)view.findViewById(R.id.crm_name);
				tv.setText(crmAr.get(position).nameConn);
				tv.setTag("" + position);

			return view;
		}
	}

	/**
	 * Builds a single-choice dialog from the list that CrmData.fillArray returns with flags
	 * (false, true). The layout's rb0 shows the first entry, and one radio button is added for
	 * each later entry. The arrays crmArr and crmIdArr keep the same order as the buttons.
	 */
	private void dlgAddCrm(Context context, final DialogInterface.OnClickListener okAction) {

		Log.d(LOG_TAG, "dlgAddCrm");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog is not cancelable, so it closes only through its select or cancel button.
		builder.setCancelable(false);
		builder.setTitle(R.string.app_name);

		final ArrayList<GlobalVariables.CrmInfo> crmlistArr = new ArrayList<GlobalVariables.CrmInfo>();
		CrmData.fillArray(crmlistArr, false, true);

		final String[] crmArr = new String[crmlistArr.size()];
		final int[] crmIdArr = new int[crmlistArr.size()];
		for (int ii = 0; ii < crmlistArr.size(); ii++) {
			crmArr[ii] = crmlistArr.get(ii).nameConn;
			crmIdArr[ii] = crmlistArr.get(ii).id;
		}

		final View dialogView = LayoutInflater.from(context).inflate(R.layout.remind_select_view, null);
		TextView tvRemTime = (TextView) dialogView.findViewById(R.id.tvRemindMessage);
		tvRemTime.setVisibility(View.GONE);

		final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.rg_acc);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
				int index = radioGroup.indexOfChild(radioButton);
				Log.d(LOG_TAG, "dlgSelectRemindTime onCheckedChanged idx " + index);
			}
		});

		// The first entry goes into rb0 and is pre-checked, so a choice exists as soon as the
		// dialog opens.
		RadioButton rb0 = (RadioButton) dialogView.findViewById(R.id.rb0);
		rb0.setText(crmArr[0]);
		rb0.setChecked(true);
		// Added buttons copy rb0's layout params so every option is laid out the same way.
		ViewGroup.LayoutParams layoutParams = rb0.getLayoutParams();
		for (int i = 1; i < crmArr.length; i++) {
			RadioButton rb = new RadioButton(context);
			rb.setLayoutParams(layoutParams);
			rb.setGravity(Gravity.CENTER_VERTICAL);
			rb.setText(crmArr[i]);

			radioGroup.addView(rb);
		}

		builder.setView(dialogView);

		builder.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				int selectedId = radioGroup.getCheckedRadioButtonId();
				View radioButtonSelect = radioGroup.findViewById(selectedId);

				// The checked button's child index in the group maps back into crmArr, crmIdArr
				// and crmlistArr. This relies on rb0 being child 0 and the others being added in
				// list order.
				int index = radioGroup.indexOfChild(radioButtonSelect);
				Log.d(LOG_TAG, "click dlg select  - " + crmIdArr[index]);

				// The chosen CRM's logged state is stored as 1 or 0.
				int logged = (crmlistArr.get(index).logged)?1:0;

				// When the returned value is not negative it is treated as the id of the new row
				// and passed on as the connection id.
				long result = DBManager.changeTableLog(-1, crmIdArr[index], crmArr[index], "", "", "", "", "", "",
						logged, 0, "", "", true);
				if(result>-1)
				{
					refreshList();

					// Uses the id-and-name overload because the new row's position in crmlist is
					// not known here.
					startSettingActivity((int)result, crmArr[index]);
				}
			}
		});
		// addCrmClick passes null, so cancel only dismisses the dialog.
		builder.setNegativeButton(context.getString(R.string.cancel), okAction);
		builder.show();
	}

}
