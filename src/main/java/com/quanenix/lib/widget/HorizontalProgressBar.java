/*
 * A ProgressBar that always uses the platform's horizontal style attribute while keeping the
 * attributes from layout XML.
 */
package com.quanenix.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 水平进度条
 */
public class HorizontalProgressBar extends ProgressBar {

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
