// Stand-in for XPopup's bottom sheet (the library is not served): the view is shown in a plain Android dialog.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class BottomPopupView extends FrameLayout {
    private Dialog dialog;

    public BottomPopupView(@NonNull Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    protected int getMaxHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getPopupHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Unlike XPopup's bottom sheet, this popup appears without slide animation or drag-to-close.
     */
    public BottomPopupView show() {
        if (dialog == null) {
            if (getImplLayoutId() != 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            }
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this);
            onCreate();
        }
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int height = getPopupHeight() > 0 ? Math.min(getPopupHeight(), getMaxHeight()) : getMaxHeight();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            window.setGravity(Gravity.BOTTOM);
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDismiss() {
        return dialog == null || !dialog.isShowing();
    }
}
