/*
 * An Android service that holds one static MQTT client (Eclipse Paho's MqttAndroidClient) used for
 * publishing. onCreate records and logs the real screen size. Each onStartCommand reads the broker
 * address, client id, topic and credentials from the intent, and init replaces any earlier client
 * with a new one, then connects if the device has an active network. Other code sends through the
 * static publish method, which does nothing until the client is connected. Incoming messages and
 * connection events are only logged, and onDestroy disconnects and unregisters the client.
 */
package com.mireren.mobileremotectrl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class WltMqttService extends Service{
    public static final String TAG = "WltMqttService";

    /**
     * Static, so publish can be called without a reference to the service instance; each start
     * replaces it.
     */
    private static MqttAndroidClient mClient;
    private String mTopic = "World";


    private MqttConnectOptions mConOpt;
    private static int mScreenWidth;
    private static int mScreenHeight;
    @Override
    public void onCreate() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        //屏幕分辨率
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics (API 17 and up) includes system decorations such as the navigation bar;
        // older versions fall back to getMetrics, which can report a smaller area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        super.onCreate();
        Log.d(TAG, "onCreate;width=" + mScreenWidth + ";height=" + mScreenHeight);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects extras ip, port, unique_id and topic. Each start builds a new client that
        // replaces mClient. A restart of this sticky service after it was killed brings no
        // intent, and so nothing to connect to.
        if (intent == null || intent.getExtras() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String ip = intent.getExtras().getString("ip");
        String port = intent.getExtras().getString("port");
        String unique_id = intent.getExtras().getString("unique_id");
        mTopic = intent.getExtras().getString("topic");
        String password = intent.getExtras().getString("password");
        // A missing password or user, or one shorter than two characters, is replaced by a
        // built-in default before connecting.
        if(password == null || password.length()<2) {
            password = "<mqtt-password>";
        }
        String user = intent.getExtras().getString("user");
        if(user == null || user.length()<2) {
            user = "admin123";
        }
        init(ip,port,mTopic,unique_id,user,password);
        return super.onStartCommand(intent, flags, startId);
    }

    public static void publish(String msg,String topic){
        // QoS 0 sends at most once with no acknowledgement, and retained false means the broker
        // keeps no copy for later subscribers.
        int qos = 0;
        boolean retained = false;
        Log.d(TAG, "publish: " + msg);
        try {
            //参数分别为：主题、消息的字节数组、服务质量、是否在服务器保留断开连接后的最后一条消息
            if (mClient != null && mClient.isConnected()){
                mClient.publish(topic, msg.getBytes(), qos, retained);
            }

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void init(String host,String port,String topic,String unique_id,String user,String password) {
        String serverURI = "tcp://" + host + ":" + port; //服务器地址（协议+地址+端口号）
        Log.d(TAG, "init: " + serverURI);
        // The client being replaced disconnects and lets go of its binding to the MQTT service.
        if (mClient != null) {
            try {
                if (mClient.isConnected()) {
                    mClient.disconnect();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mClient.unregisterResources();
        }
        mClient = new MqttAndroidClient(this, serverURI, unique_id);
        // The callback is set before connecting, so connectComplete and connectionLost are
        // reported from the first connection on.
        mClient.setCallback(mqttCallback); //设置监听订阅消息的回调

        mConOpt = new MqttConnectOptions();
        // With a clean session, the broker discards earlier subscriptions and queued messages for
        // this client id on each connect.
        mConOpt.setCleanSession(true); //清除缓存
        mConOpt.setConnectionTimeout(10); //设置超时时间，单位：秒
        // Under the MQTT keep-alive rule, the broker treats the client as gone after about 1.5
        // times this interval, here 30 seconds, without traffic.
        mConOpt.setKeepAliveInterval(20); //心跳包发送间隔，单位：秒
        mConOpt.setUserName(user); //用户名
        mConOpt.setPassword(password.toCharArray()); //密码

        String msg = "{\"terminal_uid\":\"" + unique_id + "\"}";
        Log.e(this.getClass().getName(),"message是:" + msg);
        doClientConnection();
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopSelf();
        try {
            // A client that never connected (no network, or its service not bound yet) has
            // nothing to disconnect.
            if (mClient != null && mClient.isConnected()) {
                mClient.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        if (mClient != null) {
            mClient.unregisterResources();
        }

        super.onDestroy();
    }

    // 连接MQTT服务器
    private void doClientConnection() {
        // The connect is skipped when the client is already connected or no active network exists,
        // and init makes no later attempt.
        if (!mClient.isConnected() && isConnectIsNormal(this)) {
            try {
                // connect returns at once; the outcome arrives at iMqttActionListener, and until
                // it succeeds isConnected stays false, so publish drops messages.
                mClient.connect(mConOpt, null, iMqttActionListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    // MQTT是否连接成功
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken token) {
            Log.i(TAG, "connect succeed ");

        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            Log.d(TAG, "onFailure="  + exception);
        }
    };

    // MQTT监听并且接受消息
    private MqttCallback mqttCallback = new MqttCallbackExtended() {

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {

            String payload = new String(message.getPayload());
            Log.d(TAG, "messageArrived:" + payload );
            Log.d(TAG, topic + ";qos:" + message.getQos() + ";retained:" + message.isRetained());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.d(TAG, "deliveryComplete " + token);
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.d(TAG, "connectionLost " + cause);
        }

        @Override
        public void connectComplete(boolean b, String s) {
            Log.d(TAG, "connectComplete: " + s);
        }
    };

    /**
     * Returns true when an active network exists and reports itself available; this checks only
     * the local network, not whether the broker can be reached.
     */
    public static boolean isConnectIsNormal(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "MQTT network name：" + name);
            return true;
        } else {
            Log.i(TAG, "MQTT network not valiable");
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(this.getClass().getName(),"onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
