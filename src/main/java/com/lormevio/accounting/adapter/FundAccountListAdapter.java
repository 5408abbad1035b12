/*
 * Shows a user's fund accounts in a RecyclerView, grouped by account type code into collapsible
 * sections, and lets the user drag sections or accounts to reorder them. Data flows from
 * updateAccounts through rebuildGroups, which fixes group order and account sort order, then
 * filterAccounts, which keeps only selected accounts in filteredGroups, then rebuildRows, which
 * flattens those groups into the rows list the adapter serves. Drag moves edit rows and sort
 * orders in place. When a drag ends, the view holders call resortGroups, which writes the final
 * order to the database and posts AccountChangedEvent2. The accounts, groups, filteredGroups and
 * rows lists are shared by all these steps and by the inner view holders.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.lormevio.accounting.data.account.AccountGroup;
import com.lormevio.accounting.data.account.AccountItem;
import com.lormevio.accounting.data.account.ListItem;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.expense.ExpenseActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductListActivity;
import com.lormevio.accounting.jz.fundAccount.CreditAccountDetailActivity;
import com.lormevio.accounting.jz.fundAccount.NormalAccountDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.GradientBarDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * Acts as the item-touch adapter for its own ItemTouchHelper, whose callback invokes onItemMove
 * during a drag.
 */
