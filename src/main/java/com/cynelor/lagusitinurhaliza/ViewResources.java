package com.cynelor.lagusitinurhaliza;

/**
 * Styleable arrays of the app's custom views, taken from the generated R.
 */
final class ViewResources {
    static final class styleable {
        // Indices: 0 fitDimension flags, 1 heightRatio, 2 relativeTo, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
