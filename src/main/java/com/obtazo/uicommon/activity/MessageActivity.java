/* Shows the title and text of a push message whose notification was tapped. */
package com.obtazo.uicommon.activity;

import android.widget.TextView;

import com.obtazo.commonandroid.R;

public class MessageActivity extends BaseActivity {
    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_message);
    }

    @Override
    protected void setupView() {
        super.setupView();
        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("KEY_NOTIFICATION_TITLE"));
        ((TextView) findViewById(R.id.txtMessage)).setText(getIntent().getStringExtra("KEY_NOTIFICATION_MESSAGE"));
    }
}
