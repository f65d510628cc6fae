// Stand-in for mPaaS AntUI (not served): a title bar with a back button.
package com.alipay.mobile.antui.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AUTitleBar extends LinearLayout {
    private final TextView backButton;

    public AUTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backButton = new TextView(context);
        backButton.setText("Back");
        addView(backButton);
    }

    public View getBackButton() { return backButton; }
}
