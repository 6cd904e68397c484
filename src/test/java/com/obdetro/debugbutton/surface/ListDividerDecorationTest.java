/*
 * Builds a 100×100 RecyclerView of three fixed-size items with a ListDividerDecoration, then
 * checks both the offsets the decoration reserves and the pixels it paints. The list helper
 * measures and lays the view out synchronously, so child positions are ready as soon as it
 * returns. With native graphics mode, the tests draw into a bitmap and sample pixels inside
 * divider strips and inside items.
 */
package com.obdetro.debugbutton.surface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListDividerDecorationTest {

    /**
     * A set-up activity serves as the context for the lists and for loading drawables.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView list(RecyclerView.ItemDecoration decoration, final int orientation) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(activity);
                // Each item is 20 px along the scroll axis and fills the cross axis, so every
                // offset follows from 20 plus the divider size.
                boolean vertical = orientation == LinearLayoutManager.VERTICAL;
                item.setLayoutParams(new RecyclerView.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 20,
                        vertical ? 20 : ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items fit in 100 px even with dividers, for example 3 × (20 + 4) = 72, so
                // every child gets laid out.
                return 3;
            }
        });
        list.addItemDecoration(decoration);
        // An exact 100×100 measure followed by layout places the children at once, without a
        // looper pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        return list;
    }

    @Test
    public void colourDividerLeavesItsSizeBelowEachItemOfAVerticalListAndDrawsThere() {
        RecyclerView list = list(new ListDividerDecoration(activity, LinearLayoutManager.VERTICAL, 4, Color.RED),
                LinearLayoutManager.VERTICAL);
        // Items are 20 px high, each followed by the 4 px divider.
        assertEquals(24, list.getChildAt(1).getTop());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // With 20 px items and a 4 px divider, y=21 falls in the first strip (20–24) and y=45 in
        // the second (44–48).
        assertEquals(Color.RED, bitmap.getPixel(50, 21));
        assertEquals(Color.RED, bitmap.getPixel(50, 45));
        // y=10 is inside the first item, which paints nothing, so the pixel stays fully
        // transparent.
        assertEquals(0, bitmap.getPixel(50, 10));
    }

    @Test
    public void horizontalListDividerIsDrawnRightOfEachItemAndDrawableSetsTheSize() {
        int drawableId = android.R.drawable.divider_horizontal_dark;
        // The drawable's intrinsic height is what the divider should reserve below each item.
        int size = ContextCompat.getDrawable(activity, drawableId).getIntrinsicHeight();
        RecyclerView list = list(new ListDividerDecoration(activity, LinearLayoutManager.VERTICAL, drawableId),
                LinearLayoutManager.VERTICAL);
        Rect offsets = new Rect();
        list.getDecoratedBoundsWithMargins(list.getChildAt(0), offsets);
        // The decorated bounds include the reserved space below the item, giving 20 plus the
        // drawable's height.
        assertEquals(20 + size, offsets.height());

        RecyclerView colour = list(new ListDividerDecoration(activity, LinearLayoutManager.HORIZONTAL, 3, Color.BLUE),
                LinearLayoutManager.HORIZONTAL);
        // Horizontally, the first item spans 0–20 and the 3 px divider spans 20–23, so the second
        // item starts at 23.
        assertEquals(23, colour.getChildAt(1).getLeft());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        colour.draw(new Canvas(bitmap));
        // x=21 lies inside the first divider strip.
        assertEquals(Color.BLUE, bitmap.getPixel(21, 50));
        assertEquals(0, bitmap.getPixel(10, 50));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOrientationIsRefused() {
        // 5 matches neither orientation constant, so the constructor throws.
        new ListDividerDecoration(activity, 5);
    }
}
