/*
 * Reserves a fixed gap after each RecyclerView child and paints a divider into that gap: below
 * each child in a VERTICAL list, to the right of each child in a HORIZONTAL one. getItemOffsets
 * makes the room and onDraw paints into it, and both use dividerSize as the thickness. The divider
 * comes from the theme's listDivider, from a given drawable, or from a solid-colour Paint,
 * depending on the constructor.
 */
package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * DivideLine for RecyclerView
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute that the two-argument constructor reads to get the default divider drawable.
     */
    private static final int[] ATTRS = new int[]{ android.R.attr.listDivider};
    /**
     * May be null when the theme defines no listDivider; both draw loops check for null before
     * using it.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Set only by the size-and-colour constructor; when it is null, no rectangle is painted.
     */
    private Paint paint;
    /**
     * Used both as the gap reserved in getItemOffsets and as the thickness drawn in the loops, so
     * the painted line fills exactly the reserved space.
     */
    private int dividerSize = 2; // 边框宽度,默认为2px

    public ListDividerDecoration(Context context, int orientation) {
        // Only LinearLayoutManager.VERTICAL or HORIZONTAL is accepted; any other value throws
        // before any state is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        // Resolves the attribute against the context's theme; recycle() hands the TypedArray back
        // once index 0 has been read.
        TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    public ListDividerDecoration(Context context, int orientation, int drawableId) {
        this(context, orientation);
        // Replaces the theme drawable, and the gap becomes the drawable's intrinsic height instead
        // of the 2px default.
        divider = ContextCompat.getDrawable(context, drawableId);
        dividerSize = divider.getIntrinsicHeight();
    }

    public ListDividerDecoration(Context context, int orientation, int dividerSize, int dividerColor) {
        // The theme divider loaded by this(...) stays set, so when the theme supplies one, both it
        // and the coloured rectangle are drawn, the rectangle last.
        this(context, orientation);
        this.dividerSize = dividerSize;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(dividerColor);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Every child gets dividerSize of space below it in a VERTICAL list and to its right in a
     * HORIZONTAL one, 2px by default.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The super call zeroes outRect; the set calls below then overwrite all four sides.
        super.getItemOffsets(outRect, view, parent, state);
        // 在每个 Item 下方(横向列表为右侧)留出分割线的空间
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // A VERTICAL list gets a line below each child; a HORIZONTAL one a line to its right.
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    // 在每个 Item 的右侧绘制竖线
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // The vertical line runs the height of the parent inside its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line begins past the child's right margin, inside the inset that getItemOffsets
            // added; for example, right 300, rightMargin 8 and dividerSize 2 give x from 308 to
            // 310.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + dividerSize;
            if (this.divider != null) {
                divider.setBounds(left, top, right, bottom);
                this.divider.draw(canvas);
            }
            if (this.paint != null) {
                canvas.drawRect(left, top, right, bottom, this.paint);
            }
        }
    }

    // 在每个 Item 的下方绘制横线
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        // The horizontal line spans the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line sits past the bottom margin in the reserved inset; for example, bottom 100,
            // bottomMargin 4 and dividerSize 2 draw from y 104 to 106.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;
            if (this.divider != null) {
                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(canvas);
            }
            if (this.paint != null) {
                canvas.drawRect(left, top, right, bottom, this.paint);
            }
        }
    }

}
