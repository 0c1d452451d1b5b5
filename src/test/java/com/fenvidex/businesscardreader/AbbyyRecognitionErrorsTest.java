package com.fenvidex.businesscardreader;

import com.fenvidex.stubs.AbbyyStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.fenvidex.businesscardreader.AbbyyRecognitionTest.recognise;
import static com.fenvidex.businesscardreader.AbbyyRecognitionTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ABBYY recognition's failures, one app start: the ABBYY service refuses the credentials, then has no credits left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbbyyRecognitionErrorsTest {
	@Test
	public void refusedCredentialsAndNoCreditsEndInTheirMessages() throws Exception {
		MainActivity main = startApp();
		String credentials = Crm.getPrefsByKey(main, "part_set1");
		Crm.savePrefsByKey(main, "part_set1", credentials.replace(AbbyyStub.PASSWORD, "another-password"));
		recognise(main);
		assertEquals(main.getString(R.string.abbyy_autorization_error), ShadowToast.getTextOfLatestToast());

		// the right credentials again (as the settings give them), but the account is out of credits
		Crm.savePrefsByKey(main, "part_set1", credentials);
		AbbyyStub.credits = 0;
		List<String> progress = recognise(main);
		assertTrue(progress.toString(), progress.contains(main.getString(R.string.recognize_msg_not_enough_credits)));
		assertEquals(main.getString(R.string.toast_cant_recognition), ShadowToast.getTextOfLatestToast());
	}
}
