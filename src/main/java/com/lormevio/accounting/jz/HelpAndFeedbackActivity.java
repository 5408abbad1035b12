package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * Help and feedback (from the "mine" menu): the official contact channels of FeedBackFragment and
 * the entry to FeedBackActivity.
 */
public class HelpAndFeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("帮助与反馈");
        // On recreation, the fragment manager restores FeedBackFragment itself. Adding it again
        // would stack a second copy in help_container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.help_container, new FeedBackFragment())
                    .commit();
        }
        findViewById(R.id.help_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpAndFeedbackActivity.this, FeedBackActivity.class));
            }
        });
    }
}
