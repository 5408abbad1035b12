/*
 * Shows a reorderable list of fund accounts in a RecyclerView, optionally split by a divider row
 * into accounts picked by name and the rest. filterAccounts regroups the accounts list and sets
 * dividerPosition. Every adapter method then maps between adapter positions and list indices
 * around the divider row, which takes one position. The expanded flag, flipped by tapping the
 * divider, decides whether rows after the divider are counted at all. Dragging needs
 * attachToRecyclerView; moves reorder the list and the end of a drag saves the order through
 * saveOrder.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CreditItem;
import com.lormevio.accounting.data.account.AccountItem;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.expense.ExpenseActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductListActivity;
import com.lormevio.accounting.jz.fundAccount.CreditAccountDetailActivity;
import com.lormevio.accounting.jz.fundAccount.NormalAccountDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FundAccountAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    private static final int VIEW_TYPE_DIVIDER = 1;
    private static final int VIEW_TYPE_ITEM = 0;
    /**
     * Rows after the divider use this type, but they are created and bound as ordinary account
     * rows.
     */
    private static final int VIEW_TYPE_FOOTER = 2;

    private Context context;
    /**
     * Accounts in display order; after filtering, the first dividerPosition entries are the
     * matched ones. filterAccounts replaces this list with a new one rather than changing it in
     * place.
     */
    private List<AccountItem> accounts = new LinkedList<>();
    private ItemTouchHelper itemTouchHelper;
    /**
     * Credit statistics keyed by fund id, which is compared with AccountItem.getName(); filled by
     * updateCreditItem and read when binding credit rows.
     */
    private HashMap<String, CreditItem> accountStats = new HashMap<>(2);

    /**
     * Count of matched accounts at the head of the list, which is also the adapter position of the
     * divider row; -1 means no filter and no divider.
     */
    private int dividerPosition = -1;

    /**
     * When true only the matched accounts and the divider are counted; when false every account is
     * shown, with the rest below the divider. Starts true and is flipped by tapping the divider.
     */
    private boolean expanded = true;

    /**
     * When false, balances are drawn as a fixed mask instead of the amount.
     */
    private boolean amountVisible = true;

    /**
     * Builds the drag helper but does not attach it, and tells the callback to disable swipes so
     * dragging is the only gesture. The RecyclerView is used only for its context.
     */
    public FundAccountAdapter(RecyclerView recyclerView) {
        context = recyclerView.getContext();
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
        itemTouchHelper = new ItemTouchHelper(callback);
        callback.setSwipeEnable(false);
    }

    /**
     * Rebinds every row so amounts switch between value and mask.
     */
    public void setAmountVisible(boolean visible) {
        amountVisible = visible;
        notifyDataSetChanged();
    }

    /**
     * Dragging only works after this call, because the constructor only creates the helper.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Passing null makes ItemTouchHelper remove itself from the RecyclerView it was attached to.
     */
    public void detachFromRecyclerView() {
        itemTouchHelper.attachToRecyclerView(null);
    }

    /**
     * A null list is ignored. dividerPosition is not reset here, so an earlier divider count still
     * applies to the new contents.
     */
    public void setAccounts(List<AccountItem> accounts, boolean append) {
        if (accounts == null)
            return;

        if (!append)
            this.accounts.clear();

        this.accounts.addAll(accounts);
        notifyDataSetChanged();
    }

    /**
     * Moves accounts whose name is in mustVisibleAccounts to the front and leaves the rest after
     * them in their old order. Each account first gets a sortOrder equal to its position before
     * regrouping, starting at 1. Example: A,B,C,D filtered by {B,D} become B,D,A,C with
     * dividerPosition 2. A null or empty filter only clears the divider and leaves the list as it
     * is.
     */
    public void filterAccounts(String[] mustVisibleAccounts, boolean autoSaveOrder) {
        if (mustVisibleAccounts == null || mustVisibleAccounts.length == 0) {
            dividerPosition = -1;
        } else {
            List<AccountItem> newAccounts = new LinkedList<>();
            int newDivPos = 0;
            int order = 1;
            for (AccountItem ai : accounts) {
                ai.setSortOrder(order++);

                if (matchesFilter(ai, mustVisibleAccounts)) {
                    ai.setSelected(true);
                    // Inserting at newDivPos appends to the matched block, so matched accounts
                    // keep their original relative order.
                    newAccounts.add(newDivPos, ai);
                    newDivPos++;
                } else {
                    ai.setSelected(false);
                    newAccounts.add(ai);
                }
            }
            dividerPosition = newDivPos;

            accounts = newAccounts;
        }

        notifyDataSetChanged();

        // saveOrder numbers accounts from the regrouped list, so the saved order puts the matched
        // accounts first.
        if (autoSaveOrder) {
            saveOrder();
        }
    }

    /**
     * Exact, case-sensitive name match; a name listed twice in the filter has no extra effect.
     */
    private boolean matchesFilter(AccountItem ai, String[] mustVisibleAccounts) {

        for (String name : mustVisibleAccounts) {
            if (ai.getName().equals(name))
                return true;
        }

        return false;
    }

    /**
     * Read-only view of the matched accounts, clamped to the list size in case the list shrank
     * after filtering, or of all accounts when unfiltered.
     */
    public List<AccountItem> getVisibleAccounts() {
        if (dividerPosition == -1)
            return Collections.unmodifiableList(accounts);
        else
            return Collections.unmodifiableList(accounts.subList(0, Math.min(dividerPosition, accounts.size())));
    }

    /**
     * Returns the adapter's live list, not a copy; changes made through it skip the notify calls.
     */
    public List<AccountItem> getAccounts() {
        return accounts;
    }

    public boolean isUnfiltered() {
        return dividerPosition == -1;
    }

    /**
     * Caches the stats under the credit's fund id and refreshes the row whose account name equals
     * that id. The list index becomes an adapter position by skipping the divider: with
     * dividerPosition 2, index 3 is position 4. If no account matches, no row is refreshed, but
     * the stats stay cached for a later bind.
     */
    public void updateCreditItem(CreditItem creditItem) {
        String accountId = creditItem.getCredit().getFundAccount().getFundId();
        accountStats.put(accountId, creditItem);
        int position = -1;
        for (int i = 0, size = accounts.size(); i < size; i++) {
            if (accountId.equals(accounts.get(i).getName())) {
                //分隔条之后的条目在列表中的位置要加1
                position = (dividerPosition != -1 && i >= dividerPosition) ? i + 1 : i;
                break;
            }
        }

        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Holder for account rows; it keeps the adapter so that a finished drag can save the new
     * order.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private FundAccountAdapter adapter;
        ViewGroup container;
        TextView nameView;
        TextView memoView;
        TextView leftMoneyView;
        JZImageView iconView;
        TextView creditDateView;

        View creditMemoDivider;
        TextView creditMemoView;

        public AccountViewHolder(FundAccountAdapter adapter, View itemView) {
            super(itemView);

            this.adapter = adapter;

            container = (ViewGroup) itemView.findViewById(R.id.container_view);
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            memoView = (TextView) itemView.findViewById(R.id.account_memo);
            leftMoneyView = (TextView) itemView.findViewById(R.id.account_left_money);
            iconView = (JZImageView) itemView.findViewById(R.id.fund_icon);
            creditDateView = (TextView) itemView.findViewById(R.id.credit_date);

            creditMemoDivider = itemView.findViewById(R.id.credit_memo_div);
            creditMemoView = (TextView) itemView.findViewById(R.id.credit_memo);
        }

        /**
         * Runs when a drag starts: the row is enlarged slightly as feedback and a sort event is
         * recorded.
         */
        @Override
        public void onItemSelected() {
            EventTracker.trackEvent(JZApp.getAppContext(), "fund_sort", "资金-排序");
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
        }

        /**
         * Runs when the drag ends: restores the scale, saves the whole list order, then rebinds
         * this row. A negative adapter position means the holder has no position, so no refresh is
         * tried, and any exception from the refresh is ignored.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            adapter.saveOrder();

            if (getAdapterPosition() >= 0) {
                try {
                    adapter.notifyItemChanged(getAdapterPosition());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Holder for the divider row; its arrow and message reflect the expanded flag.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        private View arrowContainer;
        private TextView messageText;

        public DividerViewHolder(View itemView) {
            super(itemView);
            arrowContainer = itemView.findViewById(R.id.arrow_iv_container);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
        }
    }

    /**
     * Example with 5 accounts and dividerPosition 2: expanded gives 3 (two accounts plus the
     * divider), collapsed gives 6 (all accounts plus the divider). When every account matched,
     * dividerPosition equals the size and no divider row is counted.
     */
    @Override
    public int getItemCount() {
        int size = accounts.size();

        //当分隔条在首或尾时，不需要显示divider
        if (dividerPosition == -1 || dividerPosition == size)
            return size;

        //如果是收起状态,就直接返回下面的条目
        if (!expanded)
            return size + 1;

        //否则返回分隔条在中间的状态

        //多加一个分隔条条目上去,所以+ 1
        return Math.max(0, Math.min(dividerPosition, size)) + 1;

    }

    /**
     * The divider gets a fixed id. Other rows hash the name at index position, using the position
     * directly as the list index, and positions past the count fall back to the position.
     */
    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == VIEW_TYPE_DIVIDER)
            return Long.MAX_VALUE;

        //否则就是account
        if (position < getItemCount())
            return accounts.get(position).getName().hashCode();
        else
            return position;
    }

    /**
     * With dividerPosition 2, position 2 is the divider, 0 and 1 are matched accounts and 3 onward
     * are footer rows holding the remaining accounts.
     */
    @Override
    public int getItemViewType(int position) {
        if (dividerPosition == -1)
            return VIEW_TYPE_ITEM;

        //分隔条位置不能超过列表长度
        int actualDivPosition = Math.min(dividerPosition, accounts.size());

        if (position == actualDivPosition)
            return VIEW_TYPE_DIVIDER;
        else if (position < actualDivPosition)
            return VIEW_TYPE_ITEM;
        else
            return VIEW_TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Tapping the divider flips expanded and rebinds all rows, which changes getItemCount.
        if (viewType == VIEW_TYPE_DIVIDER) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_fund_account_left_div, parent, false);
            final DividerViewHolder holder = new DividerViewHolder(itemView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    notifyDataSetChanged();
                }
            });

            return holder;
        }

        // Every type except the divider, footer included, gets an account holder.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_fund_account_left, parent, false);
        final AccountViewHolder holder = new AccountViewHolder(this, itemView);

        //使用软件绘制层
        holder.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because the row may have been dragged since
                // the holder was created.
                int pos = holder.getAdapterPosition();

                //由于底部也是footer型条目，所以需要考虑到非divider时，pos是否越界了的问题
                if (dividerPosition != -1 && pos > dividerPosition)
                    --pos;

                if (pos < 0 || pos >= accounts.size()) {
                    new Logger2().logError("onClick with illegal adapter position !");
                    return;
                }
                String name = accounts.get(pos).getName();
                String typeCode = accounts.get(pos).getTypeCode();
                Intent intent;
                // The type checks run in this order and the first one that matches chooses the
                // screen.
                if (FundAccount.isLoanTypeAccount(typeCode)) {
                    intent = LoanOwedRecordActivity.createIntent(context, name);
                    context.startActivity(intent);
                } else if (FundAccount.isFixedFINPROAccount(typeCode)) {
                    intent = FixedFINProductListActivity.createIntent(context, name);
                    context.startActivity(intent);
                } else if (FundAccount.isExpenseTypeAccount(typeCode)) {
                    intent = new Intent(context, ExpenseActivity.class);
                    context.startActivity(intent);
                } else if (FundAccount.isCreditTypeAccount(typeCode)) {
                    intent = CreditAccountDetailActivity.createIntent(context, name);
                    context.startActivity(intent);
                    EventTracker.trackEvent(JZApp.getAppContext(), "credit_detail", "信用卡/花呗详情");
                } else {
                    intent = NormalAccountDetailActivity.createIntent(context, name);
                    context.startActivity(intent);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        int type = getItemViewType(position);
        if (type == VIEW_TYPE_DIVIDER) {
            DividerViewHolder holder = (DividerViewHolder) viewHolder;
            bindDividerHolder(holder);
        } else {
            AccountViewHolder holder = (AccountViewHolder) viewHolder;
            bindAccountHolder(holder, position);
        }

    }

    /**
     * Collapsed state hides the message and turns the arrow by 180 degrees.
     */
    private void bindDividerHolder(DividerViewHolder holder) {

        if (!expanded) {
            holder.messageText.setVisibility(View.GONE);
            holder.arrowContainer.setRotation(180);
        } else {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.arrowContainer.setRotation(0);
        }
    }

    /**
     * Positions map to list indices by skipping the divider: with dividerPosition 2, adapter
     * position 3 binds accounts[2].
     */
    private void bindAccountHolder(AccountViewHolder holder, int position) {

        //重绘容器视图
        holder.container.postInvalidate();

        //如果设置了分隔条,位置大于分隔条时，后面的位置要减1,因为多加了一个条目上去
        if (dividerPosition != -1 && position >= dividerPosition)
            --position;

        AccountItem ai = accounts.get(position);

        // The memo line shows the icon name field; for credit accounts it is overwritten further
        // down.
        if (TextUtils.isEmpty(ai.getIconName())) {
            holder.memoView.setVisibility(View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(ai.getIconName());
        }

        holder.nameView.setText(ai.getRemark());

        if (amountVisible)
            holder.leftMoneyView.setText(AppUtils.formatMoneyWithSign(ai.getAmount(), false, false));
        else
            holder.leftMoneyView.setText("******");

        try {
            // The start colour falls back to the accent colour when no background colour is set,
            // and the end colour likewise when no text colour is set. A null or unparsable colour
            // string throws, and the exception is caught below.
            int startColor = Color.parseColor(ai.getBackgroundColor() == null ? ai.getAccentColor() : ai.getBackgroundColor());
            int endColor = Color.parseColor(ai.getTextColor() == null ? ai.getAccentColor() : ai.getTextColor());
            holder.itemView.setBackgroundDrawable(new GradientBackgroundDrawable(context, startColor, endColor));
        } catch (Exception e) {
            // Fixed gradient used when either colour cannot be parsed.
            holder.itemView.setBackgroundDrawable(new GradientBackgroundDrawable(context, 0xFFFC6EAC, 0xFFFB94BE));
        }
        // The icon is picked by the colorHex field.
        holder.iconView.setImageName(ai.getColorHex());

        //只对信用卡进行特殊处理
        if (FundAccount.isCreditTypeAccount(ai.getTypeCode())) {

            if (!TextUtils.isEmpty(ai.getIconName())) {
                holder.creditMemoView.setText(ai.getIconName());
                holder.creditMemoView.setVisibility(View.VISIBLE);
                holder.creditMemoDivider.setVisibility(View.VISIBLE);
            } else {
                holder.creditMemoView.setVisibility(View.GONE);
                holder.creditMemoDivider.setVisibility(View.GONE);
            }

            // Looked up by account name, the same key updateCreditItem stores under; null until
            // stats arrive.
            CreditItem creditItem = accountStats.get(ai.getName());

            // Without stats the quota is shown as 0.00 and the date line is hidden.
            if (creditItem == null) {
                holder.memoView.setVisibility(View.VISIBLE);
                holder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%.02f", 0f));
                holder.creditDateView.setVisibility(View.GONE);
            } else if (creditItem.getTotalPeriods() < creditItem.getPaidPeriods()) {
                holder.memoView.setVisibility(View.VISIBLE);
                holder.creditDateView.setVisibility(View.VISIBLE);
                holder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%.02f",
                        creditItem.getCredit().getQuota()));

                // A count of 0 means the statement date is today.
                if (creditItem.getTotalPeriods() == 0) {
                    holder.creditDateView.setText("今天是账单日");
                } else {
                    holder.creditDateView.setText(
                            String.format(Locale.getDefault(), "距账单日%d天", creditItem.getTotalPeriods()));
                }
            } else {
                holder.creditDateView.setVisibility(View.VISIBLE);
                holder.memoView.setVisibility(View.VISIBLE);
                holder.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%.02f",
                        creditItem.getCredit().getQuota()));
                // Here paidPeriods is the number of days to the repayment date; 0 means today.
                if (creditItem.getPaidPeriods() == 0) {
                    holder.creditDateView.setText("今天是还款日");
                } else {
                    holder.creditDateView.setText(
                            String.format(Locale.getDefault(), "距还款日%d天", creditItem.getPaidPeriods()));
                }
            }

        } else {
            // The memo line keeps what the icon-name step above set for it.
            holder.creditDateView.setVisibility(View.GONE);

            //非信用卡不显示这里
            holder.creditMemoView.setVisibility(View.GONE);
            holder.creditMemoDivider.setVisibility(View.GONE);
        }

    }

    /**
     * Converts both adapter positions to list indices by skipping the divider. It refuses a drop
     * onto the divider or past the last account, then swaps sortOrder values and moves the item.
     * notifyItemMoved gets the adapter positions, not the indices. Example: with dividerPosition
     * 2, moving from 4 to 3 moves accounts[3] to index 2. Returning false tells ItemTouchHelper
     * the move did not happen.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int fromIndex = fromPosition;
        int toIndex = toPosition;

        //如果设置了分隔条,位置大于分隔条时，后面的位置要减1,因为多加了一个条目上去
        if (dividerPosition != -1 && fromIndex >= dividerPosition)
            --fromIndex;

        //不能移动到分隔条上
        if (dividerPosition != -1 && toPosition == dividerPosition)
            return false;

        if (dividerPosition != -1 && toIndex >= dividerPosition)
            --toIndex;

        //超过footer范围了
        if (toIndex > accounts.size() - 1)
            return false;

        //考虑到fromPos和toPos取自于recycler列表，可能大于真实的accounts的size, 修改为真实的
        fromIndex = Math.max(0, Math.min(accounts.size() - 1, fromIndex));
        toIndex = Math.max(0, Math.min(accounts.size() - 1, toIndex));

        // The two sortOrder values are swapped here, but saveOrder renumbers from list order in
        // any case.
        int fromOrder = accounts.get(fromIndex).getSortOrder();
        accounts.get(fromIndex).setSortOrder(accounts.get(toIndex).getSortOrder());
        accounts.get(toIndex).setSortOrder(fromOrder);

        accounts.add(toIndex, accounts.remove(fromIndex));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    private boolean isDebtType(String typeCode) {
        return typeCode.equals("10") || typeCode.equals("11");
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Numbers every account from 1 in current list order, including those after the divider, and
     * saves the order for the current user. Each FundAccount is built from the account name, the
     * user id and the order.
     */
    public void saveOrder() {
        List<FundAccount> accountList = new ArrayList<>(accounts.size());
        int order = 1;
        for (AccountItem ai : accounts) {
            FundAccount account = new FundAccount(ai.getName());
            account.setUserId(JZApp.getCurrentUser().getUserId());
            account.setOrder(order++);
            accountList.add(account);
        }

        persistOrder(accountList);
    }

    private void persistOrder(List<FundAccount> accountList) {
        // The save is routed through workerSThreadChange. On success it logs the change count,
        // posts AccountChangedEvent2 and asks for a delayed sync.
        DaoManager2.getInstance().getFundAccountDao().saveAccounts(JZApp.getAppContext(), accountList)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onOrderSaved(integer);
                    }

                    public void onOrderSaved(Integer changeCount) throws Exception {
                        new Logger2().info("saveOrder ok, change count %d", changeCount);
                        JZApp.getEBus().post(new AccountChangedEvent2());

                        JZApp.doDelaySync();
                    }
                });
    }


}
