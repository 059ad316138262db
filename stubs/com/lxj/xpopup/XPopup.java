// Stand-in for the XPopup popup library (not served by any registry): each popup is a plain Android dialog.
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.lxj.xpopup.core.BottomPopupView;

public class XPopup {

    public interface OnSelectListener {
        void onSelect(int position, String text);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnInputConfirmListener {
        void onConfirm(String text);
    }

    public static class Builder {
        private final Context context;
        private boolean darkTheme;

        public Builder(Context context) {
            this.context = context;
        }

        /** Corners and anchoring are drawn by the real library; a plain dialog has neither. */
        public Builder borderRadius(int radius) {
            return this;
        }

        public Builder atView(View view) {
            return this;
        }

        public Builder isDarkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        private AlertDialog.Builder dialog(String title) {
            int theme = darkTheme ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                    : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            return new AlertDialog.Builder(context, theme).setTitle(title);
        }

        /**
         * Ignores iconIds and the anchor and shows a centered list, unlike XPopup, which attaches
         * the list at the view given to atView.
         */
        public Dialog asAttachList(String[] data, int[] iconIds, OnSelectListener listener) {
            return asCenterList(null, data, listener);
        }

        public Dialog asCenterList(String title, String[] data, OnSelectListener listener) {
            return dialog(title).setItems(data, (d, which) -> listener.onSelect(which, data[which])).create();
        }

        public Dialog asBottomList(String title, String[] data, int[] iconIds, int checkedPosition, OnSelectListener listener) {
            return dialog(title).setSingleChoiceItems(data, checkedPosition, (d, which) -> {
                d.dismiss();
                listener.onSelect(which, data[which]);
            }).create();
        }

        public Dialog asConfirm(String title, String content, OnConfirmListener confirmListener) {
            return asConfirm(title, content, null, null, confirmListener, null, false);
        }

        /** The last argument lets a tap outside the dialog close it. */
        public Dialog asConfirm(String title, String content, String cancelText, String confirmText,
                                OnConfirmListener confirmListener, OnCancelListener cancelListener,
                                boolean dismissOnTouchOutside) {
            AlertDialog dialog = dialog(title).setMessage(content)
                    .setPositiveButton(confirmText == null ? "确定" : confirmText, (d, w) -> {
                        if (confirmListener != null) confirmListener.onConfirm();
                    })
                    .setNegativeButton(cancelText == null ? "取消" : cancelText, (d, w) -> {
                        if (cancelListener != null) cancelListener.onCancel();
                    }).create();
            dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
            return dialog;
        }

        public Dialog asInputConfirm(String title, String content, String inputContent, String hint,
                                     OnInputConfirmListener listener) {
            EditText input = new EditText(context);
            input.setText(inputContent);
            input.setHint(hint);
            return dialog(title).setMessage(content).setView(input)
                    .setPositiveButton("确定", (d, w) -> listener.onConfirm(input.getText().toString()))
                    .setNegativeButton("取消", null).create();
        }

        /**
         * Returns the popup without binding builder options to it, unlike XPopup, which applies
         * them before showing.
         */
        public <T extends BottomPopupView> T asCustom(T popup) {
            return popup;
        }
    }
}
