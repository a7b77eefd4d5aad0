/*
 * Starts the main, about and pad screens under Robolectric and checks the banner, the permission
 * request, where each entry leads and the scan without a network. Banner ads come from heap.txt in
 * TextUnix.PATH, written through RemoteTools.CreateFile, and their images are saved as PNG files
 * in a temp directory made per test. removeAds deletes both after every test, so saved ads never
 * carry into the next one.
 */
package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.mireren.remote.controll.player.PadActivity;
import com.mireren.tools.RemoteTools;
import com.mireren.tools.TextUnix;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final File heap = new File(TextUnix.PATH, "heap.txt");
    /**
     * nanoTime gives each test instance, and JUnit makes one per test method, its own directory.
     */
    private final File images = new File(System.getProperty("java.io.tmpdir"), "ads-" + System.nanoTime());

    @After
    public void removeAds() {
        heap.delete();
        RemoteTools.deleteFile(images);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The size of the image Glide has put into the 320x200 view, once it has: the image fitted
     * into the view, so its shape tells which image it is.
     */
    private static String shownSize(ImageView view) throws InterruptedException {
        // Polls up to 100 times, each time sleeping 50 ms and running 50 ms of main-looper time so
        // Glide's posted result is delivered; about 5 s in all.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Drawable drawable = view.getDrawable();
        // Glide may hand back its own drawable type or a plain BitmapDrawable, and both expose the
        // bitmap.
        Bitmap bitmap = drawable instanceof GlideBitmapDrawable
                ? ((GlideBitmapDrawable) drawable).getBitmap() : ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private String imageFile(String name, int width, int height) throws Exception {
        images.mkdirs();
        // A blank bitmap of the given size saved as PNG; only its shape matters, and its path
        // serves as an ad's URL.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = new File(images, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void bannerShowsTheBundledImageWithoutSavedAds() throws Exception {
        heap.delete();
        Banner banner = start().findViewById(R.id.banner);
        // With no saved ads the banner has one child, the bundled bg_ad; 64x32 fitted into 320x200
        // scales by 5 to 320x160.
        assertEquals(1, banner.getChildCount());
        // bg_ad is 64x32
        assertEquals("320x160", shownSize((ImageView) banner.getChildAt(0)));
    }

    @Test
    public void bannerShowsTheImagesOfTheSavedAds() throws Exception {
        String wide = imageFile("wide.png", 40, 10);
        String tall = imageFile("tall.png", 10, 40);
        // Two ads whose URL fields are the local image paths; id, title and adUrl hold arbitrary
        // values.
        RemoteTools.getInit().CreateFile("{\"ad\":["
                + "{\"id\":\"1\",\"title\":\"a\",\"URL\":\"" + wide + "\",\"adUrl\":\"x\"},"
                + "{\"id\":\"2\",\"title\":\"b\",\"URL\":\"" + tall + "\",\"adUrl\":\"y\"}]}");

        Banner banner = start().findViewById(R.id.banner);

        // One child per ad, with only the first shown at first; after 3 s of looper time the
        // second is shown instead.
        assertEquals(2, banner.getChildCount());
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
        assertEquals(View.GONE, banner.getChildAt(1).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
        // Fitted into 320x200, 40x10 scales by 8 to 320x80 and 10x40 by 5 to 50x200, so each child
        // holds its own ad's image.
        assertEquals("320x80", shownSize((ImageView) banner.getChildAt(0)));
        assertEquals("50x200", shownSize((ImageView) banner.getChildAt(1)));
    }

    @Test
    public void asksForTheDangerousPermissionsNotYetGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // With CAMERA already granted, the request uses code 100 and lists only the other three,
        // in PermissionUtils order; once all four are granted, starting again requests nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    /**
     * Clicks the entry and returns the class of the activity it started, or null when nothing was
     * started or the intent names no component.
     */
    private static Class<?> opened(MainActivity activity, int entry) {
        activity.findViewById(entry).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? null
                : classOf(intent.getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of passing as null.
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachEntryOpensItsScreen() {
        MainActivity activity = start();
        assertEquals(PlayHistoryActivity.class, opened(activity, R.id.tv_history));
        assertEquals(VideoListActivity.class, opened(activity, R.id.tv_local_videoplay));
        assertEquals(LocalRemoteCtrlActivity.class, opened(activity, R.id.tv_local_rtsp));
        assertEquals(MyScanActivity.class, opened(activity, R.id.tv_scan_qrcode));
    }

    @Test
    public void scanWithoutNetworkShowsTheToastAndOpensNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the scan entry starts nothing and shows the not_connect_network
        // toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertNull(opened(activity, R.id.tv_scan_qrcode));
        assertEquals(activity.getString(R.string.not_connect_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheTitleBarBackButtonAndAppName() {
        // The about screen shows the title 关于, a visible bar and back button, and the app name as
        // its content's first child; back finishes it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        View back = about.findViewById(R.id.btn_back);
        assertEquals(View.VISIBLE, about.findViewById(R.id.layout_bar).getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        TextView content = (TextView) ((android.view.ViewGroup) about.findViewById(R.id.layout_content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), content.getText().toString());
        back.performClick();
        assertTrue(about.isFinishing());
        // The pad screen is only checked to set up with a window.
        assertTrue(Robolectric.buildActivity(PadActivity.class).setup().get().getWindow() != null);
    }
}
