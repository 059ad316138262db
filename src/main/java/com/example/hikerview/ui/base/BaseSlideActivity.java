/*
 * A base activity whose onCreate fixes the setup order for subclasses. Intent extras are read into
 * extraDataBundle and the layout id from initLayout is set. Then initView2 finds views and
 * initData fills them, so initData can rely on both views and extras being ready.
 */
package com.example.hikerview.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseSlideActivity extends AppCompatActivity {
    protected Bundle extraDataBundle;

    protected abstract int initLayout(Bundle savedInstanceState);

    protected abstract void initView2();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract View getBackgroundView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent carries no extras.
        extraDataBundle = getIntent().getExtras();
        setContentView(initLayout(savedInstanceState));
        initView2();
        initData(savedInstanceState);
    }

    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    protected Context getContext() {
        return this;
    }

    protected Activity getActivity() {
        return this;
    }
}
