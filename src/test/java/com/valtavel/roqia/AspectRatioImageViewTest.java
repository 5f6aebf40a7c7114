/*
 * Robolectric tests that measure AspectRatioImageView at an exact width and check the height it
 * picks. inflate builds a width-based view with a 400x200 drawable and 20 px of vertical padding,
 * so an uncapped height is half the width plus 20. measure fixes the width and leaves the height
 * unspecified, so the height comes only from the view's own sizing. The second test nests the view
 * under an ancestor whose id matches ratioViewId and checks that the ancestor's width caps the
 * view's width.
 */
package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A fully set-up activity gives the views a real context and a window for setContentView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A width-based view with a 400x200 drawable and 10 px of padding above and below. */
    private AspectRatioImageView inflate(String ratioViewId, String widthRatio) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioBase, "width")
                .addAttribute(android.R.attr.paddingTop, "10px")
                .addAttribute(android.R.attr.paddingBottom, "10px");
        if (ratioViewId != null) {
            // ratioViewId and widthRatio are added as a pair; without them the view follows only
            // its own width spec.
            builder.addAttribute(R.attr.ratioViewId, ratioViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void widthBasedViewTakesTheDrawablesAspectRatio() {
        AspectRatioImageView view = inflate(null, null);
        measure(view, 300);
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide at the drawable's 2:1 ratio is 150 high, plus 10 px top and bottom padding.
        assertEquals(150 + 20, view.getMeasuredHeight());
    }

    @Test
    public void ancestorWithRatioViewIdCapsTheWidth() {
        AspectRatioImageView view = inflate("@id/recycler", "0.5");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so its 1000 px width comes only from these layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(activity);
        // The view sits two levels below the ancestor, so the id search must climb past the direct
        // parent.
        ancestor.addView(parent);
        parent.addView(view);
        // Half of the ancestor's 1000 px is 500 px, narrower than the 800 px spec: 250 high.
        measure(view, 800);
        assertEquals(250 + 20, view.getMeasuredHeight());
        // The cap only shrinks: a 300 px spec stays 300 px.
        measure(view, 300);
        assertEquals(150 + 20, view.getMeasuredHeight());

        // No ancestor has the id: the search ends at the window's root and the spec stands.
        AspectRatioImageView shown = inflate("@id/recycler", "0.5");
        activity.setContentView(shown);
        measure(shown, 800);
        // 800 wide at 2:1 gives 400 high, plus the 20 px of padding.
        assertEquals(400 + 20, shown.getMeasuredHeight());
    }
}
