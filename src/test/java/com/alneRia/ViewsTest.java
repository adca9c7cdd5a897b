/*
 * Checks shared view code in four ways. Each screen's list must be a DetachingRecyclerView with a
 * non-empty adapter that is cleared when the screen is destroyed. AspectRatioImageView must
 * measure correctly in the example layout and under each fit flag. Glide's decode format must be
 * ARGB_8888. Only the list test needs the sample server and a host, and it stops the server in
 * finally so that a failed assertion still frees the port.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The list view every screen uses, the aspect-ratio image view of the example layout, and the
 * Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Robolectric's application context, used to inflate and build views without an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachScreenListsItsTracksInADetachingRecyclerViewThatLetsGoOfItsAdapter() throws IOException {
        SampleServer server = new SampleServer();
        AppHost host = new AppHost();
        try {
            for (Class<? extends Activity> type : List.of(Audio599618.class, Audio600957.class,
                    Audio600961.class, Audio600967.class)) {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
                host.run();
                RecyclerView list = screen.get().findViewById(R.id.recycler);
                assertTrue(list instanceof DetachingRecyclerView);
                assertTrue(list.getAdapter().getItemCount() > 0);
                // Runs the screen all the way to destroy; the list must have dropped its adapter
                // by then.
                screen.pause().stop().destroy();
                assertNull(list.getAdapter());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Measures with exact specs and no layout, which is enough for the measured sizes that
     * assertSize reads.
     */
    private static View measured(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        // Compared as one "WxH" string, so a failure shows both sides at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void theExampleCoverFitsBothSidesWithinHalfItsCard() {
        View example = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, null);
        View cover = example.findViewById(R.id.aspect_ratio_cover);
        measured(example, 720, 1280);
        // The card (400 x 200) halved, 8 of padding on each side: a square picture gets 84 + 16.
        assertSize(100, 100, cover);
    }

    /** A view of the example built with other fit flags, showing a 200 x 100 picture. */
    private AspectRatioImageView cover(String fit) {
        // Only the fit flag is set; the 200 x 100 drawable gives a 2:1 picture.
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    @Test
    public void aCoverFitsTheWidthTheHeightOrBoth() {
        // Fit width: width 300 gives a height of 300 x 100 / 200 = 150, which is kept even though
        // it is taller than the 120 spec.
        assertSize(300, 150, measured(cover("width"), 300, 120));
        // Fit height: height 300 gives a width of 600.
        assertSize(600, 300, measured(cover("height"), 300, 300));
        // Both flags with 300 x 300: width-first gives 300 x 150, which fits.
        assertSize(300, 150, measured(cover("width|height"), 300, 300));
        // Both flags with 300 x 120: the width would give a height of 150, more than 120, so the
        // height limits the picture to 120 and the width to 240.
        assertSize(240, 120, measured(cover("width|height"), 300, 120));

        // Shown in a window, with a ratio and a parent id that is none of its ancestors: the
        // spec's size stays.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Reuses the same 200 x 100 drawable.
        view.setImageDrawable(cover("width").getDrawable());
        // Placing the view in an activity's window gives it ancestors, none of which has the
        // recycler id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        assertSize(300, 150, measured(view, 300, 120));
    }

    @Test
    public void glideDecodesWithTheAppsModule() throws ReflectiveOperationException {
        // Read by reflection because the method is not public; Glide.get builds the instance with
        // the app's module.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
