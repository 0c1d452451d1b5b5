package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * The voice note of the edit screen: records one file (AAC in MPEG-4, at most MAX_SEC seconds)
 * through MediaRecorder and plays it through MediaPlayer. Every change of state, and every second
 * of a recording, is sent as the local broadcast "aa.audiorec.broadcast" with the int extras
 * "status" (an audioRecEvent ordinal) and "rest_sec" (seconds of recording left).
 */
public class AudioRec {
    private static final String LOG_TAG = "AudioRec";
    private static final int MAX_SEC = 60;

    public enum audioRecEvent {RECORD_START, RECORD_TICK, RECORD_STOP, PLAY_START, PLAY_STOP, CLEAR, ERROR}

    public enum audioRecFileProp {FULLNAME, SIZE}

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private File audioFile = null;
    private int restSec = 0;
    private String strError = "";

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (--restSec <= 0) {
                stopRecord();
                return;
            }
            send(audioRecEvent.RECORD_TICK);
            handler.postDelayed(this, 1000);
        }
    };

    public AudioRec(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isPlaying() {
        return player != null;
    }

    /**
     * A finished recording is on disk; false while recording.
     */
    public boolean isAudioFileExist() {
        return recorder == null && audioFile != null && audioFile.exists();
    }

    public String getStrError() {
        return strError;
    }

    /**
     * FULLNAME gives the file's path, SIZE its length as short readable text ("12 kB").
     */
    public String getAudioFileName(audioRecFileProp prop) {
        if (audioFile == null)
            return "";
        if (prop == audioRecFileProp.SIZE)
            return Formatter.formatShortFileSize(context, audioFile.length());
        return audioFile.getAbsolutePath();
    }

    public void startRecord() {
        if (recorder != null)
            return;
        stopPlaying();
        clearAudioFile(false);
        audioFile = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder rec = new MediaRecorder();
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setOutputFile(audioFile.getAbsolutePath());
            rec.prepare();
            rec.start();
        } catch (Exception e) {
            rec.release();
            error("startRecord", e);
            return;
        }
        recorder = rec;
        restSec = MAX_SEC;
        send(audioRecEvent.RECORD_START);
        handler.postDelayed(tick, 1000);
    }

    /**
     * A recording stopped at once after its start holds nothing: MediaRecorder throws, and the
     * file is deleted.
     */
    public void stopRecord() {
        if (recorder == null)
            return;
        handler.removeCallbacks(tick);
        MediaRecorder rec = recorder;
        recorder = null;
        try {
            rec.stop();
            send(audioRecEvent.RECORD_STOP);
        } catch (Exception e) {
            audioFile.delete();
            error("stopRecord", e);
        } finally {
            rec.release();
        }
    }

    public void startPlaying() {
        if (player != null || !isAudioFileExist())
            return;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(audioFile.getAbsolutePath());
            mp.setOnCompletionListener(p -> stopPlaying());
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            mp.release();
            error("startPlaying", e);
            return;
        }
        player = mp;
        send(audioRecEvent.PLAY_START);
    }

    public void stopPlaying() {
        if (player == null)
            return;
        MediaPlayer mp = player;
        player = null;
        try {
            mp.stop();
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopPlaying E: " + e.getMessage());
        }
        mp.release();
        send(audioRecEvent.PLAY_STOP);
    }

    /**
     * Deletes the recorded file; notify sends the CLEAR broadcast.
     */
    public void clearAudioFile(boolean notify) {
        if (audioFile != null && audioFile.exists())
            audioFile.delete();
        audioFile = null;
        if (notify)
            send(audioRecEvent.CLEAR);
    }

    private void error(String where, Exception e) {
        strError = where + ": " + e.getMessage();
        Log.e(LOG_TAG, strError);
        send(audioRecEvent.ERROR);
    }

    private void send(audioRecEvent event) {
        Intent intent = new Intent("aa.audiorec.broadcast");
        intent.putExtra("status", event.ordinal());
        intent.putExtra("rest_sec", restSec);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
