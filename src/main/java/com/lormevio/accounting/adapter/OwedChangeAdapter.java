/*
 * Builds a list of charge records grouped by day: setItems flattens the charges into one mixed
 * list in which a String day header comes before the first charge of each day, and getView tells
 * the two kinds apart with instanceof. viewMode picks which table maps bill ids to a label, an
 * icon and a sign for the amount. The list and the inflater live in SimpleListAdapter, reached
 * through addItems, getItems, getInflater and getContext.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OwedChangeAdapter extends SimpleListAdapter {
    /**
     * 0 selects the lending table; any other value the owed table. Setting it sends no refresh, so
     * it applies from the next getView calls.
     */
    private int viewMode;

    public OwedChangeAdapter(Context context) {
        super(context);
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void setItems(List items) {
        // Null leaves the contents as they are; an empty list still reaches addItems with no
        // entries.
        if (items == null) {
            return;
        }
        // Raw list mixing header Strings and UserCharge objects; getView depends on exactly these
        // two types.
        List dates = new ArrayList();
        if (items.size() > 0) {
            // Unchecked cast: any element that is not a UserCharge throws ClassCastException in
            // this loop.
            for (UserCharge charge : (List<UserCharge>) items) {
                String date = formatDateHeader(charge.getDate());
                // contains scans the whole built list, so each day gets one header, added at its
                // first charge; a later charge of that day that follows another day's charges ends
                // up under that other day's header.
                if (!dates.contains(date)) {
                    dates.add(date);
                }
                dates.add(charge);
            }
        }
        super.addItems(dates, false);
    }

    /**
     * Appends the weekday label from Calendar.DAY_OF_WEEK in the default time zone; a Monday date
     * gives the formatted date, a space and the Monday label.
     */
    private String formatDateHeader(Date date) {
        String name = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                name = "周日";
                break;
            case Calendar.MONDAY:
                name = "周一";
                break;
            case Calendar.TUESDAY:
                name = "周二";
                break;
            case Calendar.WEDNESDAY:
                name = "周三";
                break;
            case Calendar.THURSDAY:
                name = "周四";
                break;
            case Calendar.FRIDAY:
                name = "周五";
                break;
            case Calendar.SATURDAY:
                name = "周六";
                break;
            // No valid DAY_OF_WEEK reaches this case; if one did, name stays empty and the header
            // ends in a space.
            default:
                break;
        }
        return DateUtils.getDateFormat().format(date) + " " + name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItems().get(position) instanceof UserCharge) {
            // Reuse depends on the root view class: charge rows expect a RelativeLayout root and
            // headers a LinearLayout root, so a recycled view of the other kind is replaced by a
            // newly inflated one.
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                convertView = getInflater().inflate(R.layout.list_loan_owed_change_item, parent, false);
            }

            JZImageView icon = convertView.findViewById(R.id.type_icon);
            TextView type = convertView.findViewById(R.id.type_name);
            TextView money = convertView.findViewById(R.id.money);
            TextView memo = convertView.findViewById(R.id.memo);

            final UserCharge data = (UserCharge) getItems().get(position);
            String billId = data.getBillId();
            // The memo line is hidden for bill ids 3 and 4 whatever the memo says, and also when
            // the memo is empty.
            if (billId.equals("3") || billId.equals("4") || TextUtils.isEmpty(data.getMemo())) {
                memo.setVisibility(View.GONE);
            } else {
                memo.setVisibility(View.VISIBLE);
            }

            String label = "";
            String iconName = "";
            // Unsigned amount; each case prefixes + or -. A bill id missing from the current table
            // leaves the label and icon name empty and the amount without a sign.
            String moneyText = AppUtils.formatMoneyWithSeparator(data.getMoney());
            if (viewMode == 0) {//借出
                switch (billId) {
                    case "3":
                        label = "借出";
                        iconName = "ic_lo_jiechukuan";
                        moneyText = "+" + moneyText;
                        break;
                    case "9":
                        label = "余额变更";
                        iconName = "ic_lo_biangeng";
                        moneyText = "+" + moneyText;
                        break;
                    case "4":
                        label = "借出款结清";
                        iconName = "ic_lo_jiechukuan";
                        moneyText = "-" + moneyText;
                        break;
                    case "5":
                        label = "利息收入";
                        iconName = "ic_lo_lixi";
                        moneyText = "+" + moneyText;
                        break;
                    case "7":
                        label = "追加借出";
                        iconName = "ic_lo_zhuijia";
                        moneyText = "+" + moneyText;
                        break;
                    case "10":
                        label = "余额变更";
                        iconName = "ic_lo_biangeng";
                        moneyText = "-" + moneyText;
                        break;
                    case "8":
                        label = "收款";
                        iconName = "ic_lo_shoukuan";
                        moneyText = "-" + moneyText;
                        break;
                    case "31":
                        label = "坏账损失";
                        iconName = "ic_lo_huaizhang";
                        moneyText = "-" + moneyText;
                        break;
                }
            } else {//欠款
                // Shares ids 3, 4, 7, 8, 9 and 10 with the lending table and gives them the same
                // signs but different labels and icons; 6 and 30 appear only here, 5 and 31 only
                // in the lending table.
                switch (billId) {
                    case "3":
                        label = "欠款结清";
                        iconName = "ic_lo_qiankuan";
                        moneyText = "+" + moneyText;
                        break;
                    case "9":
                        label = "余额变更";
                        iconName = "ic_lo_biangeng";
                        moneyText = "+" + moneyText;
                        break;
                    case "6":
                        label = "利息支出";
                        iconName = "ic_lo_lixi";
                        moneyText = "-" + moneyText;
                        break;
                    case "10":
                        label = "余额变更";
                        iconName = "ic_lo_biangeng";
                        moneyText = "-" + moneyText;
                        break;
                    case "8":
                        label = "追加欠款";
                        iconName = "ic_lo_zhuijia";
                        moneyText = "-" + moneyText;
                        break;
                    case "7":
                        label = "还款";
                        iconName = "ic_lo_huankuan";
                        moneyText = "+" + moneyText;
                        break;
                    case "30":
                        label = "欠款减免";
                        iconName = "ic_lo_huaizhang";
                        moneyText = "+" + moneyText;
                        break;
                    case "4":
                        label = "欠款";
                        iconName = "ic_lo_qiankuan";
                        moneyText = "-" + moneyText;
                        break;
                }
            }

            // The icon is tinted with the theme's secondary text color and found by name through
            // ImageStateBuilder.
            int color = AppUtils.getThemeColor(getContext(), R.color.skin_color_text_second);
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder().setImageName(iconName).setImageColor(color);
            icon.setImageState(builder);
            type.setText(label);
            money.setText(moneyText);
            // The memo text is set even when the view is hidden, so a reused view never keeps an
            // earlier row's memo.
            memo.setText(TextUtils.isEmpty(data.getMemo()) ? "" : data.getMemo());
        } else {
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                convertView = getInflater().inflate(R.layout.list_loan_owed_change_date, parent, false);
            }

            TextView dateText = convertView.findViewById(R.id.date);
            // Any entry that is not a UserCharge must be one of the header Strings built in
            // setItems; the cast fails for anything else.
            dateText.setText((String) getItems().get(position));
        }
        return convertView;
    }
}
