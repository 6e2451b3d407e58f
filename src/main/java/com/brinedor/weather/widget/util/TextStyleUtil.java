package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class TextStyleUtil {

    /**
     * The typeface of the temperatures drawn on the widget.
     */
    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
