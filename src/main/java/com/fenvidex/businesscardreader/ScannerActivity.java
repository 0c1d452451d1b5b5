package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * QR scan of the main screen (its request 115): takes one photo with the camera app into
 * BCR/qr_scan.jpg of the app's external files and decodes the QR code in it with ZXing.
 * RESULT_OK carries "content" (the code's text) and "format" (the barcode format, "QR_CODE");
 * without a photo or a code the result is RESULT_CANCELED.
 */
public class ScannerActivity extends Activity {
    private static final String LOG_TAG = "ScannerActivity";
    private static final int TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the camera app is already running.
        if (savedInstanceState != null)
            return;
        try {
            File file = photoFile();
            file.getParentFile().mkdirs();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    "com.fenvidex.businesscardreader.capsulecrm.provider", file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate E: " + e.getMessage());
            finish();
        }
    }

    private File photoFile() {
        return new File(getExternalFilesDir(null), "BCR/qr_scan.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = photoFile();
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            Result result = decode(file);
            if (result != null)
                setResult(RESULT_OK, new Intent().putExtra("content", result.getText())
                        .putExtra("format", result.getBarcodeFormat().name()));
            else
                Toast.makeText(this, R.string.qr_not_found, Toast.LENGTH_LONG).show();
        }
        file.delete();
        finish();
    }

    /**
     * The QR code in the image file, read at most 1600 pixels a side, or null.
     */
    static Result decode(File file) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opts);
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1600)
                opts.inSampleSize *= 2;
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), opts);
            if (bmp == null)
                return null;
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            bmp.recycle();
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels))), hints);
        } catch (Exception e) {
            Log.e(LOG_TAG, "decode E: " + e.getMessage());
            return null;
        }
    }
}
