/*
 * Shows loan records as RecyclerView rows, with one ad row inserted at adapter position 1 whenever
 * a non-empty ad list is set and at least one item exists. getItemViewType, onBindViewHolder, the
 * click handler and removeLoan all convert between adapter positions and indices in items, so item
 * rows after the ad row sit one position later than their index. Items whose principal and
 * interest are both non-zero use a second row layout that shows both amounts; all others use the
 * first layout with at most one of them. loanType, fixed at construction, picks the labels, signs
 * and icon for every row, while tapping a row opens an ongoing or an ended detail screen depending
 * on the loan's end flag.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.data.LoanItem;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.loanOwed.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LoanOwedAdapter extends RecyclerView.Adapter {
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_AD = 1;
    private static final int TYPE_INTEREST_DEBT = 2;
    private Context context;
    /**
     * 0 selects the lending wording with positive remaining amounts; any other value selects the
     * owed wording with the remaining amount negated.
     */
    private int loanType;
    /**
     * Indices in this list are data indices, not adapter positions; see the ad row offset.
     */
    private List<LoanItem> items = new ArrayList<>();
    /**
     * Null or empty means no ad row; a non-empty list adds exactly one row however many templates
     * it holds.
     */
    private List<AdTemplate> ads;
    /**
     * Passed together with the whole ad list to AdView.showAds when the ad row is bound.
     */
    private String adKeyword;

    public LoanOwedAdapter(Context context, int loanType) {
        this.context = context;
        this.loanType = loanType;
    }

    /**
     * isAppend false replaces the contents; true appends. A null list changes nothing and sends no
     * notification. A full refresh follows in both cases, since going from empty to non-empty also
     * brings in the ad row.
     */
    public void loadItems(List<LoanItem> items, boolean isAppend) {
        if (items == null) {
            return;
        }
        if (!isAppend) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan using TextUtils.equals, so a null loanId matches an item whose id is null.
     */
    public boolean containsLoan(String loanId) {
        for (LoanItem item : items) {
            if (TextUtils.equals(item.getLoan().getLoanId(), loanId)) {
                return true;
            }
        }
        return false;
    }

    public boolean removeLoan(String loanId) {
        // Removing the only item also drops the ad row, because getItemCount returns 0 for an
        // empty list; with ads the count falls from 2 to 0, which one removal notice cannot
        // describe, so a full refresh is sent instead.
        if (items.size() == 1 && TextUtils.equals(items.get(0).getLoan().getLoanId(), loanId)) {
            items.clear();
            notifyDataSetChanged();
            return true;
        } else {
            // index counts data items; only the first match is removed.
            int index = 0;
            Iterator<LoanItem> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                LoanItem item = itemIterator.next();
                if (TextUtils.equals(item.getLoan().getLoanId(), loanId)) {
                    // Example with ads: data index 0 is notified at position 0, while data index 2
                    // is notified at position 3 because the ad row sits at 1.
                    itemIterator.remove();
                    // Notifies using the adapter position, adding the ad row offset after the first item.
                    notifyItemRemoved(index > 0 && ads != null && ads.size() > 0 ? index + 1 : index);
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Replaces ads and keyword together and refreshes everything, since the ad row appearing or
     * disappearing shifts every later position.
     */
    public void setAds(List<AdTemplate> ads, String key) {
        this.ads = ads;
        this.adKeyword = key;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            // The cast requires the root of list_ad_item to be an AdView.
            AdView adView = (AdView) LayoutInflater.from(context)
                    .inflate(R.layout.list_ad_item, parent, false);
            return new AdViewHolder(adView);
        }
        View view = null;
        switch (viewType) {
            case TYPE_NORMAL:
                view = LayoutInflater.from(context).inflate(R.layout.loan_owed_data_item1, parent, false);
                break;
            // Reached for TYPE_INTEREST_DEBT, the layout that shows both principal and interest.
            default:
                view = LayoutInflater.from(context).inflate(R.layout.loan_owed_data_item2, parent, false);
                break;
        }
        final LoanOwedViewHolder holder = new LoanOwedViewHolder(view);
        // The listener is made once per holder and reused across binds, so it reads the holder's
        // position at click time instead of capturing a bound position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A negative position means the holder is no longer bound to a row, for example
                // just after a removal.
                if (position < 0) return;
                // Maps adapter position to data index; with ads, position 3 reads items[2]. Ad
                // holders get no listener, so the ad row never reaches this code.
                if (position > 0 && ads != null && ads.size() > 0) {
                    position = position - 1;
                }
                LoanItem item = items.get(position);
                LoanOwed loanOwed = item.getLoan();
                String fundId = loanOwed.getThisFund().getFundId();
                // End flag 0 opens the ongoing detail screen; any other value opens the ended one.
                if (loanOwed.getIsEnd() == 0) {
                    Intent intent = LoanOwedDetailActivity.newIntent(context, loanOwed.getLoanId(), loanOwed.getType());
                    context.startActivity(intent);
                    // Only the tracking event depends on the fund id's last character; the screen
                    // opened is the same either way. An empty fund id would make charAt throw.
                    if (fundId.charAt(fundId.length() - 1) == '5') {
                        EventTracker.track(JZApp.getAppContext(), "loan_detail", "借出款详情");
                    } else {
                        EventTracker.track(JZApp.getAppContext(), "owed_detail", "欠款详情");
                    }
                } else {
                    Intent intent = LoanOwedEndDetailActivity.createIntent(context, loanOwed.getLoanId(), loanOwed.getType());
                    context.startActivity(intent);
                    if (fundId.charAt(fundId.length() - 1) == '5') {
                        EventTracker.track(JZApp.getAppContext(), "loan_end_detail", "借出款结清详情");
                    } else {
                        EventTracker.track(JZApp.getAppContext(), "owed_end_detail", "欠款结清详情");
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        int offset = 0;
        // offset is 1 only while the ad row is shown, and is used only to decide whether positions
        // after 0 shift back by one.
        if (ads != null && ads.size() > 0) {
            offset = 1;
        }
        if (getItemViewType(position) == TYPE_AD) {
            AdViewHolder holder = (AdViewHolder) itemHolder;
            holder.adView.showAds(ads, adKeyword);
        } else {
            int itemPos = position;
            if (offset != 0 && position > 0) {
                itemPos = position - 1;
            }
            LoanOwedViewHolder holder = (LoanOwedViewHolder) itemHolder;
            LoanItem item = items.get(itemPos);
            LoanOwed loanOwed = item.getLoan();
            int periodCount = item.getPeriod();
            // Holders are recycled, so the divider is reset each bind; it shows only when the row
            // has both a memo and a period count above zero.
            holder.divider.setVisibility(View.GONE);
            holder.cameraIcon.setVisibility(periodCount > 0 ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(loanOwed.getMemo())) {
                holder.memo.setVisibility(View.GONE);
            } else {
                if (periodCount > 0) {
                    holder.divider.setVisibility(View.VISIBLE);
                }
                holder.memo.setVisibility(View.VISIBLE);
                holder.memo.setText(loanOwed.getMemo());
            }
            boolean isEnd = loanOwed.getIsEnd() == 1;
            String leftDateHint,
                    className,
                    moneyText,
                    dateLabel,
                    dateValue,
                    moneyLabel;
            if (loanType == 0) {//借出
                className = "被".concat(loanOwed.getLenderOrBorrower().concat("借"));
                // Ended loans show an unsigned total of amount plus principal minus interest, e.g.
                // 1000 + 50 - 20 gives 1030; ongoing loans show the remaining amount with its
                // sign.
                moneyText = isEnd
                        ? AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney() + item.getPrincipal() - item.getInterest())
                        : AppUtils.formatMoneyWithSeparatorAndSign(loanOwed.getLoanOwedMoney(), true, false);
                dateLabel = "借出日期：";
                dateValue = DateUtils.formatDate(loanOwed.getLoanOwedDate());
                moneyLabel = isEnd ? "收款总额" : "剩余借出款";
            } else {
                //欠
                className = "欠".concat(loanOwed.getLenderOrBorrower()).concat("钱款");
                // The remaining amount is negated here, so an owed 1000 shows as a negative value;
                // the ended total uses the same formula as the lending branch.
                moneyText = isEnd
                        ? AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney() + item.getPrincipal() - item.getInterest())
                        : AppUtils.formatMoneyWithSeparatorAndSign(-loanOwed.getLoanOwedMoney(), true, false);
                dateLabel = "欠款日期：";
                dateValue = DateUtils.formatDate(loanOwed.getLoanOwedDate());
                moneyLabel = isEnd ? "还款总额" : "剩余欠款";
            }
            if (isEnd) {
                leftDateHint = "结清日期：".concat(DateUtils.formatDate(loanOwed.getEndDate()));
                holder.leftDate.setVisibility(View.VISIBLE);
                holder.loanStatus.setVisibility(View.GONE);
            } else {//未结清
                // Without a due date neither the countdown hint nor the status view is shown.
                Date date = loanOwed.getRecoverOrRePayDate();
                if (date != null) {
                    int daysUntil = daysUntil(date);
                    // 0 gives the due-today text and a positive count the days-left text; a
                    // negative count hides the hint and shows loanStatus instead.
                    if (daysUntil >= 0) {
                        leftDateHint = daysUntil == 0 ? "今天到期" : String.format("距到期日%s天", Math.abs(daysUntil));
                        holder.leftDate.setVisibility(View.VISIBLE);
                        holder.loanStatus.setVisibility(View.GONE);
                    } else {
                        leftDateHint = null;
                        holder.leftDate.setVisibility(View.GONE);
                        holder.loanStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    leftDateHint = null;
                    holder.leftDate.setVisibility(View.GONE);
                    holder.loanStatus.setVisibility(View.GONE);
                }
            }
            // The name shrinks to 14 only when it is longer than 10 characters and a memo line is
            // also shown; the amount shrinks to 16 past 10 characters.
            if (className.length() > 10) {
                if (!TextUtils.isEmpty(loanOwed.getMemo())) {
                    holder.personName.setTextSize(14);
                }
            }
            if (moneyText.length() > 10) {
                holder.money.setTextSize(16);
            }
            holder.personName.setText(className);
            holder.money.setText(moneyText);
            holder.date.setText(dateLabel.concat(dateValue));
            // leftDateHint may be null here; TextView.setText(null) leaves the view with empty
            // text.
            holder.leftDate.setText(leftDateHint);
            holder.moneyDesc.setText(moneyLabel);
            if (loanType == 0) {
                holder.icon.setImageResource(R.drawable.ft_jiechukuan);
            } else {
                holder.icon.setImageResource(R.drawable.ft_qiankuan);
            }
            if (loanOwed.getIsEnd() == 0) {
                holder.endIcon.setVisibility(View.GONE);
            } else {
                holder.endIcon.setVisibility(View.VISIBLE);
            }
            // The photo and memo container hides only when the memo is empty and the period count
            // is 0.
            if (TextUtils.isEmpty(loanOwed.getMemo()) && periodCount == 0) {
                holder.cameraMemoLayout.setVisibility(View.GONE);
            } else {
                holder.cameraMemoLayout.setVisibility(View.VISIBLE);
            }
            // TYPE_NORMAL means principal or interest is zero, so this shows whichever is
            // positive, principal first, and hides the block if neither is. For loanType 0
            // principal is shown positive and interest negated; otherwise the reverse, e.g.
            // loanType 0 with interest 20 shows -20.
            if (getItemViewType(position) == TYPE_NORMAL) {
                boolean hasPrincipal = item.getPrincipal() > 0;
                boolean hasInterest = item.getInterest() > 0;
                boolean showInterest = hasPrincipal || hasInterest;
                holder.interestLayout.setVisibility(showInterest ? View.VISIBLE : View.GONE);
                if (showInterest) {
                    if (hasPrincipal) {
                        double money = loanType == 0 ? item.getPrincipal() : -item.getPrincipal();
                        holder.interest.setText(AppUtils.formatMoneyWithSeparatorAndSign(money, true, false));
                        holder.interestDesc.setText(loanType == 0 ? "利息收入" : "利息支出");
                    } else {
                        double money = loanType == 1 ? item.getInterest() : -item.getInterest();
                        holder.interest.setText(AppUtils.formatMoneyWithSeparatorAndSign(money, true, false));
                        holder.interestDesc.setText(loanType == 0 ? "坏账损失" : "欠款减免");
                    }
                }
            } else if (getItemViewType(position) == TYPE_INTEREST_DEBT) {
                double money = loanType == 0 ? item.getPrincipal() : -item.getPrincipal();
                double BadDebts = loanType == 1 ? item.getInterest() : -item.getInterest();
                holder.interest.setText(AppUtils.formatMoneyWithSeparatorAndSign(money, true, false));
                holder.interestDesc.setText(loanType == 0 ? "利息收入" : "利息支出");
                holder.badDebts.setText(AppUtils.formatMoneyWithSeparatorAndSign(BadDebts, true, false));
                holder.badDebtsDesc.setText(loanType == 0 ? "坏账损失" : "欠款减免");
            }
        }
    }

    /**
     * Truncating the current time to the start of the day keeps the time of day out of the count.
     */
    private int daysUntil(Date date) {
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        return DateUtils.daysUntil(calendar.getTime(), date);
    }

    @Override
    public int getItemCount() {
        // An empty list returns 0, so the ad row never appears alone.
        if (items.size() == 0) {
            return 0;
        } else {
            // For example, 5 items with ads give 6 rows, with the ad at position 1.
            return items.size() + ((ads != null && ads.size() > 0) ? 1 : 0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 is the ad even with a single item, which places the ad after that item.
        if (position == 1 && ads != null && ads.size() > 0) {
            return TYPE_AD;
        }
        // items after the ad row are shifted by one
        LoanItem item = items.get(position > 1 && ads != null && ads.size() > 0 ? position - 1 : position);
        // Uses != 0, while binding tests > 0, so a negative principal or interest also routes an
        // item to the both-amounts layout.
        if (item.getPrincipal() != 0 && item.getInterest() != 0) {
            return TYPE_INTEREST_DEBT;
        } else {
            return TYPE_NORMAL;
        }
    }

    /**
     * Holds views for both row layouts; badDebts and badDebtsDesc are only read for
     * TYPE_INTEREST_DEBT rows, and interestLayout only for TYPE_NORMAL rows.
     */
    static class LoanOwedViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        JZImageView endIcon;
        JZImageView cameraIcon;
        TextView personName;
        TextView memo;
        TextView moneyDesc;
        TextView money;
        TextView date;
        TextView leftDate;
        TextView loanStatus;
        TextView interest;
        TextView interestDesc;
        TextView badDebts;//坏账
        TextView badDebtsDesc;//坏账
        LinearLayout interestLayout;//利息收入、利息支出布局
        LinearLayout cameraMemoLayout;
        View divider;

        LoanOwedViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            personName = itemView.findViewById(R.id.person);
            memo = itemView.findViewById(R.id.memo);
            money = itemView.findViewById(R.id.money);
            date = itemView.findViewById(R.id.date);
            endIcon = itemView.findViewById(R.id.end_icon);
            cameraIcon = itemView.findViewById(R.id.iv_camera);
            divider = itemView.findViewById(R.id.div);
            leftDate = itemView.findViewById(R.id.left_date);
            cameraMemoLayout = itemView.findViewById(R.id.camera_memo_layout);
            moneyDesc = itemView.findViewById(R.id.money_desc);
            loanStatus = itemView.findViewById(R.id.loan_status);
            interest = itemView.findViewById(R.id.interest);
            interestDesc = itemView.findViewById(R.id.interest_desc);
            badDebts = itemView.findViewById(R.id.baddebts);
            badDebtsDesc = itemView.findViewById(R.id.baddebts_desc);
            interestLayout = itemView.findViewById(R.id.interest_layout);
        }
    }

    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        AdViewHolder(AdView itemView) {
            super(itemView);
            adView = itemView;
        }
    }
}
