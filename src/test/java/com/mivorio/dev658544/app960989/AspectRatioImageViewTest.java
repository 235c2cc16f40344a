/*
 * Measures AspectRatioImageView under an AT_MOST 300 spec with a 200x100 drawable and checks the
 * size it settles on. With aspectMatch 3, both sides follow the drawable's 2:1 ratio. A
 * ratioViewId that names an ancestor, together with widthRatio, caps the width at that fraction of
 * the ancestor's width. An id that names no ancestor leaves the size uncapped.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view matching both sides, with a 200x100 drawable, in at most 300x300. */
    private static AspectRatioImageView measure(AspectRatioImageView view) {
        Application app = RuntimeEnvironment.getApplication();
        view.setImageDrawable(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // AT_MOST 300 on both axes: the widest 2:1 box that fits is 300x150, which is what the
        // first test expects.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void sizesToDrawableRatioAndToAncestorCap() {
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView free = measure(new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "3").build()));
        // Uncapped: the width takes the full 300, and the height is 300 / 2 = 150 from the
        // drawable's 200:100 ratio.
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // Half the width of a 400 wide ancestor caps the width at 200.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured, so the 400 the cap is based on can only come from these
        // layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "3")
                .addAttribute(R.attr.ratioViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ancestor.addView(capped);
        measure(capped);
        // 0.5 x 400 = 200 wide, then 200 / 2 = 100 high from the drawable's ratio.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void ratioViewThatIsNoAncestorLeavesSizeUncappedInAWindow() {
        // The id names a sibling, so the walk reaches the window's root, whose parent is no view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View sibling = new View(activity);
        sibling.setId(android.R.id.summary);
        sibling.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        root.addView(sibling);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "3")
                .addAttribute(R.attr.ratioViewId, "@android:id/summary")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        root.addView(view);
        activity.setContentView(root);
        measure(view);
        // Same 300x150 as the free view: the sibling's 400 width is never used for the cap.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
