/*
 * Reserves space for list dividers in a RecyclerView and draws them, putting a divider only before
 * items whose view holder reports itself selected. getItemOffsets and the two draw methods all ask
 * isChildSelectable, so the gap reserved before an item and the line drawn for it follow the same
 * decision. onDraw chooses drawVertical or drawHorizontal by the orientation fixed in the
 * constructor. Extra spacing is also added before the first content item and after the last one,
 * and hasHeader moves the first content item to position 1.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom divider which selectively draws divider lines.
 */
@SuppressWarnings("UnusedDeclaration")
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean selectableByDefault;
    private boolean hasHeader;
    private int dividerPadding;
    private int spacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        final int[] attrs = new int[] {
                android.R.attr.listDivider
        };
        final TypedArray a = context.obtainStyledAttributes(attributeSet, attrs);
        divider = a.getDrawable(0);
        a.recycle();
        // Only RecyclerView.HORIZONTAL or VERTICAL is accepted and any other value throws, so
        // later code can treat anything that is not VERTICAL as horizontal.
        if (orientation == RecyclerView.HORIZONTAL || orientation == RecyclerView.VERTICAL) {
            this.orientation = orientation;
        } else {
            throw new IllegalArgumentException("invalid orientation");
        }
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = dividerPadding;
    }

    /**
     * A holder that implements Selectable decides for itself; any other holder falls back to
     * selectableByDefault.
     */
    private boolean isChildSelectable(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if(holder instanceof Selectable) {
            return ((Selectable) holder).isSelected();
        }
        return selectableByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int totalItemCount = parent.getAdapter().getItemCount();

        int top = 0;
        int bottom = 0;
        // Leading spacing wins over trailing spacing. With hasHeader true and 5 items, position 1
        // gets top = spacing and position 4 gets bottom = spacing. With only 2 items, position 1
        // is both first and last but gets just the top spacing.
        if(position == (hasHeader ? 1 : 0)) {
            top = spacing;
        } else if(position == totalItemCount - 1) {
            bottom = spacing;
        }
        // Position 0 never gets a divider gap. A later selectable item reserves the divider
        // thickness plus dividerPadding before it, on top of any edge spacing. For example, a 1 px
        // divider with 16 px padding on the first content item with spacing 16 gives a 33 px
        // inset.
        if(position > 0 && isChildSelectable(view, parent)) {
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + dividerPadding + top, 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + dividerPadding + top, 0, bottom, 0);
            }

        } else {
            if(orientation == RecyclerView.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int height = divider.getIntrinsicHeight();
        // Starting at 1 skips the first attached child view, whatever its adapter position, so the
        // first visible item never gets a line.
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isChildSelectable(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The line starts at the child's top minus its top margin, plus translationY
                // rounded by adding 0.5 and truncating (2.6 becomes 3), so it moves with animated
                // items.
                final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                final int bottom = top + height;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int width = divider.getIntrinsicWidth();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isChildSelectable(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                final int right = left + width;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders that decide whether a divider is drawn before them.
     * This interface has no effect on the first item.
     */
    public interface Selectable {
        boolean isSelected();
    }
}
