/*
 * Drives the LAN screen, the RTSP player and the play history end to end under Robolectric,
 * against real loopback peers. startRtspServer launches the Python stub once for the class. Before
 * each test, startPeers starts a Server whose handler records every event and the stream it
 * answered on, opens the audio peer, registers a fake H.264 decoder that keeps each input buffer,
 * and makes the microphone return constant bytes. Tests then poll those shared collections through
 * waitFor, which also runs the main looper so that posted UI work happens. stopPeers frees ports
 * 8897 and 32731 for the next test.
 */
package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mireren.bean.PlayHistoryCacheInfo;
import com.mireren.bean.RtspInfo;
import com.mireren.remote.communication.Server;
import com.mireren.remote.communication.WltScreenEvent;
import com.mireren.rtsp.frame.RtspFrameJni;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The LAN screen and the RTSP player against their peers on 127.0.0.1: the project's own Server
 * (control link 8897, broadcasts on 8899), stubs/rtsp_server.py (H.264 at :554/v0) and an audio
 * socket (32731). MediaCodec, the surface, the microphone and the speaker are Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanRemoteControlTest.Speaker.class)
public class LanRemoteControlTest {
    static final String STREAM = "rtsp://127.0.0.1:554/v0";
    private static Process rtspServer;
    /**
     * Written from the decoder callback and read by the test thread. It is static so the
     * registered lambda can reach it, and startPeers clears it so each test sees only its own
     * frames.
     */
    private static final List<byte[]> decodedFrames = new CopyOnWriteArrayList<>();
    /**
     * Every AudioRecord the app creates, so the release check can require all of them, not just
     * the last.
     */
    private static final Set<AudioRecord> microphones = new java.util.concurrent.CopyOnWriteArraySet<>();

    /** The speaker: records the PCM the app writes to its AudioTrack. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Samples in write order across all tracks, since Robolectric makes one shadow per
         * AudioTrack.
         */
        static final List<Short> played = new CopyOnWriteArrayList<>();

        /**
         * Copies size samples starting at offset and reports all of them written; for example,
         * offset 2 and size 3 take data[2], data[3] and data[4].
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = 0; i < size; i++) {
                played.add(data[offset + i]);
            }
            return size;
        }
    }

    /**
     * Filled by the handler given to Server and read by the test's waits, hence the concurrent
     * lists.
     */
    private final List<WltScreenEvent> serverEvents = new CopyOnWriteArrayList<>();
    /**
     * A set, so a link that delivers many events is stored once.
     */
    private final Set<OutputStream> clientLinks = ConcurrentHashMap.newKeySet();
    private Server server;
    private ServerSocket audioPeer;

    @BeforeClass
    public static void startRtspServer() throws Exception {
        // inheritIO sends the stub's output into the test log; the class cannot start until port
        // 554 accepts.
        rtspServer = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp_server.py").inheritIO().start();
        waitForPort(554);
    }

    @AfterClass
    public static void stopRtspServer() throws Exception {
        // Waits for the process to exit so its port is released before anything else runs.
        rtspServer.destroy();
        rtspServer.waitFor();
    }

