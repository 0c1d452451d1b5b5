package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.S3Stub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A voice note recorded, played and deleted on the edit screen; the kept one goes to S3 and its link to the CRM and the urls table. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(a.getMainLooper()).idle();
	}

	/** Record, the microphone gives some sound, stop. */
	static File record(Activity edit) throws Exception {
		click(edit, R.id.recordButton);
		assertEquals(edit.getString(R.string.iconRecordStop), text(edit, R.id.recordButton));
		assertEquals("60 s left", text(edit, R.id.rest_sec));
		File f = new File(GlobalVariables.audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME));
		Files.write(f.toPath(), new byte[3000]);
		click(edit, R.id.recordButton);
		return f;
	}

	@Test
	public void recordPlayDeleteThenUploadTheNote() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "vtigercrm").commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		CrmConnectTest.typeAccount(form, "/vtiger", "secret", R.id.SaveBtn);
		waitFor(form::isFinishing);
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD)).setup().get();

		File note = record(edit);
		assertEquals("Voice note, 3.0 kB", text(edit, R.id.rest_sec));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.playButton).getVisibility());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		click(edit, R.id.playButton);
		assertEquals(edit.getString(R.string.iconPlayStop), text(edit, R.id.playButton));
		click(edit, R.id.playButton);
		assertEquals(edit.getString(R.string.iconPlayStart), text(edit, R.id.playButton));
		click(edit, R.id.recordButton); // delete
		assertFalse(note.exists());
		assertEquals(View.GONE, edit.findViewById(R.id.playButton).getVisibility());

		note = record(edit);
		edit.findViewById(R.id.SaveBtn).performClick();
		waitFor(() -> shownDialog() != null);
		AlertDialog noImage = shownDialog(); // a text card has no picture to upload: skip it
		assertTrue(message(noImage), message(noImage).contains("could not be uploaded"));
		noImage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shownDialog() != null && shownDialog() != noImage);
		assertEquals(edit.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));

		String name = note.getName();
		assertTrue(S3Stub.objects.keySet().stream().anyMatch(k -> k.endsWith("/" + name)));
		List<JSONObject> held = CrmStub.records("vtiger");
		String description = held.get(held.size() - 1).getString("description");
		assertTrue(description, description.contains("https://s3.amazonaws.com/") && description.contains(name));
		try (Cursor c = DBManager.getInstance().openDatabase().rawQuery("select s3_audio from urls", null)) {
			assertTrue(c.moveToLast());
			assertTrue(c.getString(0), c.getString(0).endsWith("/" + name));
		}
	}
}
