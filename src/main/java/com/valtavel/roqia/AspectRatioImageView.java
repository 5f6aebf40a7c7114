/*
 * Sizes an image view so it follows its drawable's own aspect ratio, with the room it may use
 * optionally capped by a fraction of an ancestor view's size. The constructor reads the base
 * flags, the ancestor id and the two ratios from XML attributes once. On each measure pass,
 * onMeasure removes the padding, finds that ancestor by walking up the parents and shrinks the
 * room, then scales the drawable. It hands ImageView's own measuring an exact size for the derived
 * side and adds the padding back on.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * @description ImageView that can adjust its size to maintain an aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean widthBased;
    private final boolean heightBased;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioBase is read as a bit field: bit 1 makes the width drive the height, bit 2
        // makes the height drive the width, and 3 sets both, which fits the whole image inside
        // both limits.
        this.widthBased = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioBase, 0) & 1) == 1);
        this.heightBased = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioBase, 0) & 2) == 2);
        // -1 means no ancestor limit; onMeasure skips the parent search for it.
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // padding
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        double restrWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double restrHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // With both ratios left at 1 the ancestor search is skipped even when an id is set.
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Limit width and/or height to a percentage of a parent's paddingless width or height.
            View ratioView = (View) this.getParent();
            while (ratioView != null) {
                if (ratioView.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
                    if (lp != null) {
                        // Width/Height specified in xml?
                        double ratioViewWidth;
                        if (lp.width > 0) ratioViewWidth = lp.width;
                        else ratioViewWidth = ratioView.getMeasuredWidth();
                        // Example: ancestor width 400, widthRatio 0.5 and 20 px of horizontal
                        // padding give w = 180.
                        double w = ratioViewWidth * widthRatio - hPadding;

                        // Height specified in xml?
                        double h;
                        double ratioViewHeight;
                        if (lp.height > 0) ratioViewHeight = lp.height;
                        else ratioViewHeight = ratioView.getMeasuredHeight();
                        h = ratioViewHeight * heightRatio - vPadding;

                        // The ancestor limit can only shrink the room from the measure spec, never
                        // widen it; a limit of 0 or less is ignored.
                        if (w > 0 && restrWidth > w) restrWidth = w;
                        if (h > 0 && restrHeight > h) restrHeight = h;
                    }
                    break; // found
                }
                // The window's root has a parent that is no View, where the search ends.
                ratioView = ratioView.getParent() instanceof View ? (View) ratioView.getParent() : null;
            }
        }

        // Use the actual drawable dimensions to determine aspect ratio.
        // This will adjust to the picture bounds specified in the XML.
        Drawable d = getDrawable();

        double ratio;
        if (d != null) {
            if (widthBased && heightBased) {
                double imgWidth = d.getIntrinsicWidth();
                double imgHeight = d.getIntrinsicHeight();
                if (imgWidth > 0 && imgHeight > 0) {
                    // Largest that fits?
                    ratio = Math.abs(restrWidth / imgWidth);
                    // Example: room 300x300 and a 600x400 image give factors 0.5 and 0.75; the
                    // smaller, 0.5, yields 300x200, padding is added and both specs are EXACTLY.
                    ratio = Math.min(ratio, Math.abs(restrHeight / imgHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imgWidth * ratio + .5) + hPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) (imgHeight * ratio + .5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthBased) {
                double iWidth = d.getIntrinsicWidth();
                if (iWidth > 0) {
                    double iHeight = d.getIntrinsicHeight();
                    // Example: room width 200 and a 100x50 image give a height of 100. Only the
                    // height is forced exact; the incoming width spec is passed on unchanged.
                    double newHeight = restrWidth * iHeight / iWidth;
                    int h = ((int) (newHeight + .5)) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightBased) {
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0) {
                    double iWidth = d.getIntrinsicWidth();
                    // Mirror of the width-based case: the width follows from the room height, and
                    // the incoming height spec is kept.
                    double newWidth = restrHeight * iWidth / iHeight;
                    int w = ((int) (newWidth + .5)) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no base flag set, or with no drawable, the view measures like a plain
                // ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
