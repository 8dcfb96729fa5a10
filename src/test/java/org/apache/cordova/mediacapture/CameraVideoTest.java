/*
 * Robolectric tests that drive the CameraVideo screen through its views and check what it shows,
 * which permissions it asks for, how the camera follows the screen's lifecycle, how the record
 * button runs the timer, and what the screen returns once a recording stops. Most tests start from
 * launchWithCameras, which registers two cameras, starts the screen and waits until CameraView has
 * opened one. CameraView opens and records on its own thread, so every check that depends on it
 * goes through waitFor, which polls while the main looper runs. Views and drawables are found by
 * resource name, and shown reads which drawable an ImageView was given.
 */
package org.apache.cordova.mediacapture;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.R;
import com.otaliastudios.cameraview.controls.Facing;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraVideoTest {

    /**
     * Every grant, insert statement and resource lookup goes through this application, so the
     * tests read back what the screen did to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithItsViewsAndAsksForStorageOnlyWhenNotGranted() {
        CameraVideo activity = Robolectric.buildActivity(CameraVideo.class).create().get();

        assertTrue(view(activity, "camera") instanceof CameraView);
        assertTrue(view(activity, "textViewTimer") instanceof TextView);
        assertTrue(view(activity, "btnFlipCam") instanceof ImageView);
        // The record button starts with its idle drawable, compared by resource id rather than by
        // drawable instance.
        assertEquals(resource("bt_record"), shown(view(activity, "startStopRecord")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen has to use this exact request code, and it asks for storage alone even though
        // camera and audio are also not granted here.
        assertEquals(112, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A new screen built after the grant checks the permission again and makes no request,
        // which is why getLastRequestedPermission is null.
        activity = Robolectric.buildActivity(CameraVideo.class).create().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void logsTheReasonOfACameraException() throws InterruptedException {
        // With every permission granted but no camera info registered, setup lets CameraView try
        // to open a camera, and the screen's error log is the only result to check.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);

        Robolectric.buildActivity(CameraVideo.class).setup();

        waitFor(() -> ShadowLog.getLogsForTag("Record:").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Got CameraException #6")));
    }

    @Test
    public void followsTheScreenLifecycle() throws InterruptedException {
        ActivityController<CameraVideo> controller = launchWithCameras();
        CameraView camera = view(controller.get(), "camera");
        assertTrue(camera.isOpened());

        // Pausing has to close the camera, and the close happens on CameraView's thread, so it is
        // polled instead of asserted at once.
        controller.pause();
        waitFor(() -> !camera.isOpened());
        controller.stop().destroy();
    }

    @Test
    public void flipsToTheFrontCamera() throws InterruptedException {
        CameraVideo activity = launchWithCameras().get();
        CameraView camera = view(activity, "camera");
        assertEquals(Facing.BACK, camera.getFacing());

        // A single click switches the facing at once, while the camera itself reopens later.
        view(activity, "btnFlipCam").performClick();

        assertEquals(Facing.FRONT, camera.getFacing());
        // Id 1 was registered with facing 1, the front value in Camera.CameraInfo, so this proves
        // the device camera really changed and not just the view's state.
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
    }

    @Test
    public void recordsAndCountsTheSeconds() throws InterruptedException {
        ActivityController<CameraVideo> controller = launchWithCameras();
        CameraVideo activity = controller.get();
        View flip = view(activity, "btnFlipCam");
        TextView timer = view(activity, "textViewTimer");

        view(activity, "startStopRecord").performClick();

        // The flip button is hidden only once recording has actually started on CameraView's
        // thread, so this wait marks the start.
        waitFor(() -> flip.getVisibility() == View.INVISIBLE);
        assertEquals(resource("bt_record_pause"), shown(view(activity, "startStopRecord")));
        // The timer already reads one second when recording starts, before any looper time has
        // passed.
        assertEquals("00:01", timer.getText().toString());
        idleFor(Duration.ofMinutes(1));
        // After one minute of main looper time the minutes field reads 01 or more, so the timer is
        // driven by posted main thread work.
        assertTrue(timer.getText().toString().matches("0[1-9]:\\d\\d"));
        idleFor(Duration.ofHours(1));
        // Past one hour the display adds an hours field, giving hh:mm:ss in place of mm:ss.
        assertTrue(timer.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        // A pause mid-recording closes the camera, which ends the recording and the screen.
        controller.pause();
        waitFor(activity::isFinishing);
        String last = timer.getText().toString();
        idleFor(Duration.ofMinutes(1));
        // Once the screen is finishing, another minute of looper time must leave the text
        // unchanged, so the timer's callbacks have stopped.
        assertEquals(last, timer.getText().toString());
    }

    @Test
    public void stopsRegistersTheVideoAndReturnsItsUri() throws InterruptedException {
        CameraVideo activity = launchWithCameras().get();
        View flip = view(activity, "btnFlipCam");
        View record = view(activity, "startStopRecord");
        record.performClick();
        waitFor(() -> flip.getVisibility() == View.INVISIBLE);

        record.performClick();

        // Stopping resets the timer to 00:00, shows the flip button again and restores the idle
        // record drawable.
        assertEquals("00:00", ((TextView) view(activity, "textViewTimer")).getText().toString());
        assertEquals(View.VISIBLE, flip.getVisibility());
        assertEquals(resource("bt_record"), shown(record));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert must land in the external video collection, holding a fixed title, an
        // mp4 mime type and the file path.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("Gravado com Acme Studio", values.getAsString(MediaStore.Video.Media.TITLE));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        File video = new File(values.getAsString(MediaStore.Video.Media.DATA));
        // The file sits directly in the app's external files directory, with a numeric part
        // between a fixed prefix and the .mp4 extension.
        assertEquals(app.getExternalFilesDir(null), video.getParentFile());
        assertTrue(video.getName().matches("acme-video-\\d+\\.mp4"));

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The screen returns the file's own Uri, built from the same path it inserted.
        assertEquals(Uri.fromFile(video), shadowOf(activity).getResultIntent().getData());
    }

    /**
     * The device's stand-in: grants the permissions, gives Robolectric a back camera (id 0) and a
     * front camera (id 1) with a video profile each, starts the screen and hands the preview its
     * surface.
     */
    private ActivityController<CameraVideo> launchWithCameras() throws InterruptedException {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // Ids 0 and 1 have facing 0 (back) and 1 (front), each with a low quality MPEG-4/H.264
        // profile at 640x480, so CameraView can set up a recorder for either camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW,
                    ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_LOW,
                            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                            1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 1, 44100));
        }
        ActivityController<CameraVideo> controller = Robolectric.buildActivity(CameraVideo.class).setup();
        CameraView camera = view(controller.get(), "camera");
        // CameraView opens its camera on its own thread after setup, so the preview surface is
        // sent only once that has happened.
        waitFor(camera::isOpened);
        SurfaceView preview = camera.findViewById(R.id.surface_view);
        // Robolectric never creates a real surface, so the preview gets a fake surfaceChanged at
        // 640x480, matching the profiles' video size.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        return controller;
    }

    /**
     * CameraView's engine runs on its own thread: idles the main looper in short steps until the
     * condition holds, ten seconds at most.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails the test and a
        // condition that came true on the last step still passes.
        assertTrue(condition.getAsBoolean());
    }

    private static void idleFor(Duration duration) {
        // This moves the main looper's clock forward and runs the tasks that come due, but it does
        // not wait for CameraView's thread.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private <T extends View> T view(Activity activity, String name) {
        // The id is looked up by name at run time, and the result is cast to whatever view type
        // the caller expects.
        return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private int resource(String drawable) {
        return app.getResources().getIdentifier(drawable, "drawable", app.getPackageName());
    }

    /**
     * This reads the resource id that the ImageView's drawable was created from, so tests compare
     * drawables as resource ids.
     */
    private static int shown(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
