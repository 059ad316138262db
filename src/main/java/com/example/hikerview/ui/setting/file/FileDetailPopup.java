/*
 * A bottom popup from the XPopup library whose content is built in code in onCreate: a 17 sp
 * title, then one TextView for each entry of lines. The popup keeps the array it was given and
 * reads its entries when it is created, so the array must not be null.
 */
package com.example.hikerview.ui.setting.file;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.example.hikerview.utils.DisplayUtil;
import com.lxj.xpopup.core.BottomPopupView;

/**
 * Shows a title and one line of text for each detail of a file.
 */
public class FileDetailPopup extends BottomPopupView {
    private final String title;
    private final String[] lines;

    public FileDetailPopup(@NonNull Context context, String title, String[] lines) {
        super(context);
        this.title = title;
        this.lines = lines;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtil.dpToPx(getContext(), 16);
        layout.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(17);
        layout.addView(titleView);
        for (String line : lines) {
            TextView lineView = new TextView(getContext());
            lineView.setText(line);
            // Half the 16 dp padding, so each line sits 8 dp below the one before.
            lineView.setPadding(0, padding / 2, 0, 0);
            layout.addView(lineView);
        }
        addView(layout);
    }
}
