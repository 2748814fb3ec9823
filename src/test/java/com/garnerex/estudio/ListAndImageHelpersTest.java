/*
 * Tests three list and image helpers under Robolectric: a grid layout manager whose span count
 * follows the list's width, a RecyclerView that lets go of its adapter once detached, and the
 * Glide module that the manifest declares. Each grid case builds a fresh activity, lays the list
 * out at a given pixel width and reads the span count. It then detaches and reattaches the list to
 * check that the count holds. layOut drives the main looper so the posted measure and layout
 * passes run.
 */
package com.garnerex.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** ColumnGridLayoutManager, DetachingRecyclerView and GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class ListAndImageHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper by 100 ms so posted layout work runs; before it, the span count
     * still shows the preferred value passed to the constructor.
     */
    private static void layOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The span count that a grid preferring two columns takes in a list of that width. */
    private static int spanCountAt(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        // The width is in pixels; the height is fixed at 100 because only the width is under test.
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        assertEquals(2, grid.getSpanCount());
        layOut();
        int spanCount = grid.getSpanCount();
        // Swapping the content detaches the list, and putting it back lays it out again at the
        // same width, so a stable count must come out the same.
        activity.setContentView(new View(activity));
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        layOut();
        assertEquals(spanCount, grid.getSpanCount());
        return spanCount;
    }

    @Test
    public void gridTakesTheColumnCountNearestTheReferenceColumnWidth() {
        assertEquals(2, spanCountAt(640));
        // Changing the qualifier changes the configuration for the later calls, which is why 640
        // gives 2 before this line and 4 after it.
        RuntimeEnvironment.setQualifiers("w640dp");
        assertEquals(3, spanCountAt(480));
        assertEquals(4, spanCountAt(640));
        assertEquals(6, spanCountAt(1000));
    }

    @Test
    public void detachedListDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        layOut();
        // Attaching and laying out registers the list as an observer of the adapter.
        assertTrue(adapter.hasObservers());
        // Replacing the content detaches the list, after which the test expects no adapter and no
        // observers left.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndDecodesInArgb8888() {
        // Exactly one GlideModule entry is expected in the manifest metadata.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // The decode format is read by reflection from the builder after applyOptions has run.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
