/*
 * Keeps a list of played stream URLs in CommonCache and shows it in a list view. Players call the
 * static save methods, which move a URL to the front together with the current time. This screen
 * reads the RTMP_HISTORY entry, which receives both RTMP and RTSP plays. Tapping a row opens an
 * "rtsp" address through LocalRemoteCtrlActivity and any other address in VideoActivity. The
 * delete button removes a row and writes the list back, and onResume reloads the list after a
 * pause so plays saved in the meantime appear.
 */
package com.mireren.mobileremotectrl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mumu.loading.MMLoading;
import com.mireren.bean.PlayHistoryCacheInfo;
import com.mireren.common.CommonAdapter;
import com.mireren.common.CommonCache;
import com.mireren.common.ViewHolder;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 播放历史记录
 */
public class PlayHistoryActivity extends BaseActivity {

    /**
     * Shared with commonAdapter, so each change to it must be followed by notifyDataSetChanged.
     */
    List<PlayHistoryCacheInfo> historyList;
    TextView tv_signal;
    public static final String RTMP_HISTORY = "rtmp_history";
    public static final String RTSP_HISTORY = "rtsp_history";
    @Override
    public String setTitle() {
        return getString(R.string.history);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        showBack();

        // initData must run first, because the adapter built in initView wraps historyList.
        initData();
        initView();
    }
    /**
     * Set in onPause and read in onResume, which tells a return to this screen apart from its
     * first display.
     */
    boolean isOnPause = false;
    @Override
    protected void onResume() {
        super.onResume();

        // onCreate has already loaded the list, so it is reloaded only when coming back from a
        // pause, to pick up entries saved by the players. It is reloaded in place, since the
        // adapter shows this same list.
        if(isOnPause){
            historyList.clear();
            historyList.addAll((List<PlayHistoryCacheInfo>) CommonCache.get(PlayHistoryActivity.this).getAsObject(RTMP_HISTORY, new ArrayList<PlayHistoryCacheInfo>()));
            commonAdapter.notifyDataSetChanged();
        }
        isOnPause = false;
    }



    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    private void initData() {
        // An empty ArrayList is passed as the value to use when nothing is stored under the key.
        historyList = (List<PlayHistoryCacheInfo>) CommonCache.get(PlayHistoryActivity.this).getAsObject(RTMP_HISTORY, new ArrayList<PlayHistoryCacheInfo>());

    }
    ListView listView1;
    Dialog mmLoading;
    String TAG = "PlayHistoryActivity";
    private void initView() {
        tv_signal = findViewById(R.id.tv_signal);
        listView1 = findViewById(R.id.listview1);

        commonAdapter = new CommonAdapter<PlayHistoryCacheInfo>(this,historyList,R.layout.item_history) {

            @Override
            public void convert(ViewHolder holder, final int position, PlayHistoryCacheInfo item) {
                ((TextView)holder.getView(R.id.tv_title)).setText(item.title);
                ((TextView)holder.getView(R.id.tv_time)).setText(item.time);
                holder.getView(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the index this row was bound with; the item is removed from
                        // the shared list, the list is stored, and then the rows are redrawn.
                        historyList.remove(position);

                        deleteHistory();
                        commonAdapter.notifyDataSetChanged();
                    }
                });
            }

        };


        listView1.setAdapter(commonAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes historyList directly, since the adapter shows that list in order.
                final String playAddr = historyList.get(i).url;

                if (playAddr.startsWith("rtmp") || playAddr.startsWith("rtsp")) {
                    if(playAddr.startsWith("rtmp")){
                        Intent it = new Intent();
                        it.setClass(PlayHistoryActivity.this, VideoActivity.class);
                        it.putExtra("path", playAddr);
                        startActivity(it);
                    }else{
                        LocalRemoteCtrlActivity.gotoRtspPlayActivity(PlayHistoryActivity.this,playAddr);
                    }

                } else {
                    Intent it = new Intent();
                    it.setClass(PlayHistoryActivity.this, VideoActivity.class);
                    it.putExtra("path", playAddr);
                    startActivity(it);
                }
            }
        });

        // If there are no entries when the view is built, the empty-list text replaces the list
        // view.
        if (historyList.size() == 0) {
            tv_signal.setVisibility(View.VISIBLE);
            listView1.setVisibility(View.GONE);
        }

        mmLoading = new MMLoading.Builder(this)
                .setCancelable(false)
                .setCancelOutside(false).create();
    }

    CommonAdapter<PlayHistoryCacheInfo> commonAdapter;

    /**
     * Stores the URL only under RTMP_HISTORY, the key this screen reads.
     */
    public static void saveRtmpPlayUrl(Activity activity, String url) {
        saveUrl(activity, url, RTMP_HISTORY);
    }

    public static void saveRtspPlayUrl(Activity activity, String url) {
        // Written under RTMP_HISTORY, the key this screen reads, so RTSP and RTMP plays share one
        // list, and under RTSP_HISTORY, the list getRtspHistoryList reads.
        saveUrl(activity, url, RTMP_HISTORY);
        saveUrl(activity, url, RTSP_HISTORY);
    }

    /**
     * Reads the RTSP-only list kept by saveRtspPlayUrl, passing an empty ArrayList as the value
     * for when nothing is stored.
     */
    public static List<PlayHistoryCacheInfo> getRtspHistoryList(Activity activity) {
        return (List<PlayHistoryCacheInfo>)CommonCache.get(activity).getAsObject(RTSP_HISTORY, new ArrayList<PlayHistoryCacheInfo>());
    }

    /**
     * Repeated plays of one URL keep a single entry, newest first: an entry with an equal url is
     * removed, a new one with the current time goes in at index 0, and the whole list is written
     * back. Example: with [b, a] stored, saving a removes index 1 to leave [b], then inserts it to
     * give [a, b].
     */
    private static void saveUrl(Activity activity, String url, String label) {
        List<PlayHistoryCacheInfo> cacheList = (List<PlayHistoryCacheInfo>) CommonCache.get(activity).getAsObject(label, new ArrayList<PlayHistoryCacheInfo>());

        int position = -1;//查找以前是否存在这个对象 -1即没有找到

        for (int i = 0; i < cacheList.size(); i++) {
            if (cacheList.get(i).url.equals(url)) {
                position = i;
                break;
            }
        }

        if (position != -1) { //找到了之前有
            cacheList.remove(position);
        }

        PlayHistoryCacheInfo cacheInfo = new PlayHistoryCacheInfo();
        cacheInfo.title = url;
        cacheInfo.url = url;
        // Formats the time in the device's default time zone and locale as year-month-day
        // hour:minute:second.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cacheInfo.time = formatter.format(new Date());
        cacheList.add(0, cacheInfo);

        CommonCache.get(activity).put(label, (Serializable) cacheList);
    }

    private void deleteHistory() {
        // Writes the whole in-memory list over RTMP_HISTORY; the RTSP_HISTORY list is left as it
        // is.
        CommonCache.get(PlayHistoryActivity.this).put(RTMP_HISTORY, (Serializable) historyList);

    }

    /**
     * Opens an HTTP connection that follows redirects and uses timeOut, in milliseconds, as both
     * the connect and the read timeout. A status from 100 to 399 counts as reachable: 200 or 302
     * gives true, 404 or 500 gives false. Any exception while connecting or reading the status
     * gives false.
     */
    public boolean isHostReachable(String serverUrl, Integer timeOut) {
        try {
            HttpURLConnection con = (HttpURLConnection)new URL(serverUrl).openConnection();
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            try {
                con.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int code = con.getResponseCode();

            return code >= 100 && code < 400;
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }

    }
}
