/*
 * Feeds a ListView with expense and income records grouped by day, putting one date header row
 * before each day's records. The rows come from two parallel lists: the base adapter's items and
 * dayGroups, one GroupSummary per day giving that day's record count. getItemViewType and
 * getGroupIndex walk the group counts to turn a list position into either a header or a record and
 * its index. getView binds the row and, for records, opens the charge detail screen on click. Data
 * must go in through updateData2 so that both lists change together.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountDetailAdapter2 extends SimpleListAdapter<ChargeItemData> {

    private static final int TYPE_DATE = 0;
    private static final int TYPE_RECORD = 1;
    /**
     * One entry per date header, in display order; the sum of every getCount() here must equal the
     * number of items, because the row count and all position mapping rely on it.
     */
    private ArrayList<GroupSummary> dayGroups = new ArrayList<>();
    private boolean showDivider = true;
    private boolean showRemark = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat weekdayFormat = new SimpleDateFormat("yyyy-MM-dd E", Locale.getDefault());
    private Runnable onRecordClickListener;
    /**
     * A 3 dp inset in pixels, computed once, applied to icons of records whose kind is 0.
     */
    private int padding;

    public AccountDetailAdapter2(Context context) {
        super(context);
        padding = AppUtils.dpToPx(context, 3);
    }

    @Override
    public void addItems(List<ChargeItemData> items, boolean isAdd) {
        // Blocked so that items never change without their day groups; callers must use
        // updateData2.
        throw new RuntimeException("please call updateData(List<UserCharge> datas, double[] dayTotal, boolean isAdd)");
    }

    @Override
    public int getCount() {
        // Each day adds one header row plus its records, e.g. 5 records over 2 days gives 7 rows.
        return getItems().size() + dayGroups.size();
    }

    /**
     * One-way switch: once on, each record's note is shown before its memo; the list is refreshed
     * at once.
     */
    public void enableRemark() {
        showRemark = true;
        notifyDataSetChanged();
    }

    @Override
    public void clearItems() {
        dayGroups.clear();
        super.clearItems();
    }

    public void setShowDivider(boolean flag) {
        showDivider = flag;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_DATE;
        } else {
            // sum becomes the position of the header that follows group i. With group counts
            // [2,3], headers sit at 0 and 3 and records at 1-2 and 4-6; position 4 passes sum 3
            // and falls under sum 7, so it is a record. A position past the last row reaches the
            // throw.
            int sum = 0;
            for (int i = 0; i < dayGroups.size(); i++) {
                sum += (dayGroups.get(i).getCount() + 1);
                if (position < sum) {
                    return TYPE_RECORD;
                } else if (position == sum) {
                    return TYPE_DATE;
                }
            }
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    public void setOnRecordClickListener(Runnable callback) {
        onRecordClickListener = callback;
    }

    /**
     * 获取position位置的类型在data上的位置
     */
    private int getGroupIndex(int position) {
        if (position == 0) {
            return 0;
        } else {
            int sum = 0;
            for (int i = 0; i < dayGroups.size(); i++) {
                sum += (dayGroups.get(i).getCount() + 1);
                if (position < sum) {
                    // Subtracts the i+1 headers before the record, e.g. position 4 with counts
                    // [2,3] gives 4-1-1 = 2, the third item overall.
                    return position - i - 1;
                } else if (position == sum) {
                    // A header at sum belongs to the next day, e.g. position 3 gives group 1.
                    return i + 1;
                }
            }
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    /**
     * 更新数据，包含日期和数据
     */
    public void updateData2(List<ChargeItemData> datas, List<GroupSummary> groups, boolean isAppend) {
        // Replacing drops the old headers; appending keeps them. isAppend also goes to the base
        // list, so items and groups are replaced or extended together.
        if (!isAppend) {
            dayGroups.clear();
        }
        if (groups != null) {
            dayGroups.addAll(groups);
        }
        super.addItems(datas, isAppend);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        View view;
        // With two view types, ListView recycles each layout separately, so a convertView already
        // has the layout for this type.
        if (convertView == null) {
            if (type == TYPE_DATE) {
                // 日期
                view = getInflater().inflate(R.layout.list_fund_acc_detail_date, parent, false);
            } else {
                // 记录数据
                view = getInflater().inflate(R.layout.list_fund_acc_detail_record, parent, false);
            }
        } else {
            view = convertView;
        }

        // For header rows this is a day index into dayGroups, for record rows an item index.
        int index = getGroupIndex(position);
        if (type == TYPE_DATE) {
            // 日期
            ViewCache.findCachedView(view, R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            TextView dateView = (TextView) ViewCache.findCachedView(view, R.id.date);
            TextView moneyView = (TextView) ViewCache.findCachedView(view, R.id.money);
            GroupSummary summary = dayGroups.get(index);

            try {
                // The day name is parsed as yyyy-MM-dd and shown again with the short weekday of
                // the default locale; if anything fails, the raw name is shown instead.
                dateView.setText(weekdayFormat.format(dateFormat.parse(summary.getName())));
                moneyView.setText(AppUtils.formatMoneyWithSeparatorAndSign(summary.getValue(), true, false));
                // A zero or positive day total uses color_shouru, a negative one color_zhichu.
                moneyView.setTextColor(ContextCompat.getColor(getContext(), summary.getValue() >= 0 ? R.color.color_shouru : R.color.color_zhichu));
            } catch (Exception e) {
                dateView.setText(summary.getName());
            }
            // Header rows never keep a click handler.
            view.setOnClickListener(null);
        } else {
            // 记录数据
            JZImageView icon = (JZImageView) ViewCache.findCachedView(view, R.id.type_icon);
            TextView typeName = (TextView) ViewCache.findCachedView(view, R.id.type_name);
            TextView moneyView = (TextView) ViewCache.findCachedView(view, R.id.money);
            View picImage = ViewCache.findCachedView(view, R.id.mark_picture);
            View picLine = ViewCache.findCachedView(view, R.id.mark_picture_line);
            TextView moneyMemo = (TextView) ViewCache.findCachedView(view, R.id.account_memo);
            ChargeItemData data = getItems().get(index);
            typeName.setText(data.getTypeName());
            // Type 0 amounts are shown as stored and others negated, e.g. money 12.5 of type 1
            // shows as a signed -12.5.
            moneyView.setText(AppUtils.formatMoneyWithSeparatorAndSign(data.getType() == 0 ? data.getMoney() : -data.getMoney(), true, false));
            if (data.getKind() == 0) {
                // Only kind 0 icons get the inset; others fill their bounds.
                icon.setPadding(padding, padding, padding, padding);
            } else {
                icon.setPadding(0, 0, 0, 0);
            }
            icon.setImageState(new JZImageView.ImageStateBuilder()
                    .setBaseColor(data.getColor())
                    .setPressedColor(data.getStateColor())
                    .setDisabledColor(data.getStateColor()));
            picImage.setVisibility(TextUtils.isEmpty(data.getPicturePath()) ? View.GONE : View.VISIBLE);
            picLine.setVisibility(TextUtils.isEmpty(data.getPicturePath()) ? View.GONE : View.VISIBLE);
            // Builds the sub line: the note only when remarks are on, then the memo, joined by " |
            // " only when both are present.
            StringBuilder builder=new StringBuilder();
            if (showRemark && !TextUtils.isEmpty(data.getNote())){
                builder.append(data.getNote());
            }
            if (!TextUtils.isEmpty(data.getMemo())){
                if (builder.length()>0){
                    builder.append(" | ");
                }
                builder.append(data.getMemo());
            }
            if (builder.length() == 0){
                moneyMemo.setVisibility(View.GONE);
            }else {
                moneyMemo.setVisibility(View.VISIBLE);
                moneyMemo.setText(builder);
            }
            // The whole sub area is hidden when there is neither text nor a picture.
            if (builder.length() == 0 && TextUtils.isEmpty(data.getPicturePath())) {
                ViewCache.findCachedView(view, R.id.sub_msg_container).setVisibility(View.GONE);
            } else {
                ViewCache.findCachedView(view, R.id.sub_msg_container).setVisibility(View.VISIBLE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 打开流水详情
                    Intent intent = ChargeDetailActivity.createIntent(getContext(), getItems().get(getGroupIndex(position)).getChargeId());
                    getContext().startActivity(intent);
                    // The optional callback runs after the detail activity is started.
                    if (onRecordClickListener != null)
                        onRecordClickListener.run();
                }
            });
        }

        return view;
    }

    public Date getLastDate() {
        if (getCount() > 0) {
            // Uses the last row's mapped index; the method returns null when the list is empty.
            ChargeItemData data = getItems().get(getGroupIndex(getCount() - 1));
            return data.getDate();
        }
        return null;
    }
}
