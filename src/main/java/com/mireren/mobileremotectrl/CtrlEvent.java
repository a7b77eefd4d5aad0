/*
 * Turns touches and key presses on a video view into JSON messages published over MQTT. The
 * constructor records the view's screen bounds once the view is laid out. startCtrlService derives
 * the topic and server host from the stream URL and starts WltMqttService. onTouchEvent and
 * onKeyDown then build messages through touchJson, which publishes them to that topic, so
 * startCtrlService must run first or MQTT_TOPIC is still null.
 */
package com.mireren.mobileremotectrl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrlEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int TYPE_TOUCH = 10;
    public static final int TYPE_KEY = 11;
    /**
     * HOME Key Value
     */
    public static final int KEYCODE_HOME = 3;
    /**
     * BACK Key Value
     */
    public static final int KEYCODE_BACK = 4;
    /**
     * MENu Key Value
     */
    public static final int KEYCODE_MENU = 82;

    private int mViewTop, mViewBottom, mViewLeft, mViewRight;

    private String MQTT_SERVER_IP,MQTT_SERVER_PORT = "1883",MQTT_TOPIC;
    String rtmpPath;
    Activity act;

    public CtrlEvent(Activity activity, final View view) {
        act = activity;
        // Posting defers the read of location and size until after layout. Until then all four
        // bounds are 0, so NormalizeX and NormalizeY turn every coordinate into -1, except exactly
        // 0, which gives 0/0 = NaN.
        view.post(new Runnable() {
            public void run() {
                int[] viewLocation = new int[2];
                view.getLocationOnScreen(viewLocation);
                mViewLeft = viewLocation[0];
                mViewTop = viewLocation[1];
                mViewBottom = mViewTop + view.getHeight();
                mViewRight = mViewLeft + view.getWidth();
            }
        });
    }


    /**
     * 启动控制服务
     *
     * @param rtmpUrl
     */
    public void startCtrlService(String rtmpUrl) {
        rtmpPath = rtmpUrl;
        Log.d("WltMqttService","startCtrlService: "+rtmpUrl);
        // The topic is "id" plus the text between the first and second "id" in the URL, so
        // ".../live/id123" gives "id123". A URL without "id" has no index 1, and this line throws
        // ArrayIndexOutOfBoundsException.
        MQTT_TOPIC = "id" + rtmpUrl.split("id")[1];
        MQTT_SERVER_IP = Uri.parse(rtmpUrl).getHost();
        String clientId = System.currentTimeMillis()+"";
        Log.d("WltMqttService","startCtrlService: " + MQTT_TOPIC + " " + clientId);
        Intent intent = new Intent(act,WltMqttService.class);
        intent.putExtra("ip",MQTT_SERVER_IP);
        intent.putExtra("port",MQTT_SERVER_PORT);
        intent.putExtra("unique_id",clientId);
        intent.putExtra("topic",MQTT_TOPIC);
        act.startService(intent);
    }

    public void onTouchEvent(MotionEvent event) {
        // Because this switches on getAction, other actions, including cancel and those carrying
        // pointer index bits, match no case and send nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchJson(ACTION_DOWN, TYPE_TOUCH, 0, NormalizeX(event.getX()), NormalizeY(event.getY()));
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchJson(ACTION_UP, TYPE_TOUCH, 0, NormalizeX(event.getX()), NormalizeY(event.getY()));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchJson(ACTION_MOVE, TYPE_TOUCH, 0, NormalizeX(event.getX()), NormalizeY(event.getY()));
                break;
            }
        }
    }

    public void onKeyDown(int keyCode) {
        // Key messages carry action 0, the key code in mSourceID and zero coordinates.
        touchJson(0, TYPE_KEY, keyCode, 0, 0);
    }

    /**
     * 归一化
     *
     * @param x
     * @return
     */
    private float NormalizeX(float x) {
        // Maps an in-range x to 0..1 across the view: with left 100 and right 1180, x = 640 gives
        // 540 / 1080 = 0.5. Anything outside the bounds gives -1.
        if (mViewLeft <= x && x <= mViewRight)
            x = (x - mViewLeft) / (mViewRight - mViewLeft);
        else
            x = -1;
        return x;
    }

    /**
     * 归一化
     *
     * @param y
     * @return
     */
    private float NormalizeY(float y) {
        if (mViewTop <= y && y <= mViewBottom)
            y = (y - mViewTop) / (mViewBottom - mViewTop);
        else
            y = -1;
        return y;
    }

    public void touchJson(int action, int type, int keyCode, float x, float y) {
        JSONObject json = new JSONObject();
        try {
            json.put("mAction", action);
            json.put("mDownTime", 0);
            json.put("mEventTime", 0);
            json.put("mMetaState", 0);
            json.put("mX", x);
            json.put("mY", y);
            json.put("mSourceID", keyCode);//keyCode
            json.put("mType", type);

        } catch (JSONException e) {
            // If any put fails, nothing is published.
            return;
        }
        /***** send the touch event *****/
        WltMqttService.publish(json + "\n", MQTT_TOPIC);
    }
}
