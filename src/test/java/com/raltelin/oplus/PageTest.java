/*
 * Checks Page, the wheel widget the pickers use, on its own inside a bare Activity. It sizes a
 * three-item wheel by hand and records every move and scroll callback into one string. Both a
 * finger drag past the list's end and programmatic setCurrentItem calls are checked.
 */
package com.raltelin.oplus;

import static com.raltelin.oplus.PickerViewTest.drag;
import static com.raltelin.oplus.PickerViewTest.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The wheel's own rules the pickers rest on: a drag stops at the list's ends; a move is one scroll. */
public class PageTest extends AppTest {
    @Test
    public void dragStopsAtTheEndsAndEachScrollSettlesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Page wheel = new Page(activity, null);
        wheel.setVisibleItems(3);
        wheel.setViewAdapter(new ArrayWheelAdapter<>(activity, new String[] {"a", "b", "c"}));
        // drag steps by getHeight() / visible, so the wheel must be measured and laid out first;
        // here 300 / 3 gives 100 pixels per item.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 90, 300);
        StringBuilder heard = new StringBuilder();
        wheel.setMoveListener((page, from, to) -> heard.append(from).append('>').append(to).append(' '));
        wheel.setItemListener(new ItemListener() {
            public void onScrollingStarted(Page page) {
                heard.append("start ");
            }

            public void onScrollingFinished(Page page) {
                heard.append("settled@").append(page.getCurrentItem()).append(' ');
            }
        });
        // Dragging five items from item 0 of a three-item list stops at item 2: one move event per
        // item, and a single start and a single finish.
        drag(wheel, 5, 3);
        assertEquals("start 0>1 1>2 settled@2 ", heard.toString());
        heard.setLength(0);
        // The out-of-range 3 and -1 produce no callbacks; only the move to 0 does, animated 2>1>0
        // as one scroll with one start and one finish.
        wheel.setCurrentItem(3, true);
        wheel.setCurrentItem(-1, true);
        wheel.setCurrentItem(0, true);
        idle(100);
        assertEquals("start 2>1 1>0 settled@0 ", heard.toString());
    }
}
