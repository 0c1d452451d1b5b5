package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.businesscardreader.EditScreenTest.db;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings' banner is downloaded, recorded in table baner, shown on the main screen and opens its URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void bannerIsDownloadedShownAndOpensItsUrl() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		// the first start's intro, done: the owner's account is used
		ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
		IntroActivity i = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
		i.onIntroDone(null);
		shadowOf(main).receiveResult(intro.intent, shadowOf(i).getResultCode(), null);
		mc.pause().resume();
		View banner = main.findViewById(R.id.advertising);
		// the settings arrive and the banner's file is fetched; the main screen shows it when it comes back
		for (int n = 0; n < 100 && (((android.widget.ImageButton) banner).getDrawable() == null || db("select _id from baner") == null); n++) {
			Thread.sleep(300);
			mc.pause().resume();
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("b1 1 " + Utils.getReklamaFilePath("banner1.png"), db("select baner_id||' '||ver||' '||filename from baner"));

		while (shadowOf(main).getNextStartedActivity() != null) ;
		banner.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.example.com/offer", open.getDataString());
	}
}
