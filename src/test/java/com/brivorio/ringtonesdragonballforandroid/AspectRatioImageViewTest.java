/*
 * Checks that AspectRatioImageView takes its height from its width and its drawable's aspect
 * ratio, and that widthRatio together with parentId caps that width by the width of the named
 * ancestor.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Puts the view, showing a 100x50 drawable, into a 400x400 frame with the id widget_frame. It
     * measures the view at an exact width of 300 with no height limit and returns the measured
     * height.
     */
    private static int measuredHeight(AttributeSet attributes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout frame = new LinearLayout(activity);
        frame.setId(android.R.id.widget_frame);
        // The frame's fixed 400 px size is what the parentId cases measure against.
        activity.setContentView(frame, new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        frame.addView(view);
        // An UNSPECIFIED height leaves the view free to take whatever height the ratio asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Test
    public void heightFollowsTheWidthCappedByANamedAncestor() {
        // A 100x50 drawable fitted to a width of 300 is 150 high.
        assertEquals(150, measuredHeight(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build()));
        // Half of the 400 px ancestor caps the width at 200, so the height is 100.
        assertEquals(100, measuredHeight(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.parentId, "@android:id/widget_frame").build()));
        // No ancestor up to the window's root has the id, so the spec's width stays.
        assertEquals(150, measuredHeight(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.parentId, "@android:id/empty").build()));
    }
}
