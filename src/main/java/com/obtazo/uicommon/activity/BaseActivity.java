/*
 * The template of the common screens: onCreate runs setupLayout, then setupView. setupTitle may
 * be called before onCreate; the title shows once the screen is created.
 */
package com.obtazo.uicommon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
    protected Context mContext;

    protected void setupTitle(String title) {
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setupLayout();
        setupView();
    }

    protected abstract void setupLayout();

    protected void setupView() {
    }
}
