/*
 * Checks the play history screen against entries written through PlayHistoryActivity's static save
 * methods before each test. The checks cover newest-first order with repeats moved to the top,
 * rows starting the matching player, deletes that persist, the empty message, and a refresh after
 * returning from a player. Helpers read rows straight from the ListView adapter and tap them
 * through the Robolectric shadow. A final test checks isHostReachable against a local HTTP server
 * and against a port with nothing listening.
 */
package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mireren.bean.PlayHistoryCacheInfo;
import com.mireren.bean.RtspInfo;
import com.mireren.common.ViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryActivityTest {
    static final String RTMP = "rtmp://127.0.0.1:1935/live/id42";
    static final String RTSP = "rtsp://127.0.0.1:554/v0";
    static final String FILE = "/sdcard/Movies/a.mp4";

    private MainActivity main;

    @Before
    public void savePlays() {
        // The saves need a Context, which a set-up MainActivity supplies. The history they write
        // is what every screen later opened in the test reads.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayHistoryActivity.saveRtmpPlayUrl(main, RTMP);
        PlayHistoryActivity.saveRtspPlayUrl(main, RTSP);
        // The local path goes through the RTMP save too, yet it still opens VideoActivity. Saved
        // last, it is listed first.
        PlayHistoryActivity.saveRtmpPlayUrl(main, FILE);
    }

    private static ActivityController<PlayHistoryActivity> open() {
        return Robolectric.buildActivity(PlayHistoryActivity.class).setup();
    }

    private static String rows(PlayHistoryActivity history) {
        ListView list = history.findViewById(R.id.listview1);
        StringBuilder rows = new StringBuilder();
        // Each row is built without a recycled view. Every row must show its time as yyyy-MM-dd
        // HH:mm:ss, or the helper fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.tv_title)).getText()).append('|');
            assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString()
                    .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        return rows.toString();
    }

    private static Intent tap(PlayHistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.listview1);
        shadowOf(list).performItemClick(position);
        // Returns the activity the click started, or null if it started none.
        return shadowOf(history).getNextStartedActivity();
    }

    @Test
    public void listsThePlaysNewestFirstAndMovesARepeatToTheTop() {
        assertEquals(FILE + "|" + RTSP + "|" + RTMP + "|", rows(open().get()));
        PlayHistoryActivity.saveRtmpPlayUrl(main, RTMP);
        // Saving RTMP again moves it to the top instead of adding a fourth row.
        assertEquals(RTMP + "|" + FILE + "|" + RTSP + "|", rows(open().get()));
    }

    @Test
    public void tappingARowOpensItsPlayer() {
        PlayHistoryActivity history = open().get();
        Intent file = tap(history, 0);
        assertEquals(VideoActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(FILE, file.getStringExtra("path"));
        // The RTSP row opens RtspPlayActivity with a 1280x720 size. The other two rows open
        // VideoActivity with the "path" extra.
        Intent rtsp = tap(history, 1);
        assertEquals(RtspPlayActivity.class.getName(), rtsp.getComponent().getClassName());
        RtspInfo info = (RtspInfo) rtsp.getSerializableExtra("RtspInfo");
        assertEquals(RTSP, info.getRtspAddr());
        assertEquals(1280, info.getRtspStreamWidth());
        assertEquals(720, info.getRtspStreamheight());
        Intent rtmp = tap(history, 2);
        assertEquals(VideoActivity.class.getName(), rtmp.getComponent().getClassName());
        assertEquals(RTMP, rtmp.getStringExtra("path"));
    }

    @Test
    public void deleteRemovesTheRowForGood() {
        PlayHistoryActivity history = open().get();
        ListView list = history.findViewById(R.id.listview1);
        // a row recycled from the first place
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(1, ((ViewHolder) row.getTag()).getPosition());
        row.findViewById(R.id.btn_delete).performClick();
        assertEquals(FILE + "|" + RTMP + "|", rows(history));
        // A freshly opened screen shows the same two rows, so the delete reached the saved history
        // and not only the adapter.
        assertEquals(FILE + "|" + RTMP + "|", rows(open().get()));
    }

    @Test
    public void withNoEntriesTheEmptyMessageShows() {
        PlayHistoryActivity history = open().get();
        ListView list = history.findViewById(R.id.listview1);
        for (int i = 0; i < 3; i++) {
            // Each delete removes the current top row, so three deletes at position 0 empty the
            // history.
            list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        }
        PlayHistoryActivity empty = open().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_signal).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.listview1).getVisibility());
        // The screen open during the deletes keeps the message hidden. Only a screen opened on an
        // empty history shows the message and hides the list.
        assertEquals(View.GONE, history.findViewById(R.id.tv_signal).getVisibility());
    }

    @Test
    public void comingBackFromAPlayerShowsWhatItSaved() {
        ActivityController<PlayHistoryActivity> controller = open();
        PlayHistoryActivity history = controller.get();
        // Row 2 is RTMP. Playing it in VideoActivity saves it again, which the resumed screen must
        // then list first.
        Intent rtmp = tap(history, 2);
        controller.pause().stop();
        Robolectric.buildActivity(VideoActivity.class, rtmp).setup().pause().stop().destroy();
        controller.restart().start().resume();
        assertEquals(RTMP + "|" + FILE + "|" + RTSP + "|", rows(history));
        // the row clicks read the list that is shown
        assertEquals(RTMP, tap(history, 0).getStringExtra("path"));

        // RTSP entries are kept in their own list, so only the single RTSP save appears here.
        List<PlayHistoryCacheInfo> rtsp = PlayHistoryActivity.getRtspHistoryList(history);
        assertEquals(1, rtsp.size());
        assertEquals(RTSP, rtsp.get(0).url);
    }

    @Test
    public void hostReachableOnlyWhenAnHttpServerAnswers() throws Exception {
        PlayHistoryActivity history = open().get();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            assertTrue(history.isHostReachable("http://127.0.0.1:" + server.getAddress().getPort() + "/", 2000));
        } finally {
            server.stop(0);
        }
        int closed;
        // Binding and then closing the socket gives a port with nothing listening, so within the
        // 2000 ms limit no server can answer.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertFalse(history.isHostReachable("http://127.0.0.1:" + closed + "/", 2000));
    }
}