    /**
     * Makes up to 100 connect attempts, 100 ms apart, about 10 s in all; each successful probe is
     * closed at once.
     */
    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    @Before
    public void startPeers() throws Exception {
        server = new Server((event, out) -> {
            serverEvents.add(event);
            clientLinks.add(out);
            return 0;
        }, "127.0.0.1");
        // The Server is not reachable until its listener is up, and the events are cleared
        // afterwards so that only the test's own events remain.
        waitForPort(8897);
        serverEvents.clear();
        audioPeer = new ServerSocket();
        // Must precede bind so the port can be rebound while the previous test's socket is still
        // closing.
        audioPeer.setReuseAddress(true);
        audioPeer.bind(new InetSocketAddress("127.0.0.1", 32731));
        // Makes accept fail after 10 s instead of hanging when the app never connects.
        audioPeer.setSoTimeout(10000);
        // Each queued input buffer's remaining bytes are copied out, so decodedFrames holds
        // exactly what the app queued, buffer by buffer.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(200_000, 100, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            decodedFrames.add(frame);
        }));
        // These are static, so without this step the previous test's frames, samples and recorders
        // would remain.
        decodedFrames.clear();
        Speaker.played.clear();
        microphones.clear();
        // the microphone hears 42s
        ShadowAudioRecord.setSourceProvider(record -> {
            microphones.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Every read fills the requested range with 42 and reports it full, so
                    // checkAudio expects nothing but 42s.
                    java.util.Arrays.fill(data, offset, offset + size, (byte) 42);
                    return size;
                }
            };
        });
    }

    /**
     * The NAL type is the low five bits of the byte after a 4-byte start code: 00 00 00 01 67
     * gives 0x67 & 0x1f = 7 (SPS); 8 is PPS, 5 an IDR slice and 1 another slice.
     */
    private static boolean decoded(int nalType) {
        return decodedFrames.stream().anyMatch(f -> f.length > 4 && (f[4] & 0x1f) == nalType);
    }


    @After
    public void stopPeers() throws Exception {
        // Frees 8897 and 32731 so the next test's Server and bind succeed.
        server.stop();
        audioPeer.close();
    }

    /**
     * Runs 200 rounds of 10 ms of looper time plus a 50 ms sleep, at least 12 s, and checks the
     * condition after each idle so that results posted to the main thread count.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private static void broadcast(String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] bytes = message.getBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 8899));
        }
    }

    /**
     * Builds a fresh view per row with getView(i, null, list), expects each row to be a TextView,
     * and ends every row with '|'; two rows read "a|b|".
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('|');
        }
        return rows.toString();
    }

    private long count(WltScreenEvent.Type type) {
        return serverEvents.stream().filter(e -> e.getType() == type).count();
    }

    /** Opens the LAN screen while the Server announces itself, until its row shows. */
    private ActivityController<LocalRemoteCtrlActivity> openLanScreen() throws Exception {
        ActivityController<LocalRemoteCtrlActivity> controller = Robolectric.buildActivity(LocalRemoteCtrlActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listview1);
        server.sendBroadcast("MSG=127.0.0.1###1280###720", 10, 100);
        waitFor("the server's row", () -> list.getAdapter().getCount() > 0);
        return controller;
    }

    @Test
    public void lanScreenListsAnnouncedServersAndOpensTypedAddresses() throws Exception {
        ActivityController<LocalRemoteCtrlActivity> controller = openLanScreen();
        LocalRemoteCtrlActivity lan = controller.get();
        ListView list = lan.findViewById(R.id.listview1);
        Thread.sleep(500);
        broadcast("MSG=127.0.0.2###1920###1080");
        broadcast("HELLO=127.0.0.3");
        broadcast("MSG=127.0.0.4###wide###high");
        waitFor("the second row", () -> list.getAdapter().getCount() > 1);
        // Gives any late row time to appear, so the exact comparison below would catch it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STREAM + "|rtsp://127.0.0.2:554/v0|", rows(list));

        EditText ip = lan.findViewById(R.id.et_ip);
        ip.setText("127.0.0.1");
        // A bare valid IP starts the player with STREAM; with an octet of 300, nothing is started.
        lan.findViewById(R.id.btn_search).performClick();
        RtspInfo typed = (RtspInfo) shadowOf(lan).getNextStartedActivity().getSerializableExtra("RtspInfo");
        assertEquals(STREAM, typed.getRtspAddr());
        ip.setText("300.1.1.1");
        lan.findViewById(R.id.btn_search).performClick();
        assertNull(shadowOf(lan).getNextStartedActivity());

        lan.findViewById(R.id.tv_right).performClick();
        assertEquals(PlayHistoryActivity.class.getName(), shadowOf(lan).getNextStartedActivity().getComponent().getClassName());
        // coming back: the list is rebuilt from new broadcasts
        controller.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        // A datagram that arrives while nothing is bound to 8899 is dropped, so the test waits
        // before announcing again.
        Thread.sleep(500);
        broadcast("MSG=127.0.0.5###1920###1080");
        broadcast("MSG=127.0.0.6###1366###768");
        // (the Server may still be announcing 127.0.0.1 too)
        waitFor("both rows again", () -> rows(list).contains("rtsp://127.0.0.5:554/v0|")
                && rows(list).contains("rtsp://127.0.0.6:554/v0|"));
        controller.pause();
    }

    /** Plays as the window system would: the surface is created and sized once the player asks. */
    private static RtspPlayActivity play(Intent intent) throws Exception {
        // Robolectric creates no surface by itself, so once the player has registered its
        // callback, this calls surfaceCreated on each callback and then reports the view's current
        // size.
        RtspPlayActivity player = Robolectric.buildActivity(RtspPlayActivity.class, intent).setup().get();
        SurfaceView surface = player.findViewById(R.id.surfaceview1);
        waitFor("the surface callback", () -> !shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty());
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
        return player;
    }

    /** The audio link: the peer hears the microphone and sends PCM for the speaker. */
    private void checkAudio() throws Exception {
        // accept waits at most 10 s, the timeout set in startPeers, for the app's audio link; the
        // loop then gathers 64 microphone bytes, since one read may return fewer.
        Socket link = audioPeer.accept();
        link.setSoTimeout(5000);
        byte[] heard = new byte[64];
        int n = 0;
        while (n < heard.length) {
            n += link.getInputStream().read(heard, n, heard.length - n);
        }
        for (byte b : heard) {
            assertEquals(42, b);
        }
        // odd-sized chunks: a sample split between two reads
        link.getOutputStream().write(new byte[]{0x00, 0x10, 0x00});
        link.getOutputStream().flush();
        // The pause lets the three bytes arrive as their own read, which splits the second sample:
        // its low byte 0x00 comes first and its high byte 0x20 later.
        Thread.sleep(200);
        link.getOutputStream().write(new byte[]{0x20});
        link.getOutputStream().flush();
        waitFor("the speaker", () -> Speaker.played.size() >= 2);
        // little-endian samples, turned down by two bits
        assertEquals((short) 0x0400, (short) Speaker.played.get(0));
        assertEquals((short) 0x0800, (short) Speaker.played.get(1));
        link.close();
    }

    /** A peer whose accept queue is full for two seconds: a connect made then waits for its retry, at three. */
    private static ServerSocket busyPeer(int port) throws Exception {
        // A backlog of 1 plus the two sockets opened below leave the accept queue full. After two
        // seconds the task closes and accepts them, and only then can the app's pending connect
        // finish and reach the caller's accept.
        ServerSocket peer = new ServerSocket();
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.1", port), 1);
        peer.setSoTimeout(10000);
        Socket busy = new Socket("127.0.0.1", port);
        Socket busier = new Socket("127.0.0.1", port);
        // The executor's thread runs this once, after the caller has already returned with the
        // peer.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            busy.close();
            busier.close();
            peer.accept().close();
            peer.accept().close();
            return null;
        }, 2, TimeUnit.SECONDS);
        return peer;
    }

    /**
     * Writes a newline to every stream the handler received; any write that succeeds means a link
     * is still open. Returns true when every write fails or no link was recorded.
     */
    private boolean linksClosed() {
        for (OutputStream out : clientLinks) {
            try {
                out.write('\n');
                out.flush();
                return false;
            } catch (Exception closed) {
                // closed
            }
        }
        return true;
    }

    private static List<PlayHistoryCacheInfo> rtspHistory(RtspPlayActivity player) {
        return PlayHistoryActivity.getRtspHistoryList(player);
    }

    /**
     * Picks the announced server's row, plays it, and checks start, decoding, history, touch and
     * key forwarding and two-way audio. After back, it checks that the speaker, the microphones,
     * the control link and the native frame source are all released.
     */
    @Test
    public void playerStreamsControlsAndTalks() throws Exception {
        ActivityController<LocalRemoteCtrlActivity> lanController = openLanScreen();
        LocalRemoteCtrlActivity lan = lanController.get();
        shadowOf((ListView) lan.findViewById(R.id.listview1)).performItemClick(0);
        Intent intent = shadowOf(lan).getNextStartedActivity();
        lanController.pause();

        RtspPlayActivity player = play(intent);
        waitFor("CMD_START", () -> count(WltScreenEvent.Type.CMD_START) == 1);
        // Decoding has started only once the SPS, the PPS and at least one slice have reached the
        // codec.
        waitFor("SPS, PPS and a picture at the codec", () -> decoded(7) && decoded(8) && (decoded(5) || decoded(1)));
        // the frame the size was learned from is decoded again onto the surface
        assertArrayEquals(decodedFrames.get(0), decodedFrames.get(1));
        waitFor("the progress bar to hide", () -> player.findViewById(R.id.progressbar1).getVisibility() == View.GONE);
        // The stream is already in the RTSP history by the time playback shows.
        assertEquals(STREAM, rtspHistory(player).get(0).url);

        SurfaceView surface = player.findViewById(R.id.surfaceview1);
        int[] at = new int[2];
        surface.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // A touch at a quarter of the surface's width and half its height. Scaled to 1000x1000 on
        // the server side it must land near (250, 500), so the position travels as fractions of
        // the surface.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + surface.getWidth() / 4f, at[1] + surface.getHeight() / 2f, 0));
        waitFor("CMD_TOUCH", () -> count(WltScreenEvent.Type.CMD_TOUCH) == 1);
        WltScreenEvent touch = serverEvents.stream().filter(e -> e.getType() == WltScreenEvent.Type.CMD_TOUCH).findFirst().get();
        MotionEvent motion = touch.getSerializedMotionEvent(1000, 1000);
        assertEquals(250, motion.getX(), 5);
        assertEquals(500, motion.getY(), 5);

        player.findViewById(R.id.btn_back).performClick();
        waitFor("CMD_KEY", () -> count(WltScreenEvent.Type.CMD_KEY) == 1);
        assertEquals(4, serverEvents.stream().filter(e -> e.getType() == WltScreenEvent.Type.CMD_KEY).findFirst().get().getSourceID());

        checkAudio();

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // the speaker and the microphone are given back
        waitFor("the track and the recorder to be released", () -> player.rtspPlayHelper.player.getState() == AudioTrack.STATE_UNINITIALIZED
                && microphones.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED));
        // the server ended the client: the link it answered on is closed
        waitFor("the control link to close", this::linksClosed);
        // the native library stopped: no more frames
        assertNull(Executors.newSingleThreadExecutor().submit(() -> new RtspFrameJni().getFrame()).get(5, TimeUnit.SECONDS));
    }

    /**
     * The player is created and left at once while both peers are still busy. The test then checks
     * that no frame follows and that an address without a port still sends audio to port 32731 on
     * its host.
     */
    @Test
    public void leavingAtOnceEndsTheLinksAndAudioGoesToTheStreamHost() throws Exception {
        // both peers are busy, so the phone's links are made after it has left
        server.stop();
        waitForRefused();
        audioPeer.close();
        audioPeer = busyPeer(32731);
        Intent intent = new Intent().putExtra("RtspInfo", new RtspInfo(STREAM, 1280, 720));
        try (ServerSocket control = busyPeer(8897)) {
            Robolectric.buildActivity(RtspPlayActivity.class, intent).setup().get().onBackPressed();
            for (ServerSocket peer : new ServerSocket[]{control, audioPeer}) {
                // Each accept receives the app's queued link once the busy peer frees its queue.
                // Reading must reach end of stream within 5 s; a link left open and silent fails
                // on the read timeout, and one that keeps sending fails the assertion.
                try (Socket link = peer.accept()) {
                    link.setSoTimeout(5000);
                    InputStream in = link.getInputStream();
                    long end = System.currentTimeMillis() + 5000;
                    while (in.read() != -1) {
                        assertTrue("a link is still used", System.currentTimeMillis() < end);
                    }
                }
            }
        }
        // Starts a fresh Server on the default port so stopPeers has one to stop.
        server = new Server(null, "127.0.0.1");
        // no frames either
        assertNull(Executors.newSingleThreadExecutor().submit(() -> new RtspFrameJni().getFrame()).get(5, TimeUnit.SECONDS));

        // an address without a port: the audio still goes to its host
        intent.putExtra("RtspInfo", new RtspInfo("rtsp://127.0.0.1/v0", 1280, 720));
        RtspPlayActivity player = Robolectric.buildActivity(RtspPlayActivity.class, intent).setup().get();
        audioPeer.accept().close();
        player.onBackPressed();
    }

    /**
     * A typed IP plays with working audio and lands in the history; picking the history's first
     * row then reopens the player with the same address.
     */
    @Test
    public void typedAddressTalksAndReplaysInTheRtspPlayer() throws Exception {
        LocalRemoteCtrlActivity lan = Robolectric.buildActivity(LocalRemoteCtrlActivity.class).setup().pause().get();
        ((EditText) lan.findViewById(R.id.et_ip)).setText("127.0.0.1");
        lan.findViewById(R.id.btn_search).performClick();
        RtspPlayActivity player = play(shadowOf(lan).getNextStartedActivity());
        checkAudio();
        waitFor("the history entry", () -> !rtspHistory(player).isEmpty());
        player.onBackPressed();

        PlayHistoryActivity history = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        shadowOf((ListView) history.findViewById(R.id.listview1)).performItemClick(0);
        Intent replay = shadowOf(history).getNextStartedActivity();
        assertEquals(RtspPlayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(STREAM, ((RtspInfo) replay.getSerializableExtra("RtspInfo")).getRtspAddr());
    }

    /**
     * The Server without a handler echoes a touch back as one JSON line and ends a client that
     * sends CMD_STOP. It also sends its announcement even when asked at once, and closes the
     * remaining links on stop.
     */
    @Test
    public void serverEchoesEndsClientsAndBroadcasts() throws Exception {
        server.stop();
        waitForRefused();
        // Bound where the echo Server's announcement is received below.
        DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.255", 8899));
        listener.setSoTimeout(5000);
        Server echo = new Server(null, "127.0.0.1");
        // at once, while the server is still starting
        echo.sendBroadcast("MSG=127.0.0.1###1280###720", 3, 10);
        waitForPort(8897);
        // listener is closed together with both sockets when the block ends.
        try (listener;
             Socket first = new Socket("127.0.0.1", 8897);
             Socket second = new Socket("127.0.0.1", 8897)) {
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            // The position is given as the fractions 0.25 and 0.75, so at 1000 wide the echoed x
            // is 250, and source id 3 comes back unchanged.
            String touch = new WltScreenEvent(new WltScreenEvent.serializeableEvent(1, 2, 0, 0.25f, 0.75f, 0),
                    WltScreenEvent.Type.CMD_TOUCH, 3).toJsonString();
            first.getOutputStream().write(touch.getBytes());
            WltScreenEvent back = WltScreenEvent.fromJsonString(readLine(first.getInputStream()));
            assertEquals(WltScreenEvent.Type.CMD_TOUCH, back.getType());
            assertEquals(3, back.getSourceID());
            assertEquals(250, back.getSerializedMotionEvent(1000, 1000).getX(), 1);

            // CMD_STOP ends only this client: read returns -1 here, while the second link stays
            // open until echo.stop.
            first.getOutputStream().write(new WltScreenEvent(null, WltScreenEvent.Type.CMD_STOP, 0).toJsonString().getBytes());
            assertEquals(-1, first.getInputStream().read());

            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            listener.receive(packet);
            assertEquals("MSG=127.0.0.1###1280###720", new String(packet.getData(), 0, packet.getLength()));

            echo.stop();
            assertEquals(-1, second.getInputStream().read());
        }
        // Waits for the echo Server's port to free up, then starts a default Server for stopPeers.
        waitForRefused();
        server = new Server(null, "127.0.0.1");
    }

    /** Until the stopped server's listener ends (a connection it was already accepting may still get through). */
    private static void waitForRefused() throws Exception {
        // Allows up to 20 accepted connects, 100 ms apart, closing each one. A refused connect
        // ends the wait, and a 21st accepted connect fails the test.
        for (int i = 0; ; i++) {
            try (Socket refused = new Socket("127.0.0.1", 8897)) {
                assertTrue("still listening", i < 20);
                Thread.sleep(100);
            } catch (java.net.ConnectException expected) {
                break;
            }
        }
    }

    /**
     * Reads one byte at a time up to a newline, which is dropped, or to end of stream; the bytes
     * become text only at the end, in the platform charset.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n' && c != -1; ) {
            line.write(c);
        }
        return line.toString();
    }
}
