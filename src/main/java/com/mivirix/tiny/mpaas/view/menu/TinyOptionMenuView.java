/*
 * Supplies the right-hand option menu view for a tiny app page by inflating a fixed layout once in
 * the constructor and returning that same hidden view from getView. Most menu callbacks are left
 * empty, so clicks, state changes and hide requests change nothing here.
 */
package com.mivirix.tiny.mpaas.view.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.tiny.menu.TinyAppActionState;
import com.alipay.mobile.nebula.view.AbsTinyOptionMenuView;
import com.alipay.mobile.nebula.view.H5TitleView;
import com.mivirix.tiny.R;

public class TinyOptionMenuView extends AbsTinyOptionMenuView {

    private View container;
    private Context context;

    public TinyOptionMenuView(Context context) {
        this.context = context;
        ViewGroup root = null;
        // Only an Activity offers a content root to take layout parameters from; any other context
        // leaves the root null.
        if (context instanceof Activity){
            root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        }
        // Passing the root with attach set to false lets the layout's own width and height be read
        // without adding the view to the screen. With a null root those layout parameters are
        // dropped.
        container = LayoutInflater.from(context).inflate(R.layout.layout_tiny_right, root, false);
        // Starts hidden, and no method here makes it visible again.
        container.setVisibility(View.GONE);
    }

    @Override
    protected void onTitleChange(H5TitleView titleView) {
        super.onTitleChange(titleView);
        titleView.getBackgroundColor();
    }

    @Override
    public void setH5Page(H5Page h5Page) {
        super.setH5Page(h5Page);
    }

    @Override
    public View getView() {
        // Returns the single instance built in the constructor, so each call shares the same view.
        return container;
    }
    @Override
    public void hideOptionMenu() {

    }

    @Override
    public void onStateChanged(TinyAppActionState tinyAppActionState) {

    }

    @Override
    public void setOptionMenuOnClickListener(View.OnClickListener onClickListener) {

    }

    @Override
    public void setCloseButtonOnClickListener(View.OnClickListener onClickListener) {
    }

    @Override
    public void setCloseButtonOnLongClickListener(View.OnLongClickListener onLongClickListener) {
    }


}
