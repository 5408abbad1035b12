package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

/**
 * Takes FeedbackOnSubscribe's answer on the main thread and logs when the agent did not take the
 * user's info.
 */
class FeedbackErrorAction implements Consumer<Boolean> {
    private final FeedBackActivity activity;

    FeedbackErrorAction(FeedBackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Boolean updated) throws Exception {
        // updated must not be null, since unboxing it throws. A false value is only logged and the
        // user sees nothing.
        if (!updated) {
            activity.logger.d("feedback updateUserInfo failed");
        }
    }
}
