/*
 * A View subclass with only a code-side constructor, so it can't be inflated from layout XML.
 */
package com.quanenix.lib.widget;

import android.content.Context;
import android.view.View;

/**
 * 加载动画视图
 */
public class GifView extends View {

    public GifView(Context context) {
        super(context);
    }
}
