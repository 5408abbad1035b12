/*
 * Shows bill summaries in a RecyclerView as a fixed header view, one row per group record, and,
 * under each expanded group, either its entries or a single empty-hint row. update() copies the
 * caller's groups and entry map, keeps expansion only for group keys that are still present, and
 * rebuilds the flat rows list. Tapping a group toggles its key in expandedGroupKeys and rebuilds
 * the list again. Each rebuild diffs the old and new rows with DiffUtil, so only the changed rows
 * are notified, and it must run on the main thread. Tapping an entry finds its group above it,
 * turns the group's date into a clipped date range, and starts one of two activities.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.jz.Form2CurveItemDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Form2CurveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types are also the values stored in CurveItem.type, and getItemViewType returns
     * them directly, so onCreateViewHolder must handle all five or it throws.
     */
    private static final int TYPE_HEADER = 0;   //标头
    private static final int TYPE_GROUP = 1;    //组头
    private static final int TYPE_PIE = 2;      //有标签的项
    private static final int TYPE_MEMBER = 3;   //无标签的项
    private static final int TYPE_EMPTY = 4;    //说明此组是空的

    private String accountId;
    private ArrayList<FormMember> members;
    private ArrayList<AccountBook> accountBooks;
    /**
     * startDate is dereferenced when an entry is opened, so update() must set it before any entry
     * click. endDate may be null and is then ignored when the range end is chosen.
     */
    private Date startDate, endDate;
    private boolean isFiltered;
    /**
     * type picks which of the out, in and left columns is drawn in the third text colour (0, 1 or
     * 2 respectively). It also drives the pie sign, the empty hint and the activity arguments.
     * curveStType sets each group's period: 1 a single day, 2 seven days, 3 a month, 4 a year.
     */
    private int type, curveStType;
    private boolean includeSub;
    private Logger2 logger = new Logger2("Form2CurveAdapter");

    /**
     * update() clears and refills this list and the map below instead of keeping the caller's
     * collections, so the caller's later list changes only arrive with the next update(). The
     * records inside are shared, not copied.
     */
    private List<BillSummary.BillRecord> groups = new ArrayList<>();
    private Map<String, List<BillSummary.BillEntry>> memberMap = new HashMap<>();

    /**
     * Keys of the groups that are currently expanded; a group's entries appear in rows only while
     * its key is in this set.
     */
    private Set<String> expandedGroupKeys = new HashSet<>();

    /**
     * Flattened display list that every adapter callback indexes by position. Index 0 is always
     * the header, and each group's entry or empty rows follow it directly, which the two open
     * methods rely on when they scan upward for the parent group.
     */
    private List<CurveItem> rows = new ArrayList<>();
    private Context context;
    private View headerView;

    public Form2CurveAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
        // Seeding the header row makes getItemCount at least 1 before the first update(), so the
        // header view shows right away.
        rows.add(new CurveItem(TYPE_HEADER, null));
    }

    public void update(String accountId, boolean iSub, ArrayList<AccountBook> accountBooks, ArrayList<FormMember> members,
                       Date startDate, @Nullable Date endDate,
                       int type, boolean isFiltered, int curveStType,
                       List<BillSummary.BillRecord> groups,
                       Map<String, List<BillSummary.BillEntry>> memberMap) {
        this.groups.clear();
        this.groups.addAll(groups);
        this.memberMap.clear();
        this.memberMap.putAll(memberMap);
        this.includeSub = iSub;
        this.accountId = accountId;
        this.accountBooks = accountBooks;
        this.members = members;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
        this.isFiltered = isFiltered;
        this.curveStType = curveStType;

        // Expansion carries over only for groups that still exist. For example, with {A, C}
        // expanded and new groups A and B, the set becomes {A}, so a C that returns later starts
        // collapsed.
        Set<String> newKeys = new HashSet<>();
        for (BillSummary.BillRecord group : groups) {
            if (expandedGroupKeys.contains(group.key)) {
                newKeys.add(group.key);
            }
        }
        expandedGroupKeys = newKeys;
        // Passing true marks every surviving row as changed, so rows whose identity matches are
        // still rebound with the new amounts and with the new type and curveStType.
        rebuildRows(true);
    }

    //重新根据expanded状态来构建rows，有局部刷新的逻辑，会判断当前渲染状态和构建的渲染状态的差异
    private void rebuildRows(final boolean forceUpdate) {
        // dispatchUpdatesTo notifies the RecyclerView, which must happen on the main thread. rows
        // is also mutated here and read by the click handlers, so calls from other threads fail
        // fast.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Can't call notifyChange at no UI-Thread");
        }
        // Snapshot taken before rows is cleared and refilled in place; the diff compares this copy
        // with the rebuilt list.
        final List<CurveItem> oldRows = new ArrayList<>(rows);
        rows.clear();
        //把头加入
        rows.add(new CurveItem(TYPE_HEADER, null));
        //添加剩余内容
        for (BillSummary.BillRecord group : groups) {
            rows.add(new CurveItem(TYPE_GROUP, group));
            if (expandedGroupKeys.contains(group.key)) {
                List<BillSummary.BillEntry> es = memberMap.get(group.key);
                // An expanded group whose entry list is missing or empty still gets one TYPE_EMPTY
                // row carrying its key, so expanding always shows something.
                if (es != null && es.size() > 0) {
                    for (BillSummary.BillEntry entry : es) {
                        // Entries with a label use the pie row layout; the others use the member
                        // row layout.
                        rows.add(new CurveItem(entry.hasLabel ? TYPE_PIE : TYPE_MEMBER, entry));
                    }
                } else {
                    rows.add(new CurveItem(TYPE_EMPTY, group.key));
                }
            }
        }

        final List<CurveItem> newRows = rows;
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return newRows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Position 0 is the header in both lists and its data is null, so it is matched
                // here before any cast.
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                CurveItem oldItem = oldRows.get(oldItemPosition);
                CurveItem newItem = newRows.get(newItemPosition);
                // The types also differ whenever the header meets a non-header row, which keeps
                // the null header data away from the casts below.
                if (oldItem.type != newItem.type) {
                    return false;
                }
                if (oldItem.type == TYPE_GROUP) {
                    return BillSummary.sameKey((BillSummary.BillRecord) oldItem.data, (BillSummary.BillRecord) newItem.data);
                } else if (oldItem.type == TYPE_PIE || oldItem.type == TYPE_MEMBER) {
                    return BillSummary.sameEntryGroup((BillSummary.BillEntry) oldItem.data, (BillSummary.BillEntry) newItem.data);
                } else {
                    // Only TYPE_EMPTY rows reach this branch, and they match by their group key
                    // string.
                    return ((String) oldItem.data).equals((String) newItem.data);
                }
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                //强制更新时所有内容都视为已改变
                if (forceUpdate) {
                    return false;
                }
                CurveItem oldItem = oldRows.get(oldItemPosition);
                CurveItem newItem = newRows.get(newItemPosition);
                if (oldItem.type != newItem.type) {
                    return false;
                }
                if (oldItem.type == TYPE_GROUP) {
                    // Group rows count as unchanged when sameAmounts holds, so a non-forced
                    // rebuild does not rebind groups whose figures are equal. Entry and empty rows
                    // reuse their identity tests here.
                    return BillSummary.sameAmounts((BillSummary.BillRecord) oldItem.data, (BillSummary.BillRecord) newItem.data);
                } else if (oldItem.type == TYPE_PIE || oldItem.type == TYPE_MEMBER) {
                    return BillSummary.sameEntryGroup((BillSummary.BillEntry) oldItem.data, (BillSummary.BillEntry) newItem.data);
                } else {
                    return ((String) oldItem.data).equals((String) newItem.data);
                }
            }
        });
        // Inserts, removals and changes are sent as separate notifications, which lets
        // RecyclerView animate expand and collapse.
        result.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The same headerView instance is wrapped each time; only one header row exists, at
            // position 0.
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        if (viewType == TYPE_GROUP) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_group, parent, false);
            final GroupViewHolder holder = new GroupViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the holder has no current position, for
                    // example during a pending update, so the range check drops such clicks.
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos >= rows.size()) {
                        return;
                    }
                    CurveItem item = rows.get(pos);
                    if (item.type != TYPE_GROUP) {
                        Log.e("---", "group click event with not group type!!!");
                        return;
                    }
                    BillSummary.BillRecord group = (BillSummary.BillRecord) item.data;
                    // The arrow is animated here, while bindGroup sets the same end rotation
                    // directly whenever the row is rebound.
                    if (expandedGroupKeys.contains(group.key)) {
                        expandedGroupKeys.remove(group.key);
                        holder.arrow.animate().rotation(0).start();
                    } else {
                        expandedGroupKeys.add(group.key);
                        holder.arrow.animate().rotation(180).start();
                    }

                    // With false, only rows whose content differs are rebound; the toggled group's
                    // entry rows are inserted or removed right after it.
                    rebuildRows(false);
                }
            });
            return holder;
        }
        if (viewType == TYPE_PIE) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_item, parent, false);
            // Pie rows get a skin selector drawable as their background, unlike the member rows.
            view.setBackgroundDrawable(SkinManager.getInstance().getSkinResources().getDrawable("skin_bg_transparent_view_selector"));
            final PieViewHolder holder = new PieViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos >= rows.size()) {
                        return;
                    }
                    // Pie rows open the item detail screen for the entry's category.
                    openCurveItemDetail(pos);
                }
            });
            return holder;
        }
        if (viewType == TYPE_MEMBER) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_member_item, parent, false);
            final MemberViewHolder holder = new MemberViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos >= rows.size()) {
                        return;
                    }
                    // Member rows open the bill flow, narrowed to the member whose name equals the
                    // entry key.
                    openBillFlow(pos);
                }
            });
            return holder;
        }
        if (viewType == TYPE_EMPTY) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_empty, parent, false);
            return new EmptyViewHolder(view);
        }
        throw new RuntimeException("unknown type!");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Header rows need no binding: headerView arrives already built, and no case matches
        // TYPE_HEADER.
        int type = getItemViewType(pos);
        switch (type) {
            case TYPE_GROUP:
                bindGroup((GroupViewHolder) holder, pos);
                break;
            case TYPE_PIE:
                bindPie((PieViewHolder) holder, pos);
                break;
            case TYPE_MEMBER:
                bindMember((MemberViewHolder) holder, pos);
                break;
            case TYPE_EMPTY:
                bindEmpty((EmptyViewHolder) holder, pos);
                break;
        }
    }

    private void bindGroup(GroupViewHolder holder, int pos) {
        CurveItem page = rows.get(pos);
        BillSummary.BillRecord g = (BillSummary.BillRecord) page.data;
        String dateStr = null;
        // Date label per period. For example, curveStType 2 shows the start day, then the day 6 ×
        // 86,400,000 ms later (six days on), then the year. getYear counts from 1900, hence the
        // addition. Any other curveStType leaves the text null.
        if (curveStType == 1) {
            dateStr = new SimpleDateFormat("MM月dd日\nyyyy年", Locale.getDefault()).format(g.date);
        } else if (curveStType == 2) {
            SimpleDateFormat format1 = new SimpleDateFormat("MM.dd", Locale.getDefault());
            String beginStr = format1.format(g.date);
            String endStr = format1.format(new Date(g.date.getTime() + 6 * 86400000L));
            dateStr = String.format(Locale.getDefault(), "%s-%s\n%04d年", beginStr, endStr, 1900 + g.date.getYear());
        } else if (curveStType == 3) {
            dateStr = new SimpleDateFormat("MM月\nyyyy年", Locale.getDefault()).format(g.date);
        } else if (curveStType == 4) {
            dateStr = String.format(Locale.getDefault(), "%04d年", 1900 + g.date.getYear());
        }
        holder.date.setText(dateStr);
        // in shows amount, out shows balance, and left shows their difference; for example, amount
        // 500 and balance 200 give 300.
        holder.in.setText(AppUtils.formatMoneyWithSeparator(g.amount));
        holder.out.setText(AppUtils.formatMoneyWithSeparator(g.balance));
        holder.left.setText(AppUtils.formatMoneyWithSeparator(g.amount - g.balance));
        // The rotation is set on every bind because a recycled holder may still carry another
        // group's arrow angle.
        holder.arrow.setRotation(expandedGroupKeys.contains(g.key) ? 180 : 0);
        // The arrow gets the divider colour when the group has no entries to show.
        boolean hasChild = memberMap.get(g.key) != null && memberMap.get(g.key).size() > 0;
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        holder.arrow.setImageColor(resources.getColor(hasChild ? "skin_color_text_second" : "skin_color_divider"));
        //文字颜色
        int levelColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
        int defColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        // Array order matters: index 0 is out, 1 is in, 2 is left, and the view whose index equals
        // type uses the third text colour. A type outside 0–2 leaves all three in the primary
        // colour.
        TextView[] tvs = {holder.out, holder.in, holder.left};
        for (int i = 0; i < tvs.length; i++) {
            tvs[i].setTextColor(i == type ? levelColor : defColor);
        }
    }

    private void bindPie(PieViewHolder holder, int pos) {
        CurveItem item = rows.get(pos);
        BillSummary.BillEntry entry = (BillSummary.BillEntry) item.data;
        // With type 2, entries of direction 1 are shown negated; for example, an amount of 80
        // shows as -80. The type == 2 flag is also passed to the formatter.
        double money = type == 2 && entry.direction == 1 ? -entry.amount : entry.amount;
        // Share of the matching total: direction 0 divides by balanceTotal, any other direction by
        // netTotal. For example, 25 of 200 gives 0.125, printed as 12.5%. The division is done in
        // doubles, so a zero total yields Infinity or NaN rather than an exception.
        float ratio = (float) (entry.direction == 0 ? entry.amount / entry.balanceTotal : entry.amount / entry.netTotal);
        holder.icon.setImageName(entry.label, entry.kind);
        holder.money.setText(AppUtils.formatMoneyWithSeparatorAndSign(money, type == 2, false));
        holder.name.setText(entry.category);
        holder.percent.setText(String.format(Locale.getDefault(), "%.1f%%", ratio * 100.0F));
    }

    private void bindMember(MemberViewHolder holder, int pos) {
        CurveItem item = rows.get(pos);
        BillSummary.BillEntry entry = (BillSummary.BillEntry) item.data;
        holder.icon.setImageDrawable(new LetterDrawable(entry.category, entry.kind));
        holder.icon.setStroke(entry.kind);
        holder.name.setText(entry.category);
        // left is income minus expense; for example, income 300 and expense 450 give -150, which
        // is formatted with its sign.
        holder.in.setText(AppUtils.formatMoneyWithSeparator(entry.income));
        holder.out.setText(AppUtils.formatMoneyWithSeparator(entry.expense));
        holder.left.setText(AppUtils.formatMoneyWithSeparatorAndSign(entry.income - entry.expense, true, false));
        //文字颜色
        int levelColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
        int defColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        TextView[] tvs = {holder.out, holder.in, holder.left};
        for (int i = 0; i < tvs.length; i++) {
            tvs[i].setTextColor(i == type ? levelColor : defColor);
        }
    }

    private void bindEmpty(EmptyViewHolder holder, int pos) {
        // The hint text depends only on whether type is 0.
        holder.emptyHint.setText(this.type == 0 ? "\u6682\u65e0\u652f\u51fa" : "\u6682\u65e0\u6536\u5165");
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    /**
     * One display row. data is null for the header, a BillRecord for a group, a BillEntry for pie
     * and member rows, and the group key String for an empty row; the diff callbacks and binders
     * cast by type on that basis.
     */
    private static final class CurveItem {

        final int type;
        final Object data;

        CurveItem(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class PieViewHolder extends RecyclerView.ViewHolder {

        private TextView percent, name, money;
        private JZImageView icon;

        PieViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.type_icon);
            name = itemView.findViewById(R.id.type_name);
            percent = itemView.findViewById(R.id.type_percent);
            money = itemView.findViewById(R.id.type_money);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView date, out, in, left;
        JZImageView arrow;

        GroupViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.form_curve_list_date);
            out = itemView.findViewById(R.id.form_curve_list_out);
            in = itemView.findViewById(R.id.form_curve_list_in);
            left = itemView.findViewById(R.id.form_curve_list_left);
            arrow = itemView.findViewById(R.id.form_curve_list_arrow);
        }
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView name, in, out, left;
        ImageView arrow;

        MemberViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.form_curve_list_icon);
            name = itemView.findViewById(R.id.form_curve_list_name);
            out = itemView.findViewById(R.id.form_curve_list_out);
            in = itemView.findViewById(R.id.form_curve_list_in);
            left = itemView.findViewById(R.id.form_curve_list_left);
            arrow = itemView.findViewById(R.id.form_curve_list_arrow);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        TextView emptyHint;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyHint = itemView.findViewById(R.id.empty_hint);
        }
    }

    /**
     * Entries always follow their group in rows, so the nearest TYPE_GROUP above pos is the
     * entry's parent. The scan stops at the header, and if no group is found the click is only
     * logged.
     */
    private void openBillFlow(int pos) {
        CurveItem item = rows.get(pos);
        BillSummary.BillEntry entry = (BillSummary.BillEntry) item.data;
        int groupIdx = -1;
        for (int i = pos - 1; i >= 0; i--) {
            CurveItem it = rows.get(i);
            if (it.type == TYPE_GROUP) {
                groupIdx = i;
                break;
            }
        }
        BillSummary.BillRecord group = null;
        if (groupIdx >= 0) {
            group = (BillSummary.BillRecord) rows.get(groupIdx).data;
        }
        if (group == null) {
            logger.d("form2 curve member item click, parent Group not found!!!");
            return;
        }
        Date btime = group.date;
        Date etime;

        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        Date today = now.getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(btime);
        // Finds the last day of the group's period. Case 1 keeps the start day and case 2 adds six
        // days. Cases 3 and 4 add a month or a year and then step back one day, so a month
        // starting on day 1 ends on that month's last day.
        switch (curveStType) {
            case 1:
                break;
            case 2:
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 3:
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 4:
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType!");
        }
        // The start moves up to startDate when the period began earlier. The end is the earliest
        // of endDate, the period end and today truncated to the day, so a current period never
        // reaches past today.
        btime = startDate.getTime() > btime.getTime() ? startDate : btime;
        etime = earliest(endDate, calendar.getTime(), today);
        // Only the first member whose name equals the entry key is passed; if none matches, the
        // list stays empty.
        ArrayList<FormMember> mems = new ArrayList<>(1);
        for (FormMember member : members) {
            if (member.memberName.equals(entry.key)) {
                mems.add(member);
                break;
            }
        }
        Intent intent = Form2BillFlowActivity.getStartIntent(context, includeSub, accountId, accountBooks, mems,
                btime, etime, entry.key, type);
        context.startActivity(intent);
    }

    //返回其中最早的时间，忽略空值
    private Date earliest(Date... times) {
        // Returns null when every argument is null. Among equal times the first one passed wins,
        // because the test is strictly less-than.
        long min = Long.MAX_VALUE;
        Date minDate = null;
        for (Date d : times) {
            if (d != null && d.getTime() < min) {
                min = d.getTime();
                minDate = d;
            }
        }
        return minDate;
    }

    /**
     * Uses the same parent lookup and date clipping as openBillFlow, but the detail screen gets
     * all members and identifies the item by direction, category and kind instead of by member
     * name.
     */
    private void openCurveItemDetail(int pos) {
        CurveItem item = rows.get(pos);
        BillSummary.BillEntry entry = (BillSummary.BillEntry) item.data;
        int groupIdx = -1;
        for (int i = pos - 1; i >= 0; i--) {
            CurveItem it = rows.get(i);
            if (it.type == TYPE_GROUP) {
                groupIdx = i;
                break;
            }
        }
        BillSummary.BillRecord group = null;
        if (groupIdx >= 0) {
            group = (BillSummary.BillRecord) rows.get(groupIdx).data;
        }
        if (group == null) {
            logger.d("form2 curve member item click, parent Group not found!!!");
            return;
        }
        Date btime = group.date;
        Date etime;

        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        Date today = now.getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(btime);
        switch (curveStType) {
            case 1:
                break;
            case 2:
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 3:
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 4:
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType!");
        }
        btime = startDate.getTime() > btime.getTime() ? startDate : btime;
        etime = earliest(endDate, calendar.getTime(), today);
        Intent intent = Form2CurveItemDetailActivity.getStartIntent(context, includeSub, accountId, accountBooks, members,
                btime, etime, entry.direction, entry.category, entry.kind);
        context.startActivity(intent);
    }
}
