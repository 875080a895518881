package com.example.zhou.iwrite;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Font-size spinner of the reader screens: one row per entry of R.array.font_size_type, and
 * FontSizeArr holds the text size (sp) of each entry by position.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    public static final float[] FontSizeArr = {14f, 17f, 20f, 24f};

    public SpinnerAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
