package com.mivorio.dev658544.app960989;

/**
 * Attribute sets that custom views read from their layout attributes.
 */
final class StyleableResources {
    static final class Styleable {
        /**
         * aspectMatch, heightRatio, ratioViewId, widthRatio (res/values/attrs.xml), in that order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
