/*
 * waitFor runs Robolectric's main looper between checks, so work posted to it runs while the test
 * polls. viewText and views walk a view tree depth-first, parent before children. row forces a
 * layout pass so that a RecyclerView position has a view holder to read or click.
 */
package com.example.hikerview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

/** Waits for background work and reaches rows of lists, as a person's taps would. */
public class TestUtil {

    public static void waitFor(BooleanSupplier condition) {
        // Limit of 20 s, after which the test fails with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs everything queued on the main looper so far; without this, work posted from
            // background threads would never run, because Robolectric's main looper advances only
            // when told to.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms sleep gives background threads time to work between checks without
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** All the text that a view and its children show, a line each. */
    public static String viewText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            // Each TextView adds its text and a newline, so a title "A" above a paragraph "B"
            // gives "A\nB\n"; an empty TextView still adds a line.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(viewText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The views of a type in a view's tree, in order. */
    public static <T extends View> java.util.List<T> views(View view, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // A view is checked before its children, so a matching container comes ahead of matching
        // children.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    public static View row(RecyclerView recyclerView, int position) {
        // Without a layout pass, RecyclerView creates no holders. Only rows that fit in 4000 px
        // get one, and for the others findViewHolderForAdapterPosition returns null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 4000);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
