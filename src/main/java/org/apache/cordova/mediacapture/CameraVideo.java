/*
 * Records one video in an embedded camera preview and returns it to the caller. onCreate binds
 * views by resource name, wires the flip and record buttons, and requests storage permission if it
 * is missing. A tap on record starts capture into a timestamped file. The listener then hides the
 * flip button, swaps the icon and starts a one-second timer. When recording ends, the file URI
 * becomes the activity result and the activity finishes. The lifecycle methods open, close and
 * release the camera in step with the activity.
 */
package org.apache.cordova.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

public class CameraVideo extends Activity {

    /**
     * This is static, so every instance shares it; onCreate sets it before any resource lookup
     * reads it.
     */
    private static String package_name = "";
    private CameraView cameraView;
    private TextView hTextViewTimer;
    private ImageView camFlipButton;
    private ImageView startStopRecord;

    /**
     * Only the listener sets this to true, once capture has actually begun, so a second tap before
     * that still takes the start branch.
     */
    private boolean mIsRecordingVideo = false;
    private long recordTimer = 0;
    /**
     * The handler is created on the thread that builds the activity, so timer ticks run on the UI
     * thread and may update the label.
     */
    private Handler timerHandler = new Handler();
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout, views and drawables are looked up by name at runtime through getIdentifier,
        // which needs this package name.
        package_name = getApplication().getPackageName();

        setContentView(getApplication().getResources().getIdentifier("camera_video", "layout", package_name));

        cameraView = findViewById(getApplication().getResources().getIdentifier("camera", "id", package_name));
        hTextViewTimer = findViewById(getApplication().getResources().getIdentifier("textViewTimer", "id", package_name));
        camFlipButton = findViewById(getApplication().getResources().getIdentifier("btnFlipCam", "id", package_name));
        startStopRecord = findViewById(getApplication().getResources().getIdentifier("startStopRecord", "id", package_name));

        cameraView.addCameraListener(new Listener());

        camFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.toggleFacing();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!hasPermissions(this, PERMISSIONS_STORAGE)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 112);
            }
        }

        startStopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop branch removes the timer before the counter is reset, so a queued tick
                // cannot overwrite the 00:00 label with an old time.
                if (mIsRecordingVideo) {
                    cameraView.stopVideo();
                    timerHandler.removeCallbacks(recordVideoTimerRunnable);
                    mIsRecordingVideo = false;
                    camFlipButton.setVisibility(View.VISIBLE);
                    addVideo(videoFile);
                    startStopRecord.setImageResource(getApplication().getResources().getIdentifier("bt_record", "drawable", package_name));
                    hTextViewTimer.setText("00:00");
                    recordTimer = 0;
                    cameraView.close();

                } else {
                    // The file name comes from the current epoch milliseconds, so each take gets
                    // its own file in the app's external files directory.
                    videoFile = new File(getApplicationContext().getExternalFilesDir(null),
                            "acme-video-" + new Date().getTime() + ".mp4");
                    cameraView.takeVideo(videoFile);
                }
            }
        });
    }

    /**
     * Each tick adds one second to the counter, shows it and reposts itself, so it repeats until
     * removeCallbacks is called.
     */
    Runnable recordVideoTimerRunnable = new Runnable() {

        @Override

        public void run() {

            recordTimer += 1000;

            hTextViewTimer.setText(formatClock(recordTimer));

            timerHandler.postDelayed(this, 1000);

        }

    };

    public void startRecordVideoTimer() {

        // With zero delay the first tick runs right away, so the label shows 00:01 as soon as
        // recording starts.
        timerHandler.postDelayed(recordVideoTimerRunnable, 0);

    }

    /**
     * Example: 3725000 ms gives seconds 3725, sec 5, minutes 62, min 2 and hour 1, so the result
     * is 01:02:05. 65000 ms is under an hour and gives 01:05. The pattern pads each part to at
     * least two digits.
     */
    private String formatClock(long millis) {

        long seconds = millis / 1000;

        long sec = seconds % 60;

        long minutes = seconds / 60;

        long min = minutes % 60;

        long hour = (minutes / 60) % 60;


        DecimalFormat df = new DecimalFormat("##00");

        if (millis >= 3600 * 1000) {

            return df.format(hour) + ":" + df.format(min) + ":" + df.format(sec);

        } else {

            return df.format(min) + ":" + df.format(sec);
        }

    }

    /**
     * Checks whether all the given permissions are granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // This returns true below Android M or when context or permissions is null. Otherwise it
        // returns false at the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This inserts a media store row that points at the file's absolute path, with an mp4 MIME
     * type and a fixed title.
     */
    private Uri addVideo(File videoFile) {
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.TITLE, "Gravado com Acme Studio");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        return this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    /**
     * The button only requests start or stop; these callbacks drive the recording flag, button
     * states and timer.
     */
    private class Listener extends CameraListener {
        @Override
        public void onCameraError(CameraException exception) {
            super.onCameraError(exception);
            // Errors are only logged with their reason code, and the recording flag and UI are
            // left as they are.
            Log.e("Record:", "Got CameraException #" + exception.getReason());
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            Log.i("Record:", "onVideoRecordingStart!");
            mIsRecordingVideo = true;
            camFlipButton.setVisibility(View.INVISIBLE);
            startStopRecord.setImageResource(getApplication().getResources().getIdentifier("bt_record_pause", "drawable", package_name));
            startRecordVideoTimer();

        }

        @Override
        public void onVideoRecordingEnd() {
            // Returning the recorded file's URI ends this activity, so only one video is taken per
            // launch. The timer stops here too, as recording may end without the stop button.
            timerHandler.removeCallbacks(recordVideoTimerRunnable);
            // The URI is built from videoFile, the field set when recording was requested.
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(videoFile));
            setResult(RESULT_OK, intent);
            finish();
        }

    }

}
