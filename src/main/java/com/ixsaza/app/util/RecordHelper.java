package com.ixsaza.app.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Records a voice message from the microphone into an AMR file and reports its loudness on the
 * main thread while it records.
 */
public class RecordHelper {

    public interface OnAmplitudeUpdateListener {
        /** amp runs from 0 (silence) to about 12 (loudest). */
        void onAmplitudeUpdate(double amp);
    }

    private static final int POLL_INTERVAL = 150;
    // MediaRecorder's largest amplitude, 32767, maps to about 12.
    private static final double AMPLITUDE_UNIT = 2700.0;

    private MediaRecorder mRecorder;
    private OnAmplitudeUpdateListener mOnAmplitudeUpdateListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            if (mRecorder == null) return;
            if (mOnAmplitudeUpdateListener != null) {
                double amp = 0;
                try {
                    amp = mRecorder.getMaxAmplitude() / AMPLITUDE_UNIT;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mOnAmplitudeUpdateListener.onAmplitudeUpdate(amp);
            }
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    public void setOnAmplitudeUpdateListener(OnAmplitudeUpdateListener listener) {
        mOnAmplitudeUpdateListener = listener;
    }

    /** Starts recording into path; a recording still running is stopped and kept first. */
    public void start(String path) {
        stop(null);
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            mRecorder.start();
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        } catch (Exception e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Stops recording. deletePath, when not null, is a file to throw away (the recording being
     * cancelled); with null the recorded file is kept.
     */
    public void stop(String deletePath) {
        mHandler.removeCallbacks(mPollTask);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
        if (deletePath != null) {
            new File(deletePath).delete();
        }
    }
}
