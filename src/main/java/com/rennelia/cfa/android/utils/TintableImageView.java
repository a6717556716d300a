package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view used for the download button of a concept header. AppCompatImageView already
 * applies the app:tint attribute, so this adds only the constructor that layouts inflate.
 */
public class TintableImageView extends AppCompatImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
