/*
 * Checks the video grid against a MediaStore video table held in an in-memory SQLite database and
 * registered under the MediaStore authority. The grid must leave out oversized files, order by
 * date added and format durations. Thumbnails must load asynchronously through
 * MediaMetadataRetriever and later from CacheUtil, with every retriever released. A tap must open
 * VideoActivity with the file's path. A shadow of the retriever counts release() calls in a static
 * field, which the thumbnail test resets before building the activity. The last test also follows
 * ShadowVideoView's states through the player's lifecycle.
 */
package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireren.common.CacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import tv.danmaku.ijk.media.widget.media.IjkVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoListActivityTest.Retriever.class)
public class VideoListActivityTest {
    /** The host's retriever, counting the ones let go. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Static because Robolectric creates the shadow instances itself, so a counter per
         * instance could not be read by the test.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    /** The host's MediaStore videos table. */
    public static class MediaProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives only as long as this provider
            // object.
            db = SQLiteDatabase.create(null);
            // Only these columns exist, so any projection, selection or sort order the activity
            // sends must name no others, or SQLite rejects the query.
            db.execSQL("CREATE TABLE video (_data TEXT, _display_name TEXT, duration INTEGER, _size INTEGER,"
                    + " mime_type TEXT, date_added INTEGER)");
            return true;
        }

        void add(String path, long duration, long size, long dateAdded) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            // The display name is the text after the last slash, for example "new.mp4" for
            // "/sdcard/Movies/new.mp4".
            values.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
            values.put("duration", duration);
            values.put("_size", size);
            values.put("mime_type", "video/mp4");
            values.put("date_added", dateAdded);
            db.insert("video", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored, so every query to this provider reads the one table, with no
            // grouping or having clause.
            return db.query("video", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static MediaProvider mediaStore() {
        MediaProvider provider = new MediaProvider();
        provider.onCreate();
        // The arguments are path, duration in ms, size in bytes and date_added. huge.mp4 is 700
        // MiB (734003200 bytes), above the grid's 600 MiB limit (629145600 bytes). new.mp4, added
        // at 200, is newer than old.mp4 at 100.
        provider.add("/sdcard/Movies/old.mp4", 65_000, 10_000_000, 100);
        provider.add("/sdcard/Movies/huge.mp4", 1_000, 700L * 1024 * 1024, 300);
        provider.add("/sdcard/Movies/new.mp4", 3_725_000, 20_000_000, 200);
        // Registering under MediaStore.AUTHORITY routes the activity's queries here. A test that
        // skips this sees no videos.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        return provider;
    }

    private static View item(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static Bitmap thumbnail(ImageView image) throws InterruptedException {
        // Tries for about 3 s. Each round idles the main looper 10 ms, then sleeps 20 ms so the
        // asynchronous load can post its result. Returns null if no bitmap drawable is ever set.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void gridShowsTheVideosUnder600MiBNewestFirst() {
        mediaStore();
        GridView grid = Robolectric.buildActivity(VideoListActivity.class).setup().get().findViewById(R.id.gridview);
        // Only two of the three rows show, because huge.mp4 is over the size limit.
        assertEquals(2, grid.getAdapter().getCount());
        View first = item(grid, 0);
        assertEquals("new.mp4", ((TextView) first.findViewById(R.id.text1)).getText().toString());
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, shown zero-padded as 01:02:05. Likewise 65000 ms
        // gives 00:01:05.
        assertEquals("01:02:05", ((TextView) first.findViewById(R.id.tv_duration)).getText().toString());
        // Only the first item gets the item_video_bg background; the second has none.
        assertEquals(R.drawable.item_video_bg, shadowOf(first.findViewById(R.id.layout_item_video).getBackground()).getCreatedFromResId());
        View second = item(grid, 1);
        assertEquals("old.mp4", ((TextView) second.findViewById(R.id.text1)).getText().toString());
        assertEquals("00:01:05", ((TextView) second.findViewById(R.id.tv_duration)).getText().toString());
        assertNull(second.findViewById(R.id.layout_item_video).getBackground());
    }

    @Test
    public void thumbnailsComeFromTheRetrieverThenFromTheCache() throws Exception {
        mediaStore();
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // the host's retriever gives its frame at time 1 for getFrameAtTime()
        ShadowMediaMetadataRetriever.addFrame("/sdcard/Movies/new.mp4", 1, frame);
        // Opening old.mp4 throws, so its load must fail yet still release its retriever.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource("/sdcard/Movies/old.mp4"),
                new IllegalArgumentException("cannot open"));
        Retriever.released = 0;
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        // Running the main looper lets both thumbnail loads finish before the release count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // both retrievers, the one that gave a frame and the one that failed, are let go
        assertEquals(2, Retriever.released);

        // Image views are tagged "imageview" plus the video path, which finds each one whatever
        // its grid position.
        ImageView newImage = grid.findViewWithTag("imageview/sdcard/Movies/new.mp4");
        Bitmap shown = thumbnail(newImage);
        assertEquals(16, shown.getWidth());
        assertEquals(9, shown.getHeight());
        ImageView oldImage = grid.findViewWithTag("imageview/sdcard/Movies/old.mp4");
        assertNull(thumbnail(oldImage));
        // A failed load leaves the black colour as the placeholder, and no bitmap ever replaces
        // it.
        assertEquals(android.R.color.black, shadowOf(oldImage.getDrawable()).getCreatedFromResId());

        assertSame(shown, CacheUtil.getInstance(activity).getBitmapFromCache("/sdcard/Movies/new.mp4"));
        // With the retriever's frames cleared, rebinding row 0 can only get the same Bitmap
        // instance from CacheUtil.
        ShadowMediaMetadataRetriever.reset();
        // Passing the existing child as convertView takes the adapter's recycled-view path.
        ImageView rebound = (ImageView) grid.getAdapter().getView(0, grid.getChildAt(0), grid).findViewById(R.id.imageview);
        assertSame(shown, thumbnail(rebound));
    }

    @Test
    public void noCursorLeavesTheGridEmpty() {
        GridView grid = Robolectric.buildActivity(VideoListActivity.class).setup().get().findViewById(R.id.gridview);
        // With no provider registered there are no rows, and the adapter reports zero items.
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void tappingAVideoPlaysItInVideoActivity() {
        mediaStore();
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        // The shadow needs the grid's children populated before it can click one.
        shadowOf(grid).populateItems();
        // Position 1 is old.mp4, the older of the two listed videos.
        shadowOf(grid).performItemClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("/sdcard/Movies/old.mp4", intent.getStringExtra("path"));

        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity video = controller.get();
        IjkVideoView view = video.findViewById(R.id.ijkPlayer);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals("/sdcard/Movies/old.mp4", shadow.getVideoURIString());
        assertNotNull(shadow);
        assertEquals(View.GONE, video.findViewById(R.id.btn_back).getVisibility());
        // setup runs start and then resume, so the view's last two states are START and RESUME.
        assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadow.getPrevVideoState());
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());
        // a local file is no remote control: no service, no history
        assertNull(shadowOf(video).getNextStartedService());
        // Playing a local file adds nothing to the RTSP history.
        assertEquals(0, PlayHistoryActivity.getRtspHistoryList(video).size());
        assertEquals(View.GONE, video.findViewById(R.id.btn_back).getVisibility());
        controller.pause().stop().destroy();
        // Pausing, stopping and destroying the activity leaves the view in STOP.
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
    }
}
