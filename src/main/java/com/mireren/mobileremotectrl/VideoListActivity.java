/*
 * Lists local videos from the MediaStore in a two-column grid and opens the tapped one in
 * VideoActivity by its file path. getAllLocalVideos fills materialList once in onCreate with
 * videos of selected MIME types under 600 MiB, newest first, each with a formatted duration. The
 * adapter binds each Material to a cell and starts a MyAsyncTask per bind to get a thumbnail,
 * either from CacheUtil or by extracting a frame that is then cached. When a task finishes,
 * updateItem looks up the cell's ImageView by a path tag, so the bitmap lands only on a view still
 * showing that file. onResume rebinds the grid after a pause.
 */
package com.mireren.mobileremotectrl;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireren.bean.FilterFileEntity;
import com.mireren.bean.Material;
import com.mireren.bean.VideoCacheInfo;
import com.mireren.common.CacheUtil;
import com.mireren.common.CommonAdapter;
import com.mireren.common.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class VideoListActivity extends BaseActivity{
    String TAG = "VideoListActivity";
    CommonAdapter<Material> commonAdapter;
    List<FilterFileEntity> fileEntities = new ArrayList<>();
    int curItemSelectIndex = 0;
    GridView gridView;
    int numColumns = 3;

    List<VideoCacheInfo> videoCacheInfos = new ArrayList<>();
    List<Material> materialList = new ArrayList<>();
    @Override
    public String setTitle() {
        return getString(R.string.video);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video2);
        showBack();
        initData();
        initView();
        getAllLocalVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After returning from another screen, such as VideoActivity, notifyDataSetChanged rebinds
        // the visible cells, which starts thumbnail tasks again; frames already extracted come
        // from CacheUtil.
        if(isOnPause){
            commonAdapter.notifyDataSetChanged();
        }
        isOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    /**
     * Set in onPause and cleared in onResume, so the first onResume after onCreate does no
     * refresh.
     */
    boolean isOnPause = false;
    private void initData(){
        commonAdapter = new CommonAdapter<Material>(this,materialList,R.layout.item_video) {
            @Override
            public void convert(ViewHolder holder, final int position, Material material) {
                ImageView imageView = holder.getView(R.id.imageview);
                TextView tv_duration = holder.getView(R.id.tv_duration);
                TextView tv_resolution = holder.getView(R.id.tv_resolution);
                TextView tv_title = holder.getView(R.id.text1);
                View item_view = holder.getView(R.id.layout_item_video);

                // Only the cell at curItemSelectIndex gets the highlight; every other cell is
                // cleared explicitly because a cell view may be reused for another position and
                // would otherwise keep an old highlight.
                if(curItemSelectIndex == position)
                    item_view.setBackgroundResource(R.drawable.item_video_bg);
                else
                    item_view.setBackgroundResource(0);
                tv_title.setText(material.getTitle());

                tv_resolution.setTag("textview resolution" + material.getFilePath());
                tv_title.setTag("textview title" + material.getTitle());
                // updateItem searches for this "imageview"+path tag; when a cell is rebound to
                // another file the tag changes with it, so a late thumbnail for the old path finds
                // no view.
                imageView.setTag("imageview" + material.getFilePath());
                // The black placeholder replaces any bitmap the view showed for an earlier item
                // until this item's thumbnail arrives.
                imageView.setImageResource(android.R.color.black);
                tv_duration.setTag("textview" + material.getTime());
                tv_duration.setText(material.getTime());
                // One background task starts per bind, so scrolling or refreshing can run several
                // tasks for the same path.
                setImageViewPicture(material.getFilePath());
            }
        };
    }

    private void initView(){
        gridView = findViewById(R.id.gridview);
        gridView.setAdapter(commonAdapter);
        gridView.setNumColumns(2);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes materialList directly because it is the list the adapter binds
                // in the same order.
                String path = materialList.get(position).getFilePath();
                Log.d(TAG, "onItemClick: " + path);

                Intent intent = new Intent();
                intent.setClass(VideoListActivity.this,VideoActivity.class);
                intent.putExtra("path",path);
                startActivity(intent);
            }
        });
    }

    private void showVideoFile(){
        Log.d(TAG, "showVideoFile: ");

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();

    }

    private void setImageViewPicture(String path){
        // THREAD_POOL_EXECUTOR lets thumbnails load in parallel instead of queuing on AsyncTask's
        // default serial executor.
        new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,path);
    }

    private void updateItem(String path,Bitmap bm){
        // findViewWithTag searches only the grid's current child views, so it returns null when
        // this path's cell has scrolled away or been rebound; that case and a null bitmap are both
        // ignored.
        final ImageView imageView = gridView.findViewWithTag("imageview"+path);
        Log.d(TAG, "updateItem: " + imageView + " " + path + " " + bm);
        if(imageView != null && bm != null){
            imageView.setImageBitmap(bm);
        }
    }

    class MyAsyncTask extends AsyncTask<String,Void,Bitmap>{
        /**
         * Stored in doInBackground so onPostExecute, which receives only the bitmap, knows which
         * cell to update.
         */
        String path;
        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            // A cache hit returns at once without opening the file.
            Bitmap bm = CacheUtil.getInstance(VideoListActivity.this).getBitmapFromCache(path);
            MediaMetadataRetriever retriever;
            if(bm == null){
                retriever = new MediaMetadataRetriever();
            }
            else
            {
                return bm;
            }

            // If the data source cannot be opened, the task returns null, and updateItem ignores a
            // null bitmap. The retriever is released either way.
            try {
                retriever.setDataSource(path);
                // Called without a time, getFrameAtTime picks a representative frame of the video.
                bm = retriever.getFrameAtTime();
            }catch (Exception e){
                return null;
            }finally {
                try {
                    retriever.release();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Only frames from a source that opened reach the cache, since the catch branch
            // returns first.
            CacheUtil.getInstance(VideoListActivity.this).putBitmapIntoCache(path,bm);

            return bm;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            updateItem(path,bitmap);
        }
    }

    public void getAllLocalVideos(){
        //搜索数据库中所有的video
        String[] thumbColumns = new String[] { MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DURATION,MediaStore.Video.Media.SIZE};
        // The nine MIME types bind in order to the nine "=?" placeholders of the OR selection
        // below, so adding a type also needs another placeholder.
        String[] mime_type = new String[] { "video/mp4","video/3gp","video/aiv","video/rmvb","video/vob","video/flv","video/mkv","video/mov","video/mpg" };

        ContentResolver cr = getContentResolver();

        // DATE_ADDED DESC puts the most recently added videos first, and that becomes the grid
        // order.
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                thumbColumns,
                MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=? or "
                        + MediaStore.Video.Media.MIME_TYPE + "=?",
                mime_type,
                MediaStore.Video.Media.DATE_ADDED + " DESC ");
        // With a null cursor, materialList stays empty and the grid shows nothing.
        if (cursor == null){
            return;
        }

        // An exception while reading rows ends the loop but keeps the items already added; the
        // finally block closes the cursor either way.
        try {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                // 600*1024*1024 is 629,145,600 bytes (600 MiB), which fits in an int; files of
                // that size or larger are skipped.
                if(size < 600*1024*1024){
                    Material material = new Material();
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    material.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME)));
                    material.setLogo(filePath);
                    material.setFilePath(filePath);
                    material.setChecked(false);
                    material.setFileType(2);
                    material.setUploadedSize(0L);
                    // The timestamp records when this scan ran, not when the file was added.
                    material.setTimeStamps(System.currentTimeMillis() + "");
                    // DURATION is in milliseconds, and formatting it as a time since the epoch in
                    // GMT+0 turns 3,725,000 ms into "01:02:05"; another zone would shift the
                    // hours, and durations of 24 hours or more wrap because HH runs from 00 to 23.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    material.setTime(formatter.format(duration));
                    material.setFileSize(size);
                    materialList.add(material);
                    Log.d(TAG, "getAllLocalVideos: " + filePath);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }
}
