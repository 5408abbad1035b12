/*
 * Lists recurring auto-accounting configurations in a ListView, one row per AutoConfig in the
 * inherited item list. Each bind fills the row from the config's bill type, cycle name, account
 * name and date. It then wires a switch that writes the enabled state straight to the database,
 * and a row click that opens the editor for that config. Configs whose ids were passed to
 * setDeletedConfigIds get a disabled switch covered by a view that only shows a toast.
 * setAccountNames supplies account names by config id, and they appear on the next bind.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.AutoConfigChangeEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.autoAccount.AddAutoAccountActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ToastCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutoAccountConfigAdapter extends SimpleListAdapter<AutoConfig> {

    /**
     * Full date shown for each config, formatted with the China locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Display names indexed by the config's cycle value; getCycle must be a valid index into this
     * array.
     */
    private String[] cycleNames;

    public AutoAccountConfigAdapter(Context context) {
        super(context);
        cycleNames = context.getResources().getStringArray(R.array.wvAutoCycle);
    }

    /**
     * Ids of configs whose account was deleted, held as a copy so the caller's list can change
     * freely.
     */
    private List<String> deletedConfigIds = new ArrayList<>(2);

    public void setDeletedConfigIds(List<String> deletedConfigIds) {
        // A null list leaves the current ids and the display untouched.
        if (deletedConfigIds != null) {
            this.deletedConfigIds.clear();
            this.deletedConfigIds.addAll(deletedConfigIds);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_auto_account_config, parent, false);
        }
        // Views are found through ViewCache on the reused row view instead of a holder class.
        JZImageView typeIcon = (JZImageView) ViewCache.findCachedView(convertView, R.id.type_icon);
        TextView typeName = (TextView) ViewCache.findCachedView(convertView, R.id.type);
        TextView bookName = (TextView) ViewCache.findCachedView(convertView, R.id.tv_book);
        TextView cycleName = (TextView) ViewCache.findCachedView(convertView, R.id.cycle_name);
        TextView dateView = (TextView) ViewCache.findCachedView(convertView, R.id.date);
        Switch enableSwitch = (Switch) ViewCache.findCachedView(convertView, R.id.open_switch);
        View openSwitchDisableClick = ViewCache.findCachedView(convertView, R.id.open_switch_disable_click);

        final AutoConfig config = getItems().get(position);
        UserBillType userBillType = config.getUserBillType();
        // The bill type can be missing from the database, and then the icon and type text are not
        // set in this bind.
        if (userBillType != null) {//在数据库存在该项账单类型
            typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(userBillType.getIcon())
                    .iconColor(userBillType.getColor())
                    .borderColor(userBillType.getColor())
            );
            // Reads as the type name, then "  +" for type 0 or "  -" otherwise, then the money
            // amount with separators.
            typeName.setText(String.format("%s%s%s", userBillType.getName(),
                    userBillType.getType() == 0 ? "  +" : "  -",
                    AppUtils.formatMoneyWithSeparator(config.getMoney())));
        }
        cycleName.setText(cycleNames[config.getCycle()]);
        // Book names are looked up by config id; the text is left unchanged until setAccountNames
        // has been called.
        if (accountNames != null) {
            bookName.setText(accountNames.get(config.getConfigId()));
        }
        dateView.setText(dateFormat.format(config.getDate()));
        enableSwitch.setChecked(config.getState() == 1, false);

        // The overlay view takes taps meant for the disabled switch and shows a toast saying the
        // account was deleted and must be configured again.
        if (deletedConfigIds.contains(config.getConfigId())) {
            enableSwitch.setEnabled(false);
            openSwitchDisableClick.setVisibility(View.VISIBLE);
            openSwitchDisableClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastCompat.makeText(getContext().getApplicationContext(), "账户已被删除，无法启用。请配置账户", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            enableSwitch.setEnabled(true);
            openSwitchDisableClick.setVisibility(View.GONE);
        }

        // Set again on every bind, so the listener uses this row's position and re-reads the
        // config at toggle time.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AutoConfig autoConfig = getItems().get(position);
                autoConfig.setState(isChecked ? 1 : 0);
                // Toggling resets the start date to today, truncated to the day. The old date
                // stays only when an end date exists and today is not before it: with an end date
                // of yesterday the date is unchanged, and with no end date it becomes today.
                Calendar now = Calendar.getInstance();
                DateUtils.truncateToDay(now);
                if (autoConfig.getEndDate() == null) {
                    autoConfig.setDate(now.getTime());
                } else {
                    if (now.getTime().before(autoConfig.getEndDate()))
                        autoConfig.setDate(now.getTime());
                }
                // The update goes through the DAO observable with no result handling and no list
                // refresh.
                saveConfig(autoConfig);
            }
        });

        // Opens the editor for the config at this position, which is looked up again when the row
        // is clicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoConfig config = getItems().get(position);
                deletedConfigIds.contains(config.getConfigId());
                getContext().startActivity(AddAutoAccountActivity.createIntent(getContext(), config));
            }
        });
        return convertView;
    }

    private Map<String, String> accountNames;

    private void deleteConfig(final AutoConfig config) {
        DaoManager2.getInstance().getAutoConfigDao()
                .deleteAutoConfig(getContext(), config)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            getItems().remove(config);
                            notifyDataSetChanged();
                        }
                        JZApp.getEBus().post(new AutoConfigChangeEvent(config, 2));
                    }
                });
    }

    private void saveConfig(AutoConfig autoConfig) {
        DaoManager2.getInstance().getAutoConfigDao()
                .updateAutoConfig(getContext(), autoConfig)
                .compose(JZApp.workerSThreadChange())
                .subscribe();
    }

    /**
     * Map from config id to account name, stored by reference and read on each bind.
     */
    public void setAccountNames(Map<String, String> accountNames) {
        this.accountNames = accountNames;
    }
}
