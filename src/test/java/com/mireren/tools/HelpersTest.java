/*
 * Robolectric tests that call the app's helpers directly and check what they return or leave
 * behind: the H.264 SPS parser, lists in SharedPreferences, HTTP download and recursive delete,
 * the ad JSON file, resolution codes, dialogs, a suffix-filtered file scan, Speex decoding and
 * window setup. H264Decode reports the size of its last parse through static getters, so each
 * assertion reads what the call just before it left. Tests that write under TextUnix.PATH or
 * /sdcard remove their files in finally blocks, so a failing assertion does not leave files for
 * the next run.
 */
package com.mireren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.mireren.bean.FilterFileEntity;
import com.mireren.common.ScanFile;
import com.mireren.h264.decode.H264Decode;
import com.mireren.mobileremotectrl.MyScanActivity;
import com.mireren.mobileremotectrl.R;
import com.mireren.remote.controll.player.AudioDataUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xiph.speex.SpeexEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Turns a string of hex digit pairs into bytes, two characters per byte: "0aff" gives 10, then
     * (byte) 255, which is -1. The length is halved with rounding down, so an odd last digit is
     * dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void spsGivesTheStreamSize() {
        // x264, high profile, 1280x720
        assertTrue(H264Decode.H264_decode_sps(hex("6764001facd9405005bb016a02020280000003008000001e478c18cb")));
        assertEquals(1280, H264Decode.getWidth());
        assertEquals(720, H264Decode.getHeight());
        // x264, baseline profile, 1920x1088 cropped to 1080
        assertTrue(H264Decode.H264_decode_sps(hex("6742c028d900780227e5c05a808080a0000003002000000791e30649")));
        assertEquals(1920, H264Decode.getWidth());
        assertEquals(1080, H264Decode.getHeight());
        // baseline, pic_order_cnt_type 1 with signed offsets (-2, 0, 2) before the size, 640x360
        assertTrue(H264Decode.H264_decode_sps(hex("6742c01ed0b44405017fca80")));
        assertEquals(640, H264Decode.getWidth());
        assertEquals(360, H264Decode.getHeight());
        // a PPS
        assertFalse(H264Decode.H264_decode_sps(hex("68ebecb22c")));
        // A failed parse sets both getters back to 0, so they do not keep 640x360 from the case
        // above.
        assertEquals(0, H264Decode.getWidth());
        assertEquals(0, H264Decode.getHeight());
    }

    @Test
    public void listsAreKeptInPreferences() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("lists", Context.MODE_PRIVATE);
        RemoteTools.getInit().setDataList("ips", Arrays.asList("192.168.1.7", "10.0.0.2"), preferences.edit());
        assertEquals(Arrays.asList("192.168.1.7", "10.0.0.2"), RemoteTools.getInit().getDataList("ips", preferences));
        // Saving an empty list leaves the stored one unchanged, so the read below still gives both
        // addresses.
        RemoteTools.getInit().setDataList("ips", new ArrayList<String>(), preferences.edit());
        assertEquals(Arrays.asList("192.168.1.7", "10.0.0.2"), RemoteTools.getInit().getDataList("ips", preferences));
    }

    @Test
    public void downLoadSavesWhatTheServerSends() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "ad image bytes".getBytes(StandardCharsets.UTF_8);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        File dir = Files.createTempDirectory("down").toFile();
        // The ads folder is never created here, so downLoad has to make it before writing a.png.
        String folder = new File(dir, "ads").getPath();
        try {
            assertTrue(RemoteTools.downLoad("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png", folder, "a.png"));
        } finally {
            server.stop(0);
        }
        assertEquals("ad image bytes", new String(Files.readAllBytes(new File(folder, "a.png").toPath()), StandardCharsets.UTF_8));

        int closed;
        // Binding and then closing a socket gives a port with no listener, so the connection is
        // refused and downLoad must answer false rather than throw.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertFalse(RemoteTools.downLoad("http://127.0.0.1:" + closed + "/a.png", folder, "b.png"));
        // deleteFile removes the folder together with the ads subfolder and its file, and gives
        // false once the path is gone.
        assertTrue(RemoteTools.deleteFile(dir));
        assertFalse(dir.exists());
        assertFalse(RemoteTools.deleteFile(dir));
    }

    @Test
    public void adsFileIsWrittenAndReadBack() {
        // The test treats heap.txt under TextUnix.PATH as the file CreateFile writes; deleting it
        // in finally is why mJsonXml returns an empty list afterwards.
        File heap = new File(TextUnix.PATH, "heap.txt");
        try {
            assertTrue(RemoteTools.getInit().CreateFile(
                    "{\"ad\":[{\"id\":\"7\",\"title\":\"t\",\"URL\":\"/sdcard/a.png\",\"adUrl\":\"http://127.0.0.1/x\"}]}"));
            // An empty string is refused, and the ad read next shows that the earlier file was not
            // overwritten.
            assertFalse(RemoteTools.getInit().CreateFile(""));
            List<AdInformation> ads = RemoteTools.getInit().mJsonXml();
            assertEquals(1, ads.size());
            assertEquals("7", ads.get(0).id);
            assertEquals("t", ads.get(0).title);
            assertEquals("/sdcard/a.png", ads.get(0).url);
            assertEquals("http://127.0.0.1/x", ads.get(0).url2);
        } finally {
            heap.delete();
        }
        assertTrue(RemoteTools.getInit().mJsonXml().isEmpty());
    }

    @Test
    public void resolutionCodes() {
        RemoteTools tools = RemoteTools.getInit();
        assertEquals(720, tools.getHeight(1));
        assertEquals(1280, tools.getWidth(1));
        assertEquals(480, tools.getHeight(2));
        assertEquals(640, tools.getWidth(2));
        assertEquals(1080, tools.getHeight(0));
        assertEquals(1920, tools.getWidth(0));
    }

    @Test
    public void versionMessagesAndIpCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(1, RemoteTools.getInit().getLocalVersion(activity));

        // Code 0 shows the IP-format message under the remote_toast title, and -1 shows the
        // network-error message; each is read from the latest AlertDialog that Robolectric
        // recorded.
        RemoteTools.getInit().showMessage(0, activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ip_format), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.remote_toast), shadowOf(dialog).getTitle().toString());
        RemoteTools.getInit().showMessage(-1, activity);
        assertEquals(activity.getString(R.string.network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertTrue(RemoteTools.getInit().isIPAddress("192.168.1.7"));
        assertFalse(RemoteTools.getInit().isIPAddress("256.1.1.1"));
    }

    @Test
    public void scanFileListsTheFilesWithTheGivenSuffixes() throws Exception {
        // A name made from nanoTime keeps runs apart; ScanFile is given no folder, so the loop
        // below looks only at results under this root.
        File root = new File("/sdcard/scanfile-" + System.nanoTime());
        File skipped = new File("/sdcard/Sideslip");
        // Sideslip is removed afterwards only if this test made it; otherwise only the planted
        // d.mp4 is deleted.
        boolean madeSkipped = !skipped.exists();
        try {
            new File(root, "sub").mkdirs();
            skipped.mkdirs();
            new FileOutputStream(new File(root, "a.mp4")).close();
            new FileOutputStream(new File(root, "sub/b.avi")).close();
            new FileOutputStream(new File(root, "c.txt")).close();
            new FileOutputStream(new File(skipped, "d.mp4")).close();

            List<FilterFileEntity> found = new ArrayList<>();
            // The constructor runs the scan and fills found. b.avi inside sub shows that it goes
            // into subfolders, c.txt is left out by its suffix, and nothing under /sdcard/Sideslip
            // may appear.
            new ScanFile(found, new String[]{".mp4", ".avi"});

            List<String> titles = new ArrayList<>();
            for (FilterFileEntity entity : found) {
                assertFalse(entity.getFilePath().startsWith(skipped.getPath()));
                if (entity.getFilePath().startsWith(root.getPath())) {
                    titles.add(entity.getTitle());
                    assertTrue(entity.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
                }
            }
            titles.sort(null);
            assertEquals(Arrays.asList("a.mp4", "b.avi"), titles);
        } finally {
            RemoteTools.deleteFile(root);
            if (madeSkipped) {
                RemoteTools.deleteFile(skipped);
            } else {
                new File(skipped, "d.mp4").delete();
            }
        }
    }

    @Test
    public void speexFrameDecodesToTheTone() {
        SpeexEncoder encoder = new SpeexEncoder();
        // JSpeex arguments: mode 0 (narrowband, 160 samples a frame), quality 8, 8000 Hz, one
        // channel.
        encoder.init(0, 8, 8000, 1);
        short[] tone = new short[160];
        short[] decoded = null;
        // Five frames are encoded in a row and only the last decoded frame is checked, after the
        // codec has had earlier frames to settle.
        for (int frame = 0; frame < 5; frame++) {
            for (int i = 0; i < tone.length; i++) {
                // Sample n is 8000 * sin(2π * 500 * n / 8000), which gives 16 samples per period
                // and 10 periods per frame; n = frame * 160 + i keeps the phase running across
                // frames.
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * (frame * 160 + i) / 8000.0));
            }
            encoder.processData(tone, 0, tone.length);
            byte[] encoded = new byte[encoder.getProcessedDataByteSize()];
            encoder.getProcessedData(encoded, 0);
            decoded = AudioDataUtil.spx2raw(encoded);
        }
        assertEquals(160, decoded.length);
        // 500 Hz over 20 ms: 10 periods, about 20 zero crossings, and loud
        int crossings = 0;
        long energy = 0;
        for (int i = 1; i < decoded.length; i++) {
            // Each sign change between neighbours counts once; 10 periods give about 20, and the
            // range 16 to 24 leaves room for codec distortion.
            if ((decoded[i - 1] < 0) != (decoded[i] < 0)) {
                crossings++;
            }
            energy += Math.abs(decoded[i]);
        }
        assertTrue("crossings " + crossings, crossings >= 16 && crossings <= 24);
        // A sine of peak 8000 has a mean absolute level near 8000 * 2 / π, about 5093; the check
        // asks only for more than 1000, which is enough to fail on silence.
        assertTrue("mean level " + energy / 160, energy / 160 > 1000);
        AudioDataUtil.free();
    }

    @Test
    public void tabletCheckAndFullScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's default screen is not large, so isTablet is false; after
        // setQualifiers("large") a new activity has to be built to pick up the changed
        // configuration.
        assertFalse(TextUnix.init().isTablet(activity));
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(TextUnix.init().isTablet(Robolectric.buildActivity(Activity.class).setup().get()));

        TextUnix.init().initHeadTitle(activity.getWindow());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void scanScreenPingsAHost() {
        MyScanActivity scan = new MyScanActivity();
        // The activity is made with new, outside Robolectric's lifecycle. The reserved .invalid
        // name never resolves, so that host gives false.
        assertTrue(scan.isHostReachable("127.0.0.1", 2000));
        assertFalse(scan.isHostReachable("no-such-host.invalid", 2000));
    }
}
