package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the ijk player (not served): there is no native player here, playback goes through
 * Android's VideoView (see IjkVideoView), so these load nothing.
 */
public final class IjkMediaPlayer {
    private IjkMediaPlayer() {
    }

    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * A no-op here; ijkplayer declares this as a native method.
     */
    public static void native_profileBegin(String libName) {
    }
}
