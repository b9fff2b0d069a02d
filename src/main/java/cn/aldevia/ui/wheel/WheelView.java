/*
 * Draws a wheel of strings from a WheelAdapter. It is sized by the widest item and visibleItems,
 * and rows are drawn around currentItem. Touch moves turn drag distance into whole rows for
 * scrollRows. scrollRows wraps the index when cyclic and clamps it when not, redrawing only on a
 * change. There is no fling or settle animation: the wheel moves only while the finger moves.
 */
package cn.aldevia.ui.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of strings: it draws visibleItems rows with the current item in the middle, and a
 * vertical drag moves the current item by whole rows, wrapping past either end when cyclic and
 * stopping at the ends when not.
 */
public class WheelView extends View {
    private WheelAdapter adapter;
    private boolean cyclic;
    private int visibleItems = 5;
    private int currentItem;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private float lastY;

    public WheelView(Context context) {
        super(context);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The row height is twice the text size: 18sp at density 2 gives a 36px text size and 72px
        // rows.
        itemHeight = (int) (textPaint.getTextSize() * 2);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setVisibleItems(int count) {
        // onDraw draws rows -visibleItems/2 to visibleItems/2, so an even count such as 4 draws 5
        // rows.
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the items is ignored.
     */
    public void setCurrentItem(int index) {
        // A call made before setAdapter, or with an index out of range, leaves currentItem
        // unchanged.
        if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
            currentItem = index;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is about half the text size per column plus one row height: 10 columns at 36px
        // give 180 + 72 = 252px.
        int width = adapter == null ? 0 : (int) (adapter.getMaximumLength() * textPaint.getTextSize() / 2 + itemHeight);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(visibleItems * itemHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // ascent is negative, so subtracting the average of ascent and descent centres the text
        // vertically on the view's middle.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int row = -visibleItems / 2; row <= visibleItems / 2; row++) {
            int index = currentItem + row;
            if (cyclic) {
                // The index wraps in both directions: with 5 items, currentItem 0 and row -2, (-2
                // % 5 + 5) % 5 = 3.
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(adapter.getItem(index), getWidth() / 2f, baseline + row * itemHeight, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the following items to the middle.
                int rows = (int) ((lastY - event.getY()) / itemHeight);
                if (rows != 0) {
                    // Only the rows used are taken off lastY, so the rest carries over: a 100px
                    // drag up with 72px rows moves one row and keeps 28px.
                    lastY -= rows * itemHeight;
                    scrollRows(rows);
                }
                return true;
            default:
                // Up and cancel fall through to View, so release does nothing to the position.
                return super.onTouchEvent(event);
        }
    }

    private void scrollRows(int rows) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int index = currentItem + rows;
        if (cyclic) {
            index = (index % count + count) % count;
        } else {
            // A non-cyclic wheel stops at the first or last item instead of wrapping.
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index != currentItem) {
            currentItem = index;
            invalidate();
        }
    }
}