public class FundAccountListAdapter extends RecyclerView.Adapter implements
        ItemTouchHelperAdapter {

    /**
     * Row view types. A row whose type is 0 is cast to AccountGroup and a row whose type is 1 is
     * cast to AccountItem. getItemViewType passes the type straight through.
     */
    private final static int TYPE_GROUP = 0;

    private final static int TYPE_ACCOUNT = 1;

    private final static int TYPE_FOOTER = 2;

    private final static int TYPE_EMPTY = 3;

    /**
     * Master account list. rebuildGroups reorders it so that accounts of one type sit together, in
     * group order, and their sort orders run 1..n.
     */
    private List<AccountItem> accounts = new ArrayList<>();

    /**
     * Every type group, including groups whose accounts are unselected. Rebuilds read it to carry
     * each group's expanded state forward.
     */
    private List<AccountGroup> groups = new ArrayList<>();

    private boolean groupMode;

    /**
     * Credit details keyed by fund id, which is compared with AccountItem.getName().
     * updateCreditInfo fills it and onBindViewHolder reads it.
     */
    private HashMap<String, CreditItem> creditInfos = new HashMap<>(2);

    /**
     * filterAccounts adds every account here and marks each one selected or not.
     */
    private List<AccountItem> visibleAccounts = new ArrayList<>();

    /**
     * The flattened rows the RecyclerView shows: group headers, the children of expanded groups,
     * and an optional placeholder and footer. An index into this list is an adapter position.
     */
    private List<ListItem> rows = new ArrayList<>();

    private boolean hasHiddenAccounts;

    private Context context;

    /**
     * Either "all" or a comma-joined list of account names, as built by saveVisibleFundIds.
     */
    private String selectedFundIds;

    private final String hiddenTypeIds;

    private ItemTouchHelper touchHelper;

    private boolean showAmount = true;

    /**
     * With a null RecyclerView this returns early and leaves context and touchHelper null.
     * attachToRecyclerView, detachFromRecyclerView and onCreateViewHolder dereference those
     * fields.
     */
    public FundAccountListAdapter(RecyclerView recyclerView) {

        hiddenTypeIds = ",3,11,16,23,";
        selectedFundIds = "all";
        if (recyclerView == null)
            return;
        context = recyclerView.getContext();
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
        touchHelper = new ItemTouchHelper(callback);
        // Swiping is turned off, so only drag gestures reach this adapter, and onItemDismiss can
        // stay empty.
        callback.setSwipeEnable(false);
    }

    public void setSelectedFundIds(String selectedFundIds) {
        this.selectedFundIds = selectedFundIds;
    }

    public void setShowAmount(boolean showAmount) {
        this.showAmount = showAmount;
        // Redraws only when rows exist. The new flag is read at the next bind in any case.
        if (rows.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the flag, which takes effect at the next rebuild. applyGroupMode stores it and
     * rebuilds at once.
     */
    public void setGroupMode(boolean byTypeGroup) {
        this.groupMode = byTypeGroup;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void detachFromRecyclerView() {
        touchHelper.attachToRecyclerView(null);
    }

    /**
     * With effectively false the given list replaces the stored accounts. With true it is appended
     * to them. A null list is ignored.
     */
    public void updateAccounts(List<AccountItem> accounts, boolean effectively) {
        if (accounts == null)
            return;
        if (!effectively) {
            this.accounts.clear();
        }
        this.accounts.addAll(accounts);
        regroupAccounts();
        filterAccounts(effectively);
    }

    private void regroupAccounts() {
        rebuildGroups(false);
    }

    /**
     * Example: accounts typed A, B, A give group A with sort order 1 holding the first and third
     * accounts, and group B with sort order 2. The flattened accounts then read A1, A3, B2 with
     * sort orders 1, 2, 3.
     */
    private void rebuildGroups(boolean applyModeDefault) {
        List<AccountGroup> groups = new ArrayList<>();
        int order = 1;

        for (AccountItem item : accounts) {
            AccountGroup group = new AccountGroup(item.getTypeCode());
            // A new group starts expanded exactly when groupMode is on.
            group.setExpanded(groupMode);
            if (groups.contains(group)) {
                AccountGroup exists = groups.get(groups.indexOf(group));
                exists.addItem(item);
            } else {
                // Unless applyModeDefault is set, as applyGroupMode does, a group that already
                // existed keeps its expanded state instead of the mode default.
                if (!applyModeDefault && this.groups.contains(group)) {
                    //现有数据，复制展开状态
                    AccountGroup exists = this.groups.get(this.groups
                            .indexOf(group));
                    group.setExpanded(exists.isExpanded());
                }
                group.addItem(item);
                group.setSortOrder(order);
                groups.add(group);
                order++;
            }
        }

        this.groups.clear();
        this.groups.addAll(groups);

        // Refills accounts in group order, so accounts of one type become contiguous.
        this.accounts.clear();
        boolean changed = false;
        int i = 0;
        for (AccountGroup group : this.groups) {
            for (AccountItem child : group.getItems()) {
                // Pre-increment makes sort orders start at 1. Only real changes set the flag.
                if (child.getSortOrder() != ++i) {
                    child.setSortOrder(i);
                    changed = true;
                }
                this.accounts.add(child);
            }
        }

        // Persists only when some sort order changed, so a rebuild with no reordering causes no
        // database write.
        if (changed)
            saveAccountOrder();
    }

    /**
     * Rebuilds filteredGroups from the selected accounts only, then rebuilds rows. "all" selects
     * every account. Otherwise an account counts as selected when its name occurs in
     * selectedFundIds.
     */
    public void filterAccounts(boolean fromEvent) {
        hasHiddenAccounts = false;
        this.visibleAccounts.clear();
        for (AccountItem item : accounts) {
            if ("all".equals(selectedFundIds) || selectedFundIds.contains(item.getName())) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            this.visibleAccounts.add(item);
        }

        // filteredGroups is rebuilt from scratch on every call. Any unselected account sets
        // hasHiddenAccounts, which adds the footer row.
        filteredGroups.clear();
        for (AccountItem item : this.visibleAccounts) {
            if (!item.isSelected()) {
                hasHiddenAccounts = true;
            } else {
                // A fresh AccountGroup for the type code is used as the lookup key for contains
                // and indexOf, so matching depends on AccountGroup.equals.
                AccountGroup group = new AccountGroup(item.getTypeCode());
                if (filteredGroups.contains(group)) {
                    AccountGroup exists = filteredGroups.get(filteredGroups.indexOf(group));
                    exists.addItem(item);
                } else {
                    // Copies expanded state and sort order from the full group, so a filtered
                    // group keeps the user's layout.
                    if (groups.contains(group)) {
                        AccountGroup exists = groups.get(groups.indexOf(group));
                        group.setExpanded(exists.isExpanded());
                        group.setSortOrder(exists.getSortOrder());
                    }
                    group.addItem(item);
                    filteredGroups.add(group);
                }
            }
        }

        if (this.visibleAccounts.size() < accounts.size()) {
            hasHiddenAccounts = true;
        }

        rebuildRows();
    }

    /**
     * Swaps the positions so that fromPosition is always the larger index. A move is refused with
     * false when either position is out of range or the two rows have different view types.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            int tmp = fromPosition;
            fromPosition = toPosition;
            toPosition = tmp;
        }
        int rowCount = rows.size();
        if (fromPosition < 0 || fromPosition >= rowCount || toPosition < 0
                || toPosition >= rowCount) {
            return false;
        }

        ListItem from = rows.get(fromPosition);
        ListItem to = rows.get(toPosition);
        if (from.getItemType() != to.getItemType())
            return false;
        if (from.getItemType() == TYPE_GROUP) {
            AccountGroup fromGroup = (AccountGroup) from;
            AccountGroup toGroup = (AccountGroup) to;

            // Group headers exchange sort orders. resortGroups later copies these into groups.
            int order = fromGroup.getSortOrder();
            fromGroup.setSortOrder(toGroup.getSortOrder());
            toGroup.setSortOrder(order);

            // The children move with their header only if the group is expanded. onItemSelected
            // collapses a dragged group, so count is usually 0.
            int count = fromGroup.isExpanded() ? fromGroup.getItems().size() : 0;

            // subList is a view of rows, so the block is copied before it is cleared. Example:
            // header at 4 with 2 children, toPosition 1: rows 4 to 6 are removed and reinserted
            // starting at 1.
            List<ListItem> subRows = new ArrayList<>(rows.subList(fromPosition, fromPosition + count + 1));
            // The block is cleared by position, so only its own rows leave the list.
            rows.subList(fromPosition, fromPosition + count + 1).clear();
            rows.addAll(toPosition, subRows);

            notifyItemMoved(fromPosition, toPosition);
            // Each child row gets its own move notice so the RecyclerView animation matches the
            // block move.
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }

        } else {
            // An account may move only within its own group. findParentPosition finds each row's
            // header, and a move across groups returns false.
            int fromParentPosition = findParentPosition(fromPosition);
            int toParentPosition = findParentPosition(toPosition);

            if (fromParentPosition == toParentPosition) {
                AccountItem fromChild = (AccountItem) from;
                AccountItem toChild = (AccountItem) to;

                int order = fromChild.getSortOrder();

                // The expandable flag marks the first child of a group, which gets the gradient
                // background. Swapping the flag keeps it on the row in that slot.
                boolean fromExpandable = fromChild.isExpandable();
                fromChild.setExpandable(toChild.isExpandable());
                toChild.setExpandable(fromExpandable);

                fromChild.setSortOrder(toChild.getSortOrder());
                toChild.setSortOrder(order);

                rows.remove(fromPosition);
                rows.add(toPosition, fromChild);
                AccountGroup group = (AccountGroup) rows.get(fromParentPosition);
                // Re-sorts the parent group's item list by AccountItem's natural order after the
                // sort orders were swapped.
                Collections.sort(group.getItems());

                notifyItemMoved(fromPosition, toPosition);
                // Both rows are rebound so their backgrounds follow the swapped expandable flags.
                notifyItemChanged(fromPosition, 0);
                notifyItemChanged(toPosition, 0);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks upward from an account row to the nearest group header. It throws if the start row is
     * not an account row or if no header lies above it.
     */
    private int findParentPosition(int childPos) {
        ListItem item = rows.get(childPos);
        if (item.getItemType() != TYPE_ACCOUNT) {
            throw new IllegalArgumentException("childPos is not child!");
        }

        for (int i = childPos - 1; i >= 0; i--) {
            item = rows.get(i);
            if (item.getItemType() == TYPE_GROUP) {
                return i;
            }
        }

        throw new IllegalStateException("No parent found!");
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Runs when a drag ends. It rebuilds groups from the sorted accounts and keeps each group's
     * expanded state. It then takes the dragged group orders from filteredGroups, renumbers the
     * accounts from 1 in the new group order, and saves.
     */
    private void resortGroups() {
        Collections.sort(accounts);
        List<AccountGroup> groups = new ArrayList<>();
        int order = 1;
        for (AccountItem item : accounts) {
            AccountGroup group = new AccountGroup(item.getTypeCode());
            group.setExpanded(groupMode);
            if (groups.contains(group)) {
                AccountGroup exists = groups.get(groups.indexOf(group));
                exists.addItem(item);
            } else {
                if (this.groups.contains(group)) {
                    AccountGroup exists = this.groups.get(this.groups
                            .indexOf(group));
                    group.setExpanded(exists.isExpanded());
                }
                group.addItem(item);
                group.setSortOrder(order);
                groups.add(group);
                order++;
            }
        }

        this.groups.clear();
        this.groups.addAll(groups);

        // filteredGroups holds the sort orders that onItemMove swapped, so they are copied onto
        // the matching full groups before sorting.
        for (AccountGroup group : filteredGroups) {
            if (this.groups.contains(group)) {
                //现有数据，复制排序
                AccountGroup exists = this.groups.get(groups
                        .indexOf(group));
                exists.setSortOrder(group.getSortOrder());
            }
        }

        // Orders the full groups by AccountGroup's natural order, which the renumbering loop below
        // follows.
        Collections.sort(this.groups);

        // Example: groups B (2 accounts) then A (1 account) give B's accounts orders 1 and 2 and
        // A's account order 3.
        boolean changed = false;
        int i = 1;
        for (AccountGroup group : this.groups) {
            for (AccountItem child : group.getItems()) {
                if (child.getSortOrder() != i) {
                    child.setSortOrder(i);
                    changed = true;
                }
                i++;
            }
        }

        if (changed)
            Collections.sort(accounts);

        Collections.sort(visibleAccounts);

        // Saves on every call, unlike rebuildGroups, so each drag release writes the order.
        saveAccountOrder();
    }

    /**
     * Holder for the placeholder row shown when no group is visible. It hides the reset text of
     * the shared layout.
     */
    public static class ResetViewHolder extends RecyclerView.ViewHolder {

        public ResetViewHolder(View itemView) {
            super(itemView);
            TextView tvReset = itemView.findViewById(R.id.tv_reset);
            tvReset.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for the footer row. onCreateViewHolder makes a tap on it show all funds. The drag
     * callbacks do nothing.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
            View rootView = itemView.findViewById(R.id.empty_layout);
            rootView.setVisibility(View.GONE);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }

    /**
     * An inner class, so it edits the adapter's rows directly while a header is dragged.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        View contentLayout;

        TextView nameView;

        TextView totalView;

        JZImageView indicatorIcon;

        /**
         * Records whether this drag collapsed the group, so onItemClear re-expands only groups it
         * collapsed.
         */
        private boolean collapsedWhileDragging;

        private FundAccountListAdapter adapter;

        public GroupViewHolder(View itemView, FundAccountListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            contentLayout = itemView.findViewById(R.id.ll_content);
            nameView = itemView.findViewById(R.id.tv_name);
            totalView = itemView.findViewById(R.id.total_money);
            indicatorIcon = itemView.findViewById(R.id.indicator);
        }

        /**
         * Enlarges the dragged header and collapses its children, so the group moves as a single
         * row. Example: an expanded header at 2 with 3 children removes rows 3 to 5 and reports a
         * removal of 3 rows from 3.
         */
        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);

            //拖动时收起已展开的组
            int pos = getAdapterPosition();
            if (pos < 0 || pos >= rows.size())
                return;
            AccountGroup group = (AccountGroup) rows.get(pos);
            if (group.isExpanded()) {
                collapsedWhileDragging = true;
                // rows is changed before the removal is notified, so the adapter count already
                // matches when the RecyclerView reacts.
                rows.subList(pos + 1, pos + 1 + group.getItems().size()).clear();
                group.setExpanded(false);
                notifyItemRangeRemoved(pos + 1, group.getItems().size());
            } else {
                collapsedWhileDragging = false;
            }
        }

        /**
         * Restores the header's scale and re-expands it at its new position if the drag collapsed
         * it. It then sorts filteredGroups and has the adapter persist the new order.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            if (collapsedWhileDragging) {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= rows.size())
                    return;

                AccountGroup group = (AccountGroup) rows.get(adapterPosition);
                if (!group.isExpanded()) {
                    // Children are inserted directly after the header's final position, not its
                    // starting one.
                    rows.addAll(adapterPosition + 1, group.getItems());
                    group.setExpanded(true);
                    notifyItemRangeInserted(adapterPosition + 1, group.getItems().size());
                }

                collapsedWhileDragging = false;
            }
            Collections.sort(filteredGroups);
            if (adapter != null)
                adapter.resortGroups();
        }
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        JZImageView icon;

        TextView nameView;

        TextView moneyView;

        TextView memoView;

        TextView creditDateView;

        TextView creditMemoView;

        View divider;

        private FundAccountListAdapter adapter;

        public AccountViewHolder(View itemView, FundAccountListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            icon = itemView.findViewById(R.id.fund_icon);
            nameView = itemView.findViewById(R.id.account_name);
            memoView = itemView.findViewById(R.id.account_memo);
            moneyView = itemView.findViewById(R.id.account_left_money);
            creditDateView = itemView.findViewById(R.id.credit_date);
            divider = itemView.findViewById(R.id.div);
            creditMemoView = itemView.findViewById(R.id.credit_memo);
        }

        /**
         * Only the enlarged look marks a dragged account. The row moves are done in onItemMove.
         */
        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        /**
         * Releasing an account persists the order through resortGroups.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            if (adapter != null)
                adapter.resortGroups();
        }
    }

    /**
     * Unlike setGroupMode, this rebuilds now and resets every group's expanded state to the new
     * mode.
     */
    public void applyGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
        rebuildGroups(true);
        filterAccounts(false);
    }

    /**
     * Marks every account selected and stores "all" in the user's extra record. Only after the
     * insert reports a positive count does it refilter the rows and post FundParam.
     */
    public void showAllFunds() {
        for (AccountItem item : accounts) {
            item.setSelected(true);
        }
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        extra.setFundIds("all");
        this.selectedFundIds = "all";
        DaoManager2.getInstance().getUserExtraDao().insertUserExtra(context, extra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer res) throws Exception {
                        if (res > 0) {
                            filterAccounts(false);
                            JZApp.getEBus().post(new FundParam(null, 1));
                        }
                    }
                });
    }

    /**
     * Rebuilds selectedFundIds from the selection flags without saving them. Example: accounts a,
     * b, c with b unselected give "a,c". With all three selected the value is "all".
     */
    public void saveVisibleFundIds() {

        //同步过期数据
        for (AccountItem visible : visibleAccounts) {
            // Replaces entries in accounts with the equal instances from visibleAccounts, so the
            // selection flags read below come from those objects.
            if (accounts.contains(visible)) {
                accounts.set(accounts.indexOf(visible), visible);
            }
        }

        //根据全量数据更新选中的账户ID
        boolean allSelected = true;
        StringBuilder builder = new StringBuilder();
        for (AccountItem item : accounts) {
            if (item.isSelected()) {
                builder.append(item.getName());
                builder.append(",");
            } else {
                allSelected = false;
            }
        }

        // Removes the trailing comma left by the loop.
        if (builder.length() > 0)
            builder.deleteCharAt(builder.length() - 1);
        if (allSelected) {
            this.selectedFundIds = "all";
        } else {
            this.selectedFundIds = builder.toString();
        }

        filterAccounts(false);
    }

    /**
     * Stores the credit info, then rebinds only the row whose account name matches the fund id. If
     * that account is not shown, nothing is redrawn, and the data is used at its next bind.
     */
    public void updateCreditInfo(CreditItem credit) {
        FundAccount account = credit.getCredit().getFundAccount();
        creditInfos.put(account.getFundId(), credit);
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            ListItem item = rows.get(i);
            if (item.getItemType() == TYPE_ACCOUNT) {
                AccountItem acc = (AccountItem) item;
                if (account.getFundId().equals(acc.getName())) {
                    position = i;
                    break;
                }
            }
        }

        if (position >= 0) {
            notifyItemChanged(position);
        }

    }

    /**
     * Returns the live list, so a caller's changes affect the adapter. getAccounts returns a
     * read-only view instead.
     */
    public List<AccountItem> getVisibleAccounts() {
        return visibleAccounts;
    }

    public List<AccountItem> getAccounts() {
        return Collections.unmodifiableList(accounts);
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_GROUP) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            AccountGroup group = (AccountGroup) rows.get(position);

            vh.nameView.setText(group.getName());
            // With amounts hidden, group totals are blank while account amounts show asterisks.
            String total = showAmount ? AppUtils.formatMoneyWithSeparator(group
                    .getTotal()) : "";
            vh.totalView.setText(total);
            vh.indicatorIcon.setImageResource(group.isExpanded() ? R.drawable
                    .ic_triangle_up : R.drawable.ic_triangle_down);

            // A new gradient drawable is built from the group colours on every bind.
            GradientBarDrawable bar = new GradientBarDrawable(context,
                    group.getColor(), group.getLightColor());
            vh.contentLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            vh.contentLayout.setBackgroundDrawable(bar);
        } else if (type == TYPE_ACCOUNT) {
            AccountItem account = (AccountItem) rows.get(position);
            AccountViewHolder vh = (AccountViewHolder) holder;

            vh.icon.setImageState(new JZImageView.ImageStateBuilder().color
                    (account.getColorHex()));
            vh.nameView.setText(account.getRemark());
            if (showAmount) {
                vh.moneyView.setText(AppUtils.formatMoneyWithSeparator(account
                        .getAmount()));
            } else {
                vh.moneyView.setText("******");
            }

            // Resets every optional view first, because holders are recycled and may still show a
            // previous account's state.
            vh.memoView.setVisibility(View.GONE);
            vh.creditDateView.setVisibility(View.GONE);
            boolean hasMemo = false;
            // The account's icon name is shown as its memo text.
            String deescription = account.getIconName();

            if (!TextUtils.isEmpty(deescription)) {
                vh.memoView.setText(deescription);
                vh.memoView.setVisibility(View.VISIBLE);
                hasMemo = true;
            }
            vh.creditMemoView.setVisibility(View.GONE);
            vh.divider.setVisibility(View.GONE);

            // Credit-type accounts always show the memo line. The icon-name text moves to
            // creditMemoView with a divider, and memoView shows the credit limit.
            if (FundAccount.isCreditTypeAccount(account.getTypeCode())) {
                vh.memoView.setVisibility(View.VISIBLE);
                CreditItem credit = creditInfos.get(account.getName());
                if (!TextUtils.isEmpty(deescription)) {
                    vh.creditMemoView.setVisibility(View.VISIBLE);
                    vh.divider.setVisibility(View.VISIBLE);
                    vh.creditMemoView.setText(deescription);
                }
                // With no credit info yet, the limit is shown as zero and no date appears.
                if (credit == null) {
                    vh.creditDateView.setVisibility(View.GONE);
                    vh.memoView.setText(String.format(Locale.getDefault(),
                            "信用卡额度%s",
                            0F));
                } else {
                    // Compares the two counts and shows whichever date the code comments mark as
                    // nearer. Example: totalPeriods 3 and paidPeriods 10 show the statement-day
                    // countdown of 3 days. 0 shows the "today" text.
                    if (credit.getTotalPeriods() < credit.getPaidPeriods()) { // 离账单日近
                        vh.creditDateView.setVisibility(View.VISIBLE);
                        vh.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s",
                                AppUtils.formatMoneyWithSeparator(credit.getCredit()
                                        .getQuota())));
                        if (credit.getTotalPeriods() == 0) {
                            vh.creditDateView.setText("今天是账单日");
                        } else {
                            vh.creditDateView.setText(String.format(Locale.getDefault(),
                                    "距账单日%d天", credit.getTotalPeriods()));
                        }
                    } else { // 离还款日近
                        vh.creditDateView.setVisibility(View.VISIBLE);
                        vh.memoView.setText(String.format(Locale.getDefault(), "信用卡额度%s",
                                AppUtils.formatMoneyWithSeparator(credit.getCredit()
                                        .getQuota())));
                        if (credit.getPaidPeriods() == 0) {
                            vh.creditDateView.setText("今天是还款日");
                        } else {
                            vh.creditDateView.setText(String.format(Locale.getDefault(),
                                    "距还款日%d天", credit.getPaidPeriods()));
                        }
                    }
                }
                hasMemo = true;
            }

            // Rows with a memo are 70dp tall and rows without one are 55dp.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (hasMemo)
                params.height = AppUtils.dpToPx(context, 70f);
            else params.height = AppUtils.dpToPx(context, 55f);
            holder.itemView.setLayoutParams(params);
            holder.itemView.postInvalidate();

            holder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Only the first child of an expanded group is expandable, as set in rebuildRows and
            // swapped in onItemMove. That row gets a gradient bar and the others a plain white
            // background.
            if (account.isExpandable()) {
                GradientBarDrawable bar = new GradientBarDrawable(context,
                        context.getResources().getColor(R.color.white), true);
                holder.itemView.setBackgroundDrawable(bar);
            } else {
                holder.itemView.setBackgroundColor(context.getResources()
                        .getColor(R.color.white));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The placeholder and footer share the item_fund_extra layout. Each holder hides a
        // different part of it.
        if (viewType == TYPE_EMPTY) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.item_fund_extra, parent,
                    false);
            return new ResetViewHolder(rootView);
        } else if (viewType == TYPE_FOOTER) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.item_fund_extra, parent,
                    false);
            EmptyViewHolder vh = new EmptyViewHolder(rootView);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllFunds();
                }
            });
            return vh;
        } else if (viewType == TYPE_GROUP) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.item_fund_list_p, parent,
                    false);
            final GroupViewHolder vh = new GroupViewHolder(rootView, this);
            // A tap toggles the group, writes it back into groups so the state survives rebuilds,
            // and rebuilds every row. Failures are logged instead of thrown.
            vh.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int pos = vh.getAdapterPosition();
                        if (pos < 0 || pos >= rows.size())
                            return;

                        AccountGroup group = (AccountGroup) rows.get(pos);
                        group.toggleExpanded();
                        if (groups.contains(group)) {
                            groups.set(groups.indexOf(group), group);
                        }
                        rebuildRows();
                    } catch (Exception e) {
                        new Logger2("fundaccountlistadapter").d("parentclick failed", e);
                    }

                }
            });

            return vh;
        } else {
            View rootView = LayoutInflater.from(context).inflate(R.layout.list_fund_account_child,
                    parent, false);
            final AccountViewHolder vh = new AccountViewHolder(rootView, this);
            // Opens a screen chosen by account type. The checks run in order and the first match
            // wins, with the normal account detail screen as the fallback.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = vh.getAdapterPosition();
                    if (position < 0 || position >= rows.size())
                        return;
                    AccountItem item = (AccountItem) rows.get(position);
                    String accountName = item.getName();
                    String accountType = item.getTypeCode();
                    //债务账户
                    if (FundAccount.isLoanTypeAccount(accountType)) {
                        Intent intent = LoanOwedRecordActivity.createIntent
                                (context, accountName);
                        context.startActivity(intent);
                    } else if (FundAccount.isFixedFINPROAccount(accountType)) {
                        Intent intent = FixedFINProductListActivity.createIntent(context,
                                accountName);
                        context.startActivity(intent);
                    }
                    //支出类账户
                    else if (FundAccount.isExpenseTypeAccount(accountType)) {
                        Intent intent = new Intent(context, ExpenseActivity.class);
                        context.startActivity(intent);
                    }
                    //信用卡账户
                    else if (FundAccount.isCreditTypeAccount(accountType)) {
                        Intent intent = CreditAccountDetailActivity.createIntent
                                (context, accountName);
                        context.startActivity(intent);
                        EventTracker.onEvent(JZApp.getAppContext(), "credit_detail", "信用卡/花呗详情");
                    }
                    //普通资金账户
                    else {
                        Intent intent = NormalAccountDetailActivity.createIntent(context,
                                accountName);
                        context.startActivity(intent);
                    }
                }
            });
            return vh;
        }
    }

    /**
     * Example: two filtered groups, the first expanded with 2 accounts, plus hidden accounts, give
     * rows of header, account, account, header, footer. With no filtered group the rows are one
     * placeholder, plus the footer if needed.
     */
    private void rebuildRows() {
        rows.clear();

        if (filteredGroups.size() == 0) {
            rows.add(new PlaceholderItem());
        } else {
            for (AccountGroup g : filteredGroups) {
                rows.add(g);
                if (g.isExpanded()) {
                    rows.addAll(g.getItems());
                    // Each group gets an item before it is added to a list, so get(0) always finds
                    // an element.
                    g.getItems().get(0).setExpandable(true);
                }
            }
        }

        if (hasHiddenAccounts)
            rows.add(new FooterItem());

        notifyDataSetChanged();
    }

    /**
     * Numbers the accounts 1..n in their current list order. Each FundAccount carries only the
     * account name, the current user id and that order.
     */
    public void saveAccountOrder() {
        List<FundAccount> orders = new ArrayList<>(accounts.size());
        int order = 1;
        for (AccountItem item : accounts) {
            FundAccount fa = new FundAccount(item.getName());
            fa.setUserId(JZApp.getCurrentUser().getUserId());
            fa.setOrder(order);
            orders.add(fa);
            order++;
        }

        persistAccountOrder(orders);
    }

    /**
     * Saves on a background scheduler. In the subscriber, rows is the changed count from the DAO,
     * not the adapter's rows field. On success it logs, posts AccountChangedEvent2 and requests a
     * delayed sync.
     */
    private void persistAccountOrder(List<FundAccount> orders) {
        DaoManager2.getInstance().getFundAccountDao().saveAccounts(JZApp.getAppContext(),
                orders).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer rows) throws Exception {
                        new Logger2().info("saveOrder ok, change count %d", rows);
                        JZApp.getEBus().post(new AccountChangedEvent2());
                        JZApp.doDelaySync();
                    }
                });
    }

    /**
     * The groups holding only selected accounts, in display order. rebuildRows flattens them into
     * rows, and the drag code sorts them.
     */
    List<AccountGroup> filteredGroups = new ArrayList<>();

    /**
     * equals returns true for any argument, so every placeholder matches any object in list
     * lookups.
     */
    static class PlaceholderItem implements ListItem {
        @Override
        public int getItemType() {
            return TYPE_EMPTY;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }

    /**
     * Like the placeholder, equals returns true for every argument.
     */
    static class FooterItem implements ListItem {
        @Override
        public int getItemType() {
            return TYPE_FOOTER;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }

}
