/*
 * Sizes an ImageView so that its box follows the aspect ratio of its drawable. The constructor
 * reads the match flags, an ancestor id and two ratios from XML attributes once. onMeasure starts
 * from the spec sizes minus padding and may cap them by a fraction of a matching ancestor's size.
 * It then hands exact specs to the ImageView measure for the matched axes. When there is no
 * drawable, no usable intrinsic size on the needed axis, or no match flag, the incoming specs pass
 * through unchanged.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;

    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is a bit set: 1 matches width, 2 matches height, 3 matches both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02;

        // NO_ID means no ancestor is used for a size cap.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        // Both ratios default to 1.0, and onMeasure only searches for the ancestor when at least
        // one ratio differs from 1.0, so an id alone with ratios of 1.0 has no effect.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored here, so an AT_MOST or UNSPECIFIED size is treated as the space
        // to fill, just as an EXACTLY size is.
        double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if (ratioViewId != View.NO_ID &&
            (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = this.getParent();
            // Walks up through View ancestors and stops at the first one whose id matches. If a
            // non-View parent is reached first, such as the view root, the limits stay uncapped.
            while (p instanceof View) {
                View parent = (View)p;
                if (parent.getId() == ratioViewId) {
                    ViewGroup.LayoutParams rlp = parent.getLayoutParams();
                    double ratioViewWidthLimit = 0.0;
                    double ratioViewHeightLimit = 0.0;
                    if (rlp != null) {
                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those cases fall back to the ancestor's
                        // last measured size. For example, a width of 400 with widthRatio 0.5 and
                        // padding 20 gives a limit of 180.
                        if (rlp.width > 0) {
                            ratioViewWidthLimit = (double) rlp.width * widthRatio - widthPadding;
                        } else {
                            ratioViewWidthLimit = (double) parent.getMeasuredWidth() * widthRatio
                                                      - widthPadding;
                        }
                        if (rlp.height > 0) {
                            ratioViewHeightLimit = (double) rlp.height * heightRatio - heightPadding;
                        } else {
                            ratioViewHeightLimit = (double) parent.getMeasuredHeight() * heightRatio
                                                       - heightPadding;
                        }
                    }
                    // A limit of zero or less, from missing layout params or an ancestor not yet
                    // measured, leaves the maximum unchanged. A positive limit can only shrink it.
                    if (ratioViewWidthLimit > 0.0 && maxWidth > ratioViewWidthLimit) {
                        maxWidth = ratioViewWidthLimit;
                    }
                    if (ratioViewHeightLimit > 0.0 && maxHeight > ratioViewHeightLimit) {
                        maxHeight = ratioViewHeightLimit;
                    }
                    break;
                }
                p = parent.getParent();
            }
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // Taking the smaller scale fits the drawable inside both limits. For example,
                    // limits of 300x300 with a 200x100 drawable give factors 1.5 and 3, so the
                    // content is 300x150 plus padding. Adding 0.5 before the int cast rounds to
                    // nearest.
                    double factor = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(drawableWidth * factor + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            (int)(drawableHeight * factor + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Width keeps the parent's spec, while height is forced to maxWidth times the
                    // drawable's height-to-width ratio. With maxWidth 300 and a 200x100 drawable
                    // that is 150 plus vertical padding. Because maxWidth may have been capped by
                    // the ancestor, the height follows the capped width.
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (int)(maxWidth * drawableHeight / drawableWidth + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: height keeps its spec, and width becomes
                    // maxHeight times the drawable's width-to-height ratio, plus horizontal
                    // padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(maxHeight * drawableWidth / drawableHeight + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
