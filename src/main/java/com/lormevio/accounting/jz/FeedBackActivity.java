/*
 * Shows a feedback conversation screen built on a third-party feedback fragment. Creation starts
 * an RxJava job with the feedback agent on the io scheduler, observed on the main thread, and adds
 * the fragment only on a fresh start so a recreate reuses the one already held by the fragment
 * manager. A later intent refreshes that fragment.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.lormevio.accounting.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.fragment.FeedbackFragment;

public class FeedBackActivity extends BaseActivity {

    private FeedbackFragment feedbackFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any fullscreen flag so the window is shown with the system bars.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FeedbackAgent agent = new FeedbackAgent(getApplicationContext());
        // FeedbackOnSubscribe does its work off the main thread; FeedbackErrorAction receives the
        // emissions on the main thread, and addSubscription ties the subscription to the activity.
        addSubscription(io.reactivex.Observable.create(new FeedbackOnSubscribe(this, agent))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new FeedbackErrorAction(this)));

        // The conversation comes from the conversation_id extra, falling back to the agent's
        // default conversation when the extra is missing.
        if (savedInstanceState == null) {
            String conversationId = getIntent().getStringExtra("conversation_id");
            if (conversationId == null) {
                conversationId = agent.getDefaultConversation().getId();
            }

            feedbackFragment = FeedbackFragment.newInstance(conversationId);
            getSupportFragmentManager().beginTransaction().add(R.id.container, feedbackFragment).commit();
        } else {
            // After a recreate the fragment manager has already restored the fragment, so it is
            // looked up rather than added again.
            feedbackFragment = (FeedbackFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // feedbackFragment is set on first creation and taken back from the fragment manager after
        // a recreate.
        feedbackFragment.refresh();
    }

}
