/*
 * Drives the QR scan screen by feeding its open camera synthetic NV21 preview frames that carry a
 * QR code, then checking which player activity the screen starts and with what extras. Helpers
 * read the camera from the ScanView by reflection, build a frame in the camera's own preview size,
 * and poll the main looper until an activity is started. The camera permission must be granted
 * before setup for a camera to be opened. To scan again, a test must cycle the controller through
 * pause, stop, restart, start and resume between frames.
 */
package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mireren.bean.RtspInfo;

import me.devilsen.czxing.view.ScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyScanActivityTest {
    private static void grantCamera() {
        // Tests that call this before setup get an opened camera. The permission test calls it
        // later, so the camera stays closed until that grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The device camera the scan view has open, or null. */
    private static Camera camera(MyScanActivity activity) throws Exception {
        // The field is private to ScanView, so it is read by reflection. It is null whenever no
        // camera is open, which the permission and leave tests rely on.
        Field field = ScanView.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.findViewById(R.id.surface_view_scan));
    }

    /** An NV21 preview frame of the camera's preview size; with text, it shows its QR code. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size, so a
        // 640x480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 gives neutral chroma everywhere. The next fill overwrites only the luma plane with a
        // light value, so the background reads as white.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 235);
        if (text != null) {
            // The code is square and sized to the shorter side less 20 pixels, drawn from offset
            // 10. This leaves a 10-pixel light margin on each side of the shorter dimension; for
            // 640x480 the code spans pixels 10 to 469.
            int side = Math.min(size.width, size.height) - 20;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Only dark modules are written. The index is row times width plus column,
                        // with both shifted by the 10-pixel margin.
                        nv21[(y + 10) * size.width + x + 10] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    /** Hands the camera a frame and waits for what the screen then opens. */
    private static Intent show(MyScanActivity activity, String text) throws Exception {
        shadowOf(camera(activity)).invokePreviewCallback(frame(camera(activity), text));
        // Waits up to about one second (40 × 25 ms), idling the main looper each round so work
        // posted to it runs. It returns the first started activity, or null if nothing opened.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (opened != null) {
                return opened;
            }
        }
        return null;
    }

    @Test
    public void qrCodesOpenTheirPlayers() throws Exception {
        grantCamera();
        ActivityController<MyScanActivity> controller = Robolectric.buildActivity(MyScanActivity.class).setup();
        MyScanActivity activity = controller.get();

        // An RTSP address opens RtspPlayActivity with an RtspInfo carrying the address and a
        // 1280x720 stream size.
        Intent rtsp = show(activity, "rtsp://127.0.0.1:554/v0");
        assertEquals(RtspPlayActivity.class.getName(), rtsp.getComponent().getClassName());
        RtspInfo info = (RtspInfo) rtsp.getSerializableExtra("RtspInfo");
        assertEquals("rtsp://127.0.0.1:554/v0", info.getRtspAddr());
        assertEquals(1280, info.getRtspStreamWidth());
        assertEquals(720, info.getRtspStreamheight());

        // back from the player, the screen scans again
        controller.pause().stop().restart().start().resume();
        // A plain path, and an RTMP address below, both go to VideoActivity as the "path" extra.
        Intent file = show(activity, "/sdcard/Movies/a.mp4");
        assertEquals(VideoActivity.class.getName(), file.getComponent().getClassName());
        assertEquals("/sdcard/Movies/a.mp4", file.getStringExtra("path"));

        controller.pause().stop().restart().start().resume();
        Intent rtmp = show(activity, "rtmp://127.0.0.1:1935/live/id42");
        assertEquals(VideoActivity.class.getName(), rtmp.getComponent().getClassName());
        assertEquals("rtmp://127.0.0.1:1935/live/id42", rtmp.getStringExtra("path"));

        controller.pause().stop().restart().start().resume();
        // A frame with no code opens nothing, so show() runs out its rounds and returns null.
        assertNull(show(activity, null));
    }

    @Test
    public void cameraPermissionIsAskedAndOpensTheCameraWhenGranted() throws Exception {
        MyScanActivity activity = Robolectric.buildActivity(MyScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull(camera(activity));

        // An empty result array grants nothing, so the camera stays closed.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertNull(camera(activity));

        grantCamera();
        // With the permission held and result 0 (PERMISSION_GRANTED), the screen opens and
        // previews the camera and can decode frames.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertNotNull(show(activity, "/sdcard/Movies/a.mp4"));
    }

    @Test
    public void backFinishesAndLeavingClosesTheCamera() throws Exception {
        grantCamera();
        ActivityController<MyScanActivity> controller = Robolectric.buildActivity(MyScanActivity.class).setup();
        MyScanActivity activity = controller.get();
        // Kept before leaving, since the ScanView field is null once the camera is closed.
        Camera camera = camera(activity);
        activity.findViewById(R.id.image_scan_back).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(activity));
        controller.destroy();
    }
}
