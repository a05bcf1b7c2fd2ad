package com.cynelor.lagusitinurhaliza;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extension of ImageView that scales its width and/or height
 * automatically based on the dimensions of the image assigned to it.
 */
public class AspectRatioImageView extends ImageView {

    // If true, the height is derived from the available width and the image's aspect ratio
    private final boolean fitWidth;
    // If true, the width is derived from the available height and the image's aspect ratio
    private final boolean fitHeight;
    // ID of the ancestor whose dimensions limit the bounds of the ImageView
    private final int relativeToId;
    // Multiplier for width parameter
    private final double widthRatio;
    // Multiplier for height parameter
    private final double heightRatio;

    // Constructor
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passes defStyle 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    // Constructor
    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        // Retrieve custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,defStyle, 0);
        // Read stretch options bit fields
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitDimension, 0) & 1) == 1;
        // fitDimension is a bit field. Bit value 1 sets fitWidth and bit value 2 sets fitHeight, so
        // 3 sets both and 0 sets neither.
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitDimension, 0) & 2) == 2;
        // Resource ID of view which dimensions must be used as orientation
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        // Multipliers
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        // Both ratios default to 1.0. With both at 1.0, onMeasure skips the ancestor lookup.
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Dispose of TypedArray
        a.recycle();
    }

    /**
     * Bounds start as the spec sizes minus padding. An ancestor may tighten them, and then the
     * flags decide which dimensions are forced.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Images normally don't require huge memory, so we don't check for
        // possible overflows

        // Compute paddings summed without applying stretch scaling
        int paddings = getPaddingLeft() + getPaddingRight();
        int pVertical = getPaddingTop() + getPaddingBottom();

        // Maximum bounds for current dimensions: padding is subtracted
        double xBound = MeasureSpec.getSize(widthMeasureSpec) - paddings;
        double yBound = MeasureSpec.getSize(heightMeasureSpec) - pVertical;

        // Search for desired size
        if (relativeToId != View.NO_ID) {
            // The ancestor is searched only when an id is set and at least one ratio differs from
            // 1.0.
            if (widthRatio != 1.0d || heightRatio != 1.0d) {
                // Try to determine max allowed width and height, based on params
                View parent = getParent() instanceof View ? (View) getParent() : null;
                while(parent != null) {
                    if (parent.getId() == relativeToId) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        if (params != null) {
                            // Retrieve parent's width
                            double xLimit;
                            // A positive layout width is a fixed size. MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's measured width is used
                            // instead, which is 0 before it has been measured.
                            if (params.width > 0) {
                                xLimit = params.width;
                            } else {
                                xLimit = parent.getMeasuredWidth();
                            }
                            xLimit *= widthRatio;
                            // Padding subtraction
                            xLimit -= paddings;
                            // Retrieve parent's height
                            double yLimit;
                            if (params.height > 0) {
                                yLimit = params.height;
                            } else {
                                yLimit = parent.getMeasuredHeight();
                            }
                            yLimit *= heightRatio;
                            // REMARK: padding may be overridden by that one of children..
                            // ..should we account for it?
                            yLimit -= pVertical;
                            // Update each bound with a positive limit, keeping the tighter one
                            if (xLimit > 0.0d && xBound > xLimit) {
                                xBound = xLimit;
                            }
                            if (yLimit > 0.0d && yBound > yLimit) {
                                yBound = yLimit;
                            }
                        }
                        // Only the first ancestor with the id is used. The search stops there even
                        // when that ancestor has no layout params.
                        break;
                    }
                    // The climb ends at the first parent that is not a View.
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        // Measured child dimensions retrieval
        Drawable d = getDrawable();
        if(d != null) {
            // Scale both dimensions, preserving the image's aspect ratio
            if (fitWidth && fitHeight) {
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1. In that case both specs pass
                // through unchanged.
                if (iWidth > 0.0d && iHeight > 0.0d) {
                    // Compute coefficient to shrink or to stretch intrinsic size
                    double coefficient = Math.min(Math.abs(xBound / iWidth), Math.abs(yBound / iHeight));
                    // Scale intrisic size, rounding to nearest value
                    int newSpecWidth = (int)(0.5d + (iWidth * coefficient));
                    int newSpecHeight = (int)(0.5d + (iHeight * coefficient));
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newSpecWidth + paddings, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newSpecHeight + pVertical, MeasureSpec.EXACTLY);
                }
            } else if(fitWidth) {
                // We need to adjust the height to the width. We use double arithmetic, and...
                // ..we set the EXACT flag to be precise!
                double iWidth = d.getIntrinsicWidth();
                if (iWidth > 0.0d) {
                    // Compute height (passing through double precision is mandatory)
                    // ..myHeight = child height + vertical padding
                    int newSpecHeight = (int)(0.5d + xBound * d.getIntrinsicHeight() / iWidth);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newSpecHeight + pVertical, MeasureSpec.EXACTLY);
                }
            } else if(fitHeight) {
                // We need to adjust the width to the height. We use double arithmetic, and...
                // ..we set the EXACT flag to be precise!
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0.0d) {
                    // Compute width (passing through double precision is mandatory)
                    // ..myWidth = child width + horizontal padding
                    int newSpecWidth = (int)(0.5d + yBound * d.getIntrinsicWidth() / iHeight);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newSpecWidth + paddings, MeasureSpec.EXACTLY);
                }
            }
        }

        // EXACTLY specs make ImageView take the computed sizes. Dimensions that are not fitted
        // keep the incoming spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
