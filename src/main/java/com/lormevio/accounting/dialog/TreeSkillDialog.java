/*
 * Bottom dialog with four option rows plus a close button. Two rows start activities, the
 * ll_weixin and ll_love rows both opening LovePraiseActivity, and the ll_water row reports back
 * through WaterListener. Every choice also dismisses the dialog.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.LovePraiseActivity;
import com.lormevio.accounting.jz.SupportUsActivity;

/**
 * 培养大树领取水滴弹窗
 */

public class TreeSkillDialog extends BottomDialog implements View.OnClickListener {

    /**
     * The context given to the constructor, used to start the linked activities.
     */
    private Context context;
    private WaterListener listener;

    public TreeSkillDialog(@NonNull Context context, WaterListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        setContentView(R.layout.dialog_tree_skill);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ll_award).setOnClickListener(this);
        findViewById(R.id.ll_weixin).setOnClickListener(this);
        findViewById(R.id.ll_love).setOnClickListener(this);
        findViewById(R.id.ll_water).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each activity is started before dismiss, so the new screen opens while the dialog
        // closes.
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ll_award:
                context.startActivity(new Intent(context,
                        SupportUsActivity.class));
                dismiss();
                break;
            case R.id.ll_weixin:
                context.startActivity(new Intent(context,
                        LovePraiseActivity.class));
                dismiss();
                break;
            case R.id.ll_love:
                context.startActivity(new Intent(context,
                        LovePraiseActivity.class));
                dismiss();
                break;
            case R.id.ll_water:
                // A null listener is allowed; the water row then only closes the dialog.
                if (listener != null) {
                    listener.onWaterSelected();
                }

                dismiss();
                break;
        }
    }

    /**
     * Callback fired only for the ll_water row, before the dialog is dismissed.
     */
    public interface WaterListener {
        void onWaterSelected();
    }
}
