package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.widget.MediaController;

/**
 * Stand-in for the ijk player's media controller (not served): Android's MediaController.
 */
public class AndroidMediaController extends MediaController {
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
