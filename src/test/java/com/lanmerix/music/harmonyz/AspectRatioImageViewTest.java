/*
 * Checks that AspectRatioImageView sizes itself from its drawable's 2:1 shape under each aspect
 * mode. It also checks that a width ratio caps the view against a named ancestor only when that
 * ancestor exists.
 */
package com.lanmerix.music.harmonyz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** A view with a 200x100 drawable, built from its attributes as a layout builds it. */
	private static AspectRatioImageView view(final String mode, final String parentId, final String widthRatio) {
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		// The ratio only matters alongside a parent id, so both are added together.
		if (parentId != null) {
			attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
		}
		// Building from an AttributeSet exercises the same attribute parsing an inflated layout
		// goes through.
		final AspectRatioImageView view = new AspectRatioImageView(Android.app(), attrs.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(final AspectRatioImageView view, final int widthSpec, final int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesFromTheDrawableRatio() {
		// Exact width 400 gives height 400/2 = 200, under the 1000 limit.
		assertEquals("400x200", measure(view("heightFromWidth", null, null), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
		// Fit within 300x300: width 300 makes height 150, which fits, so width is the binding
		// side.
		assertEquals("300x150", measure(view("fit", null, null), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST)));

		// the ancestor with the parent id is 400 wide: a width ratio of 0.5 caps the width at 200
		final AspectRatioImageView capped = view("fit", "@id/list", "0.5");
		final FrameLayout ancestor = new FrameLayout(Android.app());
		ancestor.setId(R.id.list);
		// The ancestor is never measured or laid out, so the 400 width it offers comes from these
		// layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(capped);
		assertEquals("200x100", measure(capped, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));

		// in a window with no ancestor of that id, the walk ends at the window's root and nothing caps
		final AspectRatioImageView uncapped = view("fit", "@id/overlay_card", "0.5");
		// Attaching to an activity gives the view a window root, where the ancestor search stops.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
		assertEquals("300x150", measure(uncapped, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST)));
	}
}
