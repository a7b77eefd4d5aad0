/*
 * Lists RTSP servers found on the local network and opens the chosen one, or a typed IP address,
 * in RtspPlayActivity. ControlCLient drives discovery: AutoGetIp in onResume starts it, and
 * OnServerInfoComing reports each server, which is added once to the list behind the adapter.
 * onPause stops the broadcast receiver and empties the list, so each return to the screen rebuilds
 * it. The title bar's right-hand text opens the play history.
 */
package com.mireren.mobileremotectrl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mireren.bean.RtspInfo;
import com.mireren.common.CommonAdapter;
import com.mireren.common.ViewHolder;
import com.mireren.remote.communication.Client;
import com.mireren.remote.controll.player.ControlCLient;
import com.mireren.tools.RemoteTools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LocalRemoteCtrlActivity extends BaseActivity implements ControlCLient.ControlCLientCallBack, View.OnClickListener {

    List<RtspInfo> rtspInfoArrayList = new ArrayList<RtspInfo>();

    CommonAdapter<RtspInfo> commonAdapter;
    EditText editIp;
    private ControlCLient mControlCLient = null;


    ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initView, because the views found there live in the content area
        // this fills.
        setContentView(R.layout.activity_rtsp);
        showBack();
        initData();
        initView();
    }

    private void initData() {
        mControlCLient = new ControlCLient(this, this);
    }

    private void initView() {
        editIp = findViewById(R.id.et_ip);
        listView = findViewById(R.id.listview1);
        commonAdapter = new CommonAdapter<RtspInfo>(this, rtspInfoArrayList, android.R.layout.simple_list_item_1) {

            @Override
            public void convert(ViewHolder helper, int position, RtspInfo item) {
                TextView t = helper.getView(android.R.id.text1);
                t.setText(item.getRtspAddr());
                t.setPadding(2, 0, 0, 0);
            }
        };
        listView.setAdapter(commonAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoRtspPlayActivity(LocalRemoteCtrlActivity.this, rtspInfoArrayList.get(position));
            }
        });

        setRight(getString(R.string.history), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LocalRemoteCtrlActivity.this, PlayHistoryActivity.class);
                startActivity(intent);
            }

        });
    }

    private static void gotoRtspPlayActivity(Activity context, RtspInfo rtspInfo) {
        // Without a connection it shows the message for code -1 and does not open the player.
        if (!RemoteTools.getInit().isConnectingToInternet(context)) {
            RemoteTools.getInit().showMessage(-1, context);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, RtspPlayActivity.class);
        intent.putExtra("RtspInfo", rtspInfo);
        context.startActivity(intent);
    }

    /**
     * 进入RTSP栏目
     *
     * @param context
     * @param rtsp_addr
     */
    public static void gotoRtspPlayActivity(Activity context, String rtsp_addr) {
        // Addresses given only as text get a fixed 1280 x 720 size.
        gotoRtspPlayActivity(context, new RtspInfo(rtsp_addr, 1280, 720));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Client.StopReceiveBroadcast();
        rtspInfoArrayList.clear();
        commonAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mControlCLient.AutoGetIp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super, which finishes the screen, and onDestroy then calls Destroy a
        // second time on the same client.
        mControlCLient.Destroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // also when the screen is left through the home item
        mControlCLient.Destroy();
    }

    @Override
    public int OnServerInfoComing(String server, int nHeight, int nWidth) {
        if (server != null) {
            // The list and adapter are changed on the UI thread. A server whose address is already
            // listed is skipped, so repeated reports do not add duplicate rows.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    boolean bHaveServer = false;
                    for (int i = 0; i < rtspInfoArrayList.size(); i++) {
                        if (server.equals(rtspInfoArrayList.get(i).getRtspAddr())) {
                            bHaveServer = true;
                        }
                    }
                    if (!bHaveServer) {
                        rtspInfoArrayList.add(new RtspInfo(server, nWidth, nHeight));
                        commonAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return 0;
    }

    @Override

    public void onClick(View v) {
        if (v.getId() == R.id.btn_search) {
            String serverIp = editIp.getText().toString();
            // Invalid input is ignored without a message. A typed IP becomes the same rtsp
            // address the broadcast handler builds.
            if (isIPAddress(serverIp)) {
                gotoRtspPlayActivity(this, new RtspInfo("rtsp://" + serverIp + ":554/v0", 1280, 720));
            }
        }
    }

    /**
     * 判断IP地址
     *
     * @param addr Ip地址
     * @return 合法返回true,否则返回false
     */
    private static boolean isIPAddress(String addr) {
        if (addr == null) {
            return false;
        }
        String rexp = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
                + "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d" + "" +
                "\\d|2[0-4]\\d|25[0-5])\\."
                + "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
        return Pattern.compile(rexp).matcher(addr).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen, and super still handles the item afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String setTitle() {
        return getString(R.string.lan_remote_ctrl);
    }

    @Override
    public int OnDebugMsgComing(String msg) {
        return 0;
    }

    @Override
    public int OnServerIpIsInvalid(String msg, int nCode) {
        return 0;
    }

    @Override
    public int OnDecoderPrepared(String msg, int nCode) {
        return 0;
    }

    @Override
    public int OnServerShutdown(String msg, int nCode) {
        return 0;
    }
}
