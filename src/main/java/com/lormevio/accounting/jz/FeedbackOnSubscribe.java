package com.lormevio.accounting.jz;

import com.umeng.fb.FeedbackAgent;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Run off the main thread when the feedback screen opens: hands the user's info to the feedback
 * agent and emits whether the agent took it.
 */
class FeedbackOnSubscribe implements ObservableOnSubscribe<Boolean> {
    private final FeedBackActivity activity;
    private final FeedbackAgent agent;

    FeedbackOnSubscribe(FeedBackActivity activity, FeedbackAgent agent) {
        this.activity = activity;
        this.agent = agent;
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
        // Emits exactly one value and then completes. An exception from updateUserInfo reaches the
        // subscriber as an error instead.
        emitter.onNext(agent.updateUserInfo());
        emitter.onComplete();
    }
}
