/*
 * Keeps the wheel's state in currentItem, offset and target, and changes it on the main thread
 * from two places. Touch events move items while a finger drags, and the self-reposting step
 * runnable clears the offset and walks toward target. Every change of currentItem goes through
 * moveTo, so the move listener hears each one. Item views come from the adapter once and are
 * reused for both measuring and drawing.
 */
package com.raltelin.oplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Wheel picker: draws the adapter's item views around the current item, which sits centred
 * between two lines while the others are dimmed. A drag moves it item by item and settles on
 * one; an animated setCurrentItem steps there one item per main-looper message. ItemListener
 * hears a scroll start (onScrollingStarted) and its settling (onScrollingFinished),
 * ItemMoveListener each change of the current item.
 */
public class Page extends View {
    private TextListAdapter adapter = null;
    private View[] items = new View[0];
    private int visibleItems = 5;
    private int currentItem = 0;
    /** Item an animated move or a settling drag ends on. */
    private int target = 0;
    /** Pixels the items are dragged off their places, positive downwards. */
    private float offset = 0;
    private float lastY;
    private boolean scrolling = false;
    private ItemListener itemListener = null;
    private ItemMoveListener moveListener = null;
    /**
     * Bound to the main looper, so step runs on the same thread as touch events and drawing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint linePaint = new Paint();

    /**
     * One change per run: clear any leftover offset, else move one item toward target, else end
     * the scroll. Example: current 2, target 5 and offset 12 take runs that clear the offset, move
     * to 3, 4 and 5, and then finish, with a redraw after each change.
     */
    private final Runnable step = new Runnable() {
        public void run() {
            if (offset != 0) {
                offset = 0;
            } else if (currentItem != target) {
                moveTo(currentItem + (target > currentItem ? 1 : -1));
            } else {
                scrolling = false;
                if (itemListener != null) {
                    itemListener.onScrollingFinished(Page.this);
                }
                return;
            }
            invalidate();
            handler.post(this);
        }
    };

    public Page(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0x88FFFFFF);
        linePaint.setStrokeWidth(2);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setViewAdapter(TextListAdapter adapter) {
        this.adapter = adapter;
        items = new View[adapter.getItemsCount()];
        requestLayout();
        invalidate();
    }

    public void setItemListener(ItemListener listener) {
        itemListener = listener;
    }

    public void setMoveListener(ItemMoveListener listener) {
        moveListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Moves to index; animated, it is a scroll (start, one move per item, settle), else one move.
     * An index off the list, or the current one when no scroll runs, changes nothing.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        if (animated) {
            // While a scroll runs, a new index only retargets it, and the step already posted
            // keeps walking.
            if (!scrolling && index == currentItem) {
                return;
            }
            target = index;
            if (!scrolling) {
                startScroll();
                handler.post(step);
            }
        } else {
            // An instant jump skips the scroll events and drops any drag offset; the move listener
            // hears a single move from old to new.
            offset = 0;
            target = index;
            moveTo(index);
            invalidate();
        }
    }

    private void startScroll() {
        scrolling = true;
        if (itemListener != null) {
            itemListener.onScrollingStarted(this);
        }
    }

    private void moveTo(int index) {
        int old = currentItem;
        currentItem = index;
        if (moveListener != null && old != index) {
            moveListener.onItemMoved(this, old, index);
        }
    }

    private int itemHeight() {
        // The height is split evenly among the visible slots; the floor of 1 keeps the item height
        // above zero before layout, when the view's height is 0. Example: 250 px with 5 visible
        // gives 50 px items.
        return Math.max(1, getHeight() / visibleItems);
    }

    private View item(int index) {
        // Each item view is requested from the adapter once and then kept.
        if (items[index] == null) {
            items[index] = adapter.getItem(index);
        }
        return items[index];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        int h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any stepping. scrolling keeps its value, so a drag continues a
                // running scroll without a second start event.
                handler.removeCallbacks(step);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                if (dy == 0) {
                    break;
                }
                if (!scrolling) {
                    startScroll();
                }
                lastY = event.getY();
                offset += dy;
                // Past half an item the wheel moves one item and the offset shifts by h, so with h
                // = 50 an offset of 30 becomes -20 on the item above. At either end the loop stops
                // and the offset keeps following the finger.
                while (offset > h / 2f && currentItem > 0) {
                    offset -= h;
                    moveTo(currentItem - 1);
                }
                while (offset < -h / 2f && currentItem < adapter.getItemsCount() - 1) {
                    offset += h;
                    moveTo(currentItem + 1);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    // The drag settles on the item it stopped at: step first clears the offset,
                    // then reports the finish.
                    target = currentItem;
                    handler.post(step);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        if (adapter != null && items.length > 0) {
            View first = item(0);
            // The first item's natural height times visibleItems sets the wanted height, so every
            // item is taken to be as tall as the first.
            first.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            height = first.getMeasuredHeight() * visibleItems;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        int w = getWidth();
        int h = itemHeight();
        float top = (getHeight() - h) / 2f;
        // One item more on each side, for the one being dragged in.
        IndexRange shown = new IndexRange(currentItem - visibleItems / 2 - 1, visibleItems + 2);
        for (int i = Math.max(0, shown.getStart()); i <= shown.getEnd() && i < items.length; i++) {
            View view = item(i);
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
            int saved = canvas.save();
            // Item i sits (i - currentItem) item heights from the centre slot, shifted by the
            // drag. Example: height 250, h 50, top 100, current 3 and offset 0 put item 4 at 150.
            canvas.translate(0, top + offset + (i - currentItem) * h);
            if (i != currentItem) {
                // Every item except the current one is drawn through a layer at alpha 100 out of
                // 255, which dims it.
                canvas.saveLayerAlpha(0, 0, w, h, 100);
            }
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
        // The two lines mark the top and bottom edges of the centre slot.
        canvas.drawLine(0, top, w, top, linePaint);
        canvas.drawLine(0, top + h, w, top + h, linePaint);
    }
}
