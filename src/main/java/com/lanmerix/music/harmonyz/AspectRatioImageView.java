/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads the aspect mode bits, two ratios and an ancestor id from XML attributes. onMeasure starts
 * from the offered sizes minus padding and can cap them by a fraction of that ancestor's size. It
 * then either fits the drawable inside both bounds, or derives one side from the other. The result
 * is passed to ImageView as EXACTLY specs; otherwise ImageView measures as usual.
 */
package com.lanmerix.music.harmonyz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {
	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// attribute indices within the styleable array
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectMode derives height from width and bit 2 derives width from height; with
		// both bits set (value 3) the drawable is scaled to fit inside both bounds.
		heightFromWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x00) & 1) == 1);
		widthFromHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x00) & 2) == 2);
		// View.NO_ID means no ancestor is used to cap the available size.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		double w;
		double h;
		
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);

		final int w_pad = (getPaddingLeft() + getPaddingRight());
		final int h_pad = (getPaddingTop() + getPaddingBottom());
		
		double tWide = MeasureSpec.getSize(widthMeasureSpec) - w_pad;
		double tTall = MeasureSpec.getSize(heightMeasureSpec) - h_pad;
		
		if (parentId != View.NO_ID) {
			// With both ratios at 1.0 the ancestor walk is skipped, even when parentId is set.
			if (widthRatio != 1.0 || heightRatio != 1.0) {
				View parent = getParent() instanceof View ? (View) getParent() : null;

				while (parent != null) {
					if (parent.getId() == parentId) {
						ViewGroup.LayoutParams lp = parent.getLayoutParams();

						if (lp != null) {
							// A positive layout width is used as given; MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured width is
							// used instead. For example, 400 at ratio 0.5 minus 20 padding gives
							// 180.
							double _tWide = (lp.width > 0 ? lp.width : parent.getMeasuredWidth()) * widthRatio;
							_tWide -= w_pad;

							double _tTall = (lp.height > 0 ? lp.height : parent.getMeasuredHeight()) * heightRatio;
							_tTall -= h_pad;

							// The ancestor bound can only shrink the available size, never grow
							// it.
							if (_tWide > 0 && tWide > _tWide) {
								tWide = _tWide;
							}

							if (_tTall > 0 && tTall > _tTall) {
								tTall = _tTall;
							}
						}
						break;
					}
					// The walk ends at the window's root, whose parent is not a View.
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();

			if (heightFromWidth && widthFromHeight) {
				// A drawable with no intrinsic size reports a non-positive dimension, so default
				// measuring is used.
				if ((w > 0 && h > 0)) {
					// The smaller factor keeps both sides in bounds: a 200x100 drawable in 300x300
					// gives min(1.5, 3) = 1.5, so 300x150.
					double factor = Math.min(Math.abs(tWide / w), Math.abs(tTall / h));
					w *= factor;
					h *= factor;
					// Adding 0.5 before the int cast rounds to nearest, and the padding is added
					// back because the spec covers the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + w_pad, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + h_pad, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFromWidth) {
				if ((w > 0)) {
					// For example, a width of 300 and a 200x100 drawable give a height of 150.
					h = tWide * h;
					h /= w;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + h) + h_pad, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFromHeight) {
				if ((h > 0)) {
					w = tTall * w;
					w /= h;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + w) + w_pad, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
