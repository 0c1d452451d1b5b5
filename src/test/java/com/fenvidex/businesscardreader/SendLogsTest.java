/*
 * Checks the test-connection screen's send-logs button. The day's log must already exist once the
 * screen is set up. The click starts a mail chooser straight away, while the zip's upload happens
 * later off the main thread. The test therefore polls S3Stub for a key built from the bucket, the
 * logs subfolder and the zip's file name. The uploaded bytes must list the day's log and
 * device_info.txt, and must match the zip on disk that the FileProvider URI names.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenvidex.stubs.S3Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day's log file; "send logs" on the test-connection screen zips the logs, uploads the zip to S3 and mails it. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {
	@Test
	public void sendLogsUploadsTheZipAndOpensTheMail() throws Exception {
		Host.start();
		TestConnectActivity a = Robolectric.buildActivity(TestConnectActivity.class).setup().get();
		// The path is built as the log storage path plus the date plus ".log", so it names today's
		// file.
		File day = new File(Log.FULL_STORAGE_PATH + Log.getDate() + ".log");
		assertTrue(day.isFile());

		a.findViewById(R.id.sendLogBtn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// a send (which carries the attachment) that only mail apps take
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// A mailto selector lets only mail apps resolve the intent, while the ACTION_SEND inside
		// still carries EXTRA_STREAM.
		assertEquals(Uri.parse("mailto:"), mail.getSelector().getData());
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stub's key joins bucket name, logs subfolder and the zip's file name, taken from the
		// last segment of the shared URI.
		String key = GlobalVariables.bucketName + "/" + Constants.BUCKET_SUB_DIR_LOGS + zip.getLastPathSegment();
		byte[] held = null;
		// This waits at most 300 rounds of 100 ms, about 30 s. Each round idles the main looper so
		// callbacks posted by the upload thread run.
		for (int i = 0; i < 300 && held == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			held = S3Stub.objects.get(key);
		}
		assertNotNull(key + " not in " + S3Stub.objects.keySet(), held);
		List<String> names = new ArrayList<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(held))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; )
				names.add(e.getName());
		}
		assertTrue(names.toString(), names.contains(day.getName()) && names.contains("device_info.txt"));
		// the mail app may read that zip through the app's FileProvider
		assertEquals("com.fenvidex.businesscardreader.capsulecrm.provider", zip.getAuthority());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The upload must equal the local zip byte for byte. The local file is found in the log
		// folder by the URI's last path segment.
		assertArrayEquals(held, Files.readAllBytes(new File(Log.FULL_STORAGE_PATH, zip.getLastPathSegment()).toPath()));
	}
}
