/*
 * Checks VideoActivity's remote control against a real MQTT broker. Playing an RTMP stream saves
 * it to history and starts WltMqttService with the broker address and a topic taken from the
 * stream path. Touches and the back button are then published as JSON on that topic. A Paho
 * MqttClient subscribes and queues each message as topic, a space, then payload. The broker runs
 * once for the whole class. A local file starts no service and publishes nothing.
 */
package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mireren.bean.PlayHistoryCacheInfo;
import com.mireren.common.CommonCache;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs against Debian's mosquitto on 127.0.0.1:1883, which it starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class RtmpRemoteControlTest {
    /**
     * Shared by every test in the class; created in startBroker and destroyed in stopBroker.
     */
    private static Process broker;
    /**
     * Filled on Paho's callback thread and drained by the test thread, so it is a blocking queue
     * polled with timeouts.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private MqttClient subscriber;

    @BeforeClass
    public static void startBroker() throws Exception {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        // Listens on loopback only and accepts clients without credentials, so the test clients
        // connect without a login.
        Files.write(conf.toPath(), "listener 1883 127.0.0.1\nallow_anonymous true\n".getBytes());
        broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).inheritIO().start();
        // Polls for up to 5 s (50 × 100 ms) and returns once a TCP connection to 1883 succeeds.
        // The probe socket is closed at once.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", 1883)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("mosquitto did not start");
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.destroy();
        // Waits until the process has exited, so the broker is gone when the class finishes.
        broker.waitFor();
    }

    @Before
    public void hostBindsPahoService() {
        // the host's part that Robolectric leaves out: binding hands the client paho's service
        Application app = RuntimeEnvironment.getApplication();
        // The service is built through Robolectric so that its onBind returns a working binder to
        // register for the component.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    private void subscribe(String topic) throws Exception {
        // A nanoTime client id keeps each subscriber distinct, so the broker does not drop one as
        // a duplicate of an earlier connection.
        subscriber = new MqttClient("tcp://127.0.0.1:1883", "test" + System.nanoTime(), new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(topic, (t, message) -> received.add(t + " " + new String(message.getPayload())));
    }

    /** Opens the player as the app does, then starts the service it asked for, as the host does. */
    private static VideoActivity play(String url, String topic) {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("path", url)).setup().get();
        Intent start = shadowOf(video).getNextStartedService();
        assertEquals(WltMqttService.class.getName(), start.getComponent().getClassName());
        assertEquals("127.0.0.1", start.getStringExtra("ip"));
        assertEquals("1883", start.getStringExtra("port"));
        assertEquals(topic, start.getStringExtra("topic"));
        // Flags 0 and start id 1 mimic a first start. Idling the main looper afterwards runs what
        // the service posted.
        Robolectric.buildService(WltMqttService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    private static void touchCentre(VideoActivity video) {
        View view = video.findViewById(R.id.ijkPlayer);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Aiming at the centre of the player view is why the published mX and mY are checked as
        // 0.5.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Touches until the connection is up and the first event arrives. */
    private JSONObject firstTouch(VideoActivity video) throws Exception {
        // The MQTT connection comes up asynchronously, so early touches can go unpublished. Up to
        // 100 rounds of a 50 ms idle, a touch and a 100 ms wait repeat until something arrives.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touchCentre(video);
            String message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null) {
                // The JSON starts after the first space, past the topic the subscriber callback
                // prepended.
                return new JSONObject(message.substring(message.indexOf(' ') + 1));
            }
        }
        throw new AssertionError("nothing was published");
    }

    @Test
    public void rtmpStreamIsSavedAndItsTouchesAndBackKeyArePublished() throws Exception {
        subscribe("id42");
        VideoActivity video = play("rtmp://127.0.0.1:1935/live/id42", "id42");

        List<PlayHistoryCacheInfo> history = (List<PlayHistoryCacheInfo>) CommonCache.get(video)
                .getAsObject(PlayHistoryActivity.RTMP_HISTORY, new ArrayList<PlayHistoryCacheInfo>());
        assertEquals("rtmp://127.0.0.1:1935/live/id42", history.get(0).url);
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_back).getVisibility());

        JSONObject touch = firstTouch(video);
        // 0 is MotionEvent.ACTION_DOWN, the action dispatched by touchCentre.
        assertEquals(0, touch.getInt("mAction"));
        assertEquals(10, touch.getInt("mType"));
        assertEquals(0.5, touch.getDouble("mX"), 0.01);
        assertEquals(0.5, touch.getDouble("mY"), 0.01);
        // Cleared so later touch messages cannot be read as the back-key message.
        received.clear();

        video.findViewById(R.id.btn_back).performClick();
        String key = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(key);
        assertTrue(key.startsWith("id42 "));
        // Skips the five characters of the "id42 " prefix checked above.
        JSONObject back = new JSONObject(key.substring(5));
        assertEquals(11, back.getInt("mType"));
        assertEquals(4, back.getInt("mSourceID"));
        assertEquals(0, back.getDouble("mX"), 0);
        assertEquals(0, back.getDouble("mY"), 0);
        received.clear();

        // a local file: its touches stay on the phone
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        VideoActivity local = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("path", "/sdcard/Movies/a.mp4")).setup().get();
        assertNull(shadowOf(local).getNextStartedService());
        touchCentre(local);
        // A full second with no message shows that the touch was not published.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        subscriber.disconnect();
    }

    @Test
    public void leavingThePlayerStopsItsServiceWhichARestartLeavesIdle() {
        // (an address without a port: the broker is still on its host)
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("path", "rtmp://127.0.0.1/live/id9")).setup();
        // Without a port in the URL, the host part is still sent as the broker address.
        assertEquals("127.0.0.1", shadowOf(video.get()).getNextStartedService().getStringExtra("ip"));
        video.pause().stop().destroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(WltMqttService.class.getName(), stopped.getComponent().getClassName());
        // the system restarts the killed sticky service without the extras
        Robolectric.buildService(WltMqttService.class).create().startCommand(0, 1).destroy();
    }

    @Test
    public void anotherStreamPublishesOnItsOwnTopic() throws Exception {
        subscribe("id7");
        VideoActivity video = play("rtmp://127.0.0.1:1935/live/id7", "id7");
        assertEquals(10, firstTouch(video).getInt("mType"));
        subscriber.disconnect();
    }
}
