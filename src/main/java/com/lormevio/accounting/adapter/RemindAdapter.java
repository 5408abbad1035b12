/*
 * Shows the user's reminders in a list, followed by one fixed tip row, and lets each reminder be
 * switched on or off in place. A switch change writes the new state to the Remind object and then
 * to the database through DaoManager2. After the database call reports a changed row, the reminder
 * check is restarted and a delayed sync is requested.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger2;

import io.reactivex.functions.Consumer;

public class RemindAdapter extends SimpleListAdapter<Remind> {

    private Logger2 logger = new Logger2();

    public RemindAdapter(Context context) {
        super(context);
    }

    /**
     * The count is always one more than the item count, because the tip row comes after the
     * reminders.
     */
    @Override
    public int getCount() {
        return getItems().size() + 1;
    }


    @Override
    public Object getItem(int position) {
        // The tip row has no item behind it, so it returns null there instead of indexing past the
        // list.
        return position < getItems().size() ? super.getItem(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is a reminder row and 1 is the tip row; this matches the two types given by
        // getViewTypeCount.
        return position < getItems().size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.list_remind_item, parent, false);
            }

            final Remind remind = getItems().get(position);
            TextView name = (TextView) ViewCache.findCachedView(convertView, R.id.remind_title);
            TextView memo = (TextView) ViewCache.findCachedView(convertView, R.id.remind_memo);
            Switch remindSwitch = (Switch) ViewCache.findCachedView(convertView, R.id.remind_switch);
            JZImageView icon = (JZImageView) ViewCache.findCachedView(convertView, R.id.remind_img);
            memo.setVisibility(TextUtils.isEmpty(remind.getMemo()) ? View.GONE : View.VISIBLE);
            // Types 2, 3 and 4 get their own icons; any other type keeps this default icon.
            int iconResId = R.drawable.ic_tixing;
            switch (remind.getType()) {
                case 4: {
                    iconResId = R.drawable.ft_qiankuan;
                    break;
                }
                case 2: {
                    iconResId = R.drawable.ft_creditcard;
                    break;
                }
                case 3: {
                    iconResId = R.drawable.ft_yingshouqian;
                    break;
                }
            }
            icon.setImageResource(iconResId);
            name.setText(remind.getName());
            memo.setText(remind.getMemo());
            // A recycled row still carries the previous reminder's listener. Removing it first
            // keeps setChecked from writing that old reminder's state.
            remindSwitch.setOnCheckedChangeListener(null);
            // A state of 1 is shown as on; any other value is shown as off.
            remindSwitch.setChecked(remind.getState() == 1);
            remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    remind.setState(isChecked ? 1 : 0);
                    updateRemindStatus(remind, isChecked);
                }
            });
        } else {
            if (convertView == null) {
                LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.list_remind_tip_item, parent, false);
            }
        }
        return convertView;
    }

    /**
     * The DAO emits how many rows it changed. A result of 0 only gets logged, and the reminder
     * service and sync are not triggered. Errors are only logged as well, and the in-memory state
     * set by the switch is not reverted.
     */
    private void updateRemindStatus(Remind remind, boolean isChecked) {
        DaoManager2.getInstance().getRemindDao().setRemindEnabled(getContext(), remind.getUserId(), remind.getRemindId(), isChecked)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer == 0) {
                            logger.debug("updateRemindStatus failed!");
                            return;
                        }
                        AccountRemindService.startCheckRemind(getContext());
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.debug("updateRemindStatus error: " + throwable);
                    }
                });
    }
}
