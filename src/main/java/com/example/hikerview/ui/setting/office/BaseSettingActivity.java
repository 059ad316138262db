/*
 * show passes the rows and the officer through DataTransferUtils' cache under one UUID with "data"
 * and "officer" suffixes, since the Intent carries only the key and the title. onCreate reads both
 * back and builds its layout in code. A row click goes to officer.handle with the row's title, and
 * the officer's callback replaces matching rows in place.
 */
package com.example.hikerview.ui.setting.office;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.R;
import com.example.hikerview.ui.browser.util.UUIDUtil;
import com.example.hikerview.utils.DataTransferUtils;
import com.example.hikerview.utils.DisplayUtil;

import java.util.List;

import kotlin.Unit;

/**
 * A settings screen: a title and rows drawn by OfficerAdapter, whose clicks go to an officer.
 */
public class BaseSettingActivity extends AppCompatActivity {
    private OfficerAdapter adapter;

    public static void show(Activity activity, String title, List<OfficeItem> data, ISettingOfficer officer) {
        String key = UUIDUtil.genUUID();
        // Both entries share the key so onCreate can find them: a key of abc gives abcdata and
        // abcofficer.
        DataTransferUtils.INSTANCE.putCache(data, key + "data");
        DataTransferUtils.INSTANCE.putCache(officer, key + "officer");
        Intent intent = new Intent(activity, BaseSettingActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("key", key);
        activity.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("key");
        // The casts assume that show stored a list and an officer under these keys.
        List<OfficeItem> data = (List<OfficeItem>) DataTransferUtils.INSTANCE.getCache(key + "data");
        ISettingOfficer officer = (ISettingOfficer) DataTransferUtils.INSTANCE.getCache(key + "officer");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.background);
        TextView titleView = new TextView(this);
        int padding = DisplayUtil.dpToPx(this, 16);
        titleView.setPadding(padding, padding * 2, padding, padding);
        titleView.setTextSize(18);
        titleView.setText(getIntent().getStringExtra("title"));
        layout.addView(titleView);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The callback reads adapter, which is already assigned by then, since a click can only
        // come after this line has run.
        adapter = new OfficerAdapter(this, data, (view, title, item) -> officer.handle(this, title, newItem -> {
            // The row with the same title takes the new summary and is drawn again.
            for (int i = 0; i < data.size(); i++) {
                // Rows are matched by title, not by position, so every row with that title is
                // updated; a title found nowhere changes nothing.
                if (newItem.getTitle().equals(data.get(i).getTitle())) {
                    data.set(i, newItem);
                    adapter.notifyItemChanged(i);
                }
            }
            // The Kotlin function type (OfficeItem) -> Unit needs Unit returned from Java.
            return Unit.INSTANCE;
        }));
        recyclerView.setAdapter(adapter);
        layout.addView(recyclerView);
        setContentView(layout);
    }
}
