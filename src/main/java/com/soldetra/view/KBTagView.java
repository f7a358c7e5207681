/*
 * Declares a base-class view with bitmap, rectangle and flag-array fields; the one-argument
 * constructor passes a null attribute set.
 */
package com.soldetra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;

public class KBTagView extends KBBaseView {

    private Bitmap mTagBm;
    private Rect mRect = new Rect();
    private boolean[] mTagArray = null;

    public KBTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KBTagView(Context context) {
        this(context,null);
    }
}
