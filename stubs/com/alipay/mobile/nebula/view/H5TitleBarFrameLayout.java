// Stand-in for the mPaaS Nebula container (not served): a title bar's root layout; its content
// background is the colour drawable behind it.
package com.alipay.mobile.nebula.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class H5TitleBarFrameLayout extends FrameLayout {
    private final ColorDrawable contentBg = new ColorDrawable(Color.BLACK);

    public H5TitleBarFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(contentBg);
    }

    public ColorDrawable getContentBgView() { return contentBg; }
}
