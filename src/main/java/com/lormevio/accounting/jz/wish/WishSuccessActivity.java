/*
 * Shows a fixed note that the wish's target amount has been reached, over a transparent window
 * background, and closes when ok is tapped.
 */
package com.lormevio.accounting.jz.wish;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * 心愿达成提示页面
 */
public class WishSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_success);
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        TextView text = (TextView) findViewById(R.id.text);
        text.setText("心愿目标金额已达成～");
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back behavior directly, ending this screen as a back press
                // would.
                WishSuccessActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected boolean isSkinEnabled() {
        // Returns false, as the share screen does, so skin handling is off here.
        return false;
    }
}
