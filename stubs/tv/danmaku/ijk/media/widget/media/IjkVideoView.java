package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * Stand-in for the ijk player's video view (not served): plays through Android's VideoView.
 * While isShowCtrl is false the view leaves touches to the activity.
 */
public class IjkVideoView extends VideoView {
    public static boolean isShowCtrl = true;

    /**
     * Built on the platform VideoView; ijkplayer's own IjkVideoView is a FrameLayout around
     * IjkMediaPlayer.
     */
    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isShowCtrl && super.onTouchEvent(ev);
    }
}
