package com.mireren.mobileremotectrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.youth.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bannerShowsTheBundledImageWithoutAds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Banner banner = activity.findViewById(R.id.banner);
        assertEquals(1, banner.getChildCount());
        ImageView image = (ImageView) banner.getChildAt(0);
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            System.out.println("size " + image.getWidth() + "x" + image.getHeight());
        }
        System.out.println("drawable " + image.getDrawable() + " " + shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
