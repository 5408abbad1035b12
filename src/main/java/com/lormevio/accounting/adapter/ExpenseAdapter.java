/*
 * Shows an expense screen as one RecyclerView list of five row kinds: a summary header, project
 * rows, "view more" rows, date rows and charge rows. getItemViewType picks the row kind from the
 * runtime class of each ExpenseItem, and both onCreateViewHolder and onBindViewHolder switch on
 * that result. In detail mode the constructor first trims the list in place with collapseProjects,
 * replacing extra projects and charges with MoreItem rows. The settled flag that collapseProjects
 * reads from the header is later passed on by the "more" rows when they open the full list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.expense.DateItem;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.EProjectItemData;
import com.lormevio.accounting.data.expense.ExpenseFlowSummary;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.data.expense.MoreItem;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseListActivity;
import com.lormevio.accounting.jz.expense.ExpenseProjectDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpenseAdapter extends RecyclerView.Adapter {
    /**
     * The constructor replaces this empty list with the caller's own list object, so
     * collapseProjects' inserts and removals are visible to the caller too.
     */
    private List<ExpenseItem> items=new ArrayList<>();
    /**
     * Formats a date as year-month-day, two spaces, then the short weekday name in the default
     * locale; shared by date rows and project rows.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd  EE");
    private Context context;

    /**
     * These view-type codes only need to differ from one another; getItemViewType returns them and
     * both switches below branch on them.
     */
    private static final int TYPE_HEAD=273;
    private static final int TYPE_PROJECT=274;
    private static final int TYPE_MORE=275;
    private static final int TYPE_DATE=276;
    private static final int TYPE_CHARGE=277;
    /**
     * Set only by collapseProjects from the header item; stays false when not in detail mode or
     * when collapseProjects returns early.
     */
    private boolean settled;


    /**
     * With isDetail true the list is trimmed before the adapter ever reports a count.
     */
    public ExpenseAdapter(Context context,List<ExpenseItem> items,boolean isDetail){
        this.context=context;
        this.items=items;
        if(isDetail){
            collapseProjects();
        }
    }

    /**
     * Leaves the header and the first rows, replaces a run of projects starting at index 3 with a
     * MoreItem(0), and keeps charges only up to the third one, adding a MoreItem(1) when more
     * existed.
     */
    private void collapseProjects(){
        // Lists of four or fewer rows are shown untouched.
        if(items.size()>4) {
            // A project as the last row, or a charge at index 2, means the list has a layout this
            // trimming does not handle, so it is left as is.
            if(items.get(items.size()-1) instanceof EProjectItemData){
                return;
            }

            if(items.get(2) instanceof EChargeItemData){
                return;
            }

            // Index 0 is expected to be the summary header; its settled flag is later used when a
            // "more" row opens the full list.
            ExpenseItem header=items.get(0);
            if(header instanceof ExpenseFlowSummary){
                settled=((ExpenseFlowSummary)header).settled;
            }

            int flow=0;
            if(items.get(3) instanceof EProjectItemData){
                // For example [H, A, B, P1, P2, P3, D, C1...] becomes [H, A, B, More0, D, C1...]:
                // the MoreItem takes index 3 and the loop keeps removing at index 4 until a
                // non-project appears.
                items.add(3,new MoreItem(0));
                int j=4;
                while (j<items.size()&&items.get(j) instanceof EProjectItemData){
                    items.remove(j);
                }
            }

            //项目报销流水
            for (int i=1;i<items.size();i++){
                // Counts charges from index 1; once three charges are seen, every later row is
                // removed, and the i-- keeps the index on the row that slid into place after a
                // removal.
                ExpenseItem item=items.get(i);
                if(item instanceof EChargeItemData){
                    flow++;
                }else if(flow==3){
                    items.remove(i);
                    i--;
                }
                // The fourth charge onward pushes flow past three and is removed, so with five
                // charges flow ends at 5 and exactly three charges remain.
                if(flow>3){
                    items.remove(i);
                    i--;
                }
            }

            // With exactly three charges the trailing rows are still dropped, but no MoreItem(1)
            // is added.
            if(flow>3){
                items.add(items.size(),new MoreItem(1));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=LayoutInflater.from(context);
        switch (viewType){
            case TYPE_HEAD:
                return new HeadViewHolder(inflater.inflate(R.layout.view_expense_head,parent,false));
            case TYPE_PROJECT:
                return new ProjectViewHolder(inflater.inflate(R.layout.view_expense_project,parent,false));
            case TYPE_MORE:
                return new MoreViewHolder(inflater.inflate(R.layout.view_expense_more,parent,false));
            case TYPE_DATE:
                return new DateViewHolder(inflater.inflate(R.layout.view_expense_date,parent,false));
            default:
                return new ChargeViewHolder(inflater.inflate(R.layout.view_expense_charge,parent,false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder was created for this same type, so each cast below matches the holder that
        // onCreateViewHolder built.
        int type=getItemViewType(position);
        ExpenseItem item=items.get(position);
        switch (type){
            case TYPE_HEAD:
                bindHead((ExpenseFlowSummary) item,(HeadViewHolder) holder);
                break;
            case TYPE_PROJECT:
                bindProject((EProjectItemData) item,(ProjectViewHolder) holder);
                break;
            case TYPE_MORE:
                bindMore((MoreItem) item,(MoreViewHolder) holder);
                break;
            case TYPE_DATE:
                bindDate((DateItem) item,(DateViewHolder) holder);
                break;
            default:
                bindCharge((EChargeItemData) item,(ChargeViewHolder) holder);
                break;
        }
    }

    private void bindCharge(final EChargeItemData item, ChargeViewHolder holder) {
        holder.icon.setImageState(new JZImageView.ImageStateBuilder().
                imageName(item.iconName).imageColor(item.color).borderColor(item.color));
        holder.name.setText(item.name);
        // The amount shown includes the extra money; for example 100 plus an extra of -20 shows
        // 80.
        holder.money.setText(AppUtils.formatMoneyWithSeparatorAndSign(item.getMoney()+item.extraMoney,true,false));
        // Only reimburseState 1 shows the done icon.
        holder.doneIcon.setVisibility(item.reimburseState==1?View.VISIBLE:View.GONE);
        boolean img=item.imageCount>0;
        boolean memoVisile= !TextUtils.isEmpty(item.getMemo());
        // The divider appears only when both the camera icon and the memo show; the memo layout
        // appears when either one shows.
        if(img&&memoVisile){
            holder.divider.setVisibility(View.VISIBLE);
        }else{
            holder.divider.setVisibility(View.GONE);
        }

        if(img||memoVisile){
            holder.memoLayout.setVisibility(View.VISIBLE);
        }else{
            holder.memoLayout.setVisibility(View.GONE);
        }
        holder.camera.setVisibility(img?View.VISIBLE:View.GONE);
        holder.memo.setVisibility(memoVisile?View.VISIBLE:View.GONE);
        holder.memo.setText(item.getMemo());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ExpenseChargeDetailActivity.createIntent(context,item.getChargeId()));
            }
        });
        // An extra of zero hides the label; a positive extra gets one prefix and a negative one
        // the other, each followed by the signed amount.
        holder.extra.setVisibility(item.extraMoney==0?View.GONE:View.VISIBLE);
        if(item.extraMoney>0) {
            holder.extra.setText("含补贴" + AppUtils.formatMoneyWithSeparatorAndSign(item.extraMoney, true, false));
        }else{
            holder.extra.setText("含坏账" + AppUtils.formatMoneyWithSeparatorAndSign(item.extraMoney, true, false));
        }

    }

    private void bindDate(DateItem item, DateViewHolder holder) {
        holder.date.setText(dateFormat.format(item.getDate()));
        holder.dayMoney.setText(AppUtils.formatMoneyWithSeparatorAndSign(item.money,true,false));
    }

    private void bindMore(final MoreItem item, MoreViewHolder holder) {
        // A project "more" row (type 0) has no bottom padding; any other type gets 15dp.
        holder.itemView.setPadding(0,0,0,item.type==0?0:AppUtils.dpToPx(context,15));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 logs the project event and opens the list with the project flag true; any
                // other type opens it with the flag false. Both pass the adapter's settled flag.
                if(item.type==0){
                    EventTracker.onEvent(context, "ep_more", "报销项目--查看更多");
                    context.startActivity(ExpenseListActivity.newIntent(context,settled,true));
                }else{
                    EventTracker.onEvent(context, "ec_more", "报销流水--查看更多");
                    context.startActivity(ExpenseListActivity.newIntent(context,settled,false));
                }
            }
        });
    }

    private void bindProject(final EProjectItemData item, ProjectViewHolder holder) {
        try{
            // Any exception from formatting the date is ignored, so the row still binds.
            holder.date.setText(dateFormat.format(item.getDate()));
        }catch (Exception ignored){}

        // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the
        // project is settled.
        holder.doneIcon.setVisibility(item.settled?View.VISIBLE:View.INVISIBLE);
        holder.detail.setText(item.chargeCount+"条消费明细/"+item.reimbursedCount+"条已报销");
        holder.name.setText(item.name);
        // A settled project shows money plus profit or loss, so 100 with -5 shows 95; an unsettled
        // one shows money alone.
        holder.money.setText(AppUtils.formatMoneyWithSeparatorAndSign(item.settled?(item.money+item.profitLoss):item.money,true,false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ExpenseProjectDetailActivity.newIntent(context,item.id,item.settled));
            }
        });

        // The profit/loss label depends only on a nonzero value, so it can also show on an
        // unsettled project.
        if(item.profitLoss!=0) {
            holder.extra.setVisibility(View.VISIBLE);
            holder.extra.setText("含损益" + AppUtils.formatMoneyWithSeparatorAndSign(item.profitLoss, true, false));
        }else{
            holder.extra.setVisibility(View.GONE);
        }
    }

    private void bindHead(ExpenseFlowSummary item, HeadViewHolder holder) {
        holder.name.setText(item.name);
        View divider=holder.topDivider;
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        SkinResources resources = SkinManager.getInstance().getResources();
        int divColor;
        // At adapter position 0 the top divider is a 1px line in the divider color; at any other
        // position it is a 10dp band in the default background color, which sets the header apart
        // from the rows above it.
        if(!(holder.getAdapterPosition()!=0)){
            divColor = resources.getColor("skin_color_divider");
            params.height=1;

        }else{
            divColor=resources.getColor("skin_color_def_bg");
            params.height= AppUtils.dpToPx(context,10);
        }
        divider.setBackgroundColor(divColor);
        divider.setLayoutParams(params);

        holder.doneLayout.setVisibility(item.settled?View.VISIBLE:View.GONE);
        holder.money.setVisibility(!item.settled?View.VISIBLE:View.GONE);
        // A settled header shows the received amount (money plus profit or loss) and the profit or
        // loss itself, and hides the plain money view; an unsettled header shows only the signed
        // money.
        if(item.settled){
            holder.done.setText("领款金额："+ AppUtils.formatMoneyWithSeparator(item.money+item.profitLoss));
            holder.extra.setText("报销损益："+AppUtils.formatMoneyWithSeparator(item.profitLoss));
        }else{
            holder.money.setText(AppUtils.formatMoneyWithSeparatorAndSign(item.money,true,false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        ExpenseItem item=items.get(position);
        // The instanceof order decides the row kind; anything that is not one of the four named
        // classes is treated as a charge, so bindCharge's cast requires it to be an
        // EChargeItemData.
        if(item instanceof ExpenseFlowSummary){
            return TYPE_HEAD;
        }else if(item instanceof EProjectItemData){
            return TYPE_PROJECT;
        }else if(item instanceof MoreItem){
            return TYPE_MORE;
        }else if(item instanceof DateItem){
            return TYPE_DATE;
        }else {
            return TYPE_CHARGE;
        }
    }




    static class HeadViewHolder extends RecyclerView.ViewHolder{
        /**
         * Its height and color are set per position in bindHead.
         */
        View topDivider;
        TextView name;
        TextView money;
        TextView done;
        TextView extra;
        View doneLayout;

        public HeadViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.head_name);
            money=itemView.findViewById(R.id.head_money);
            done=itemView.findViewById(R.id.tv_done);
            extra=itemView.findViewById(R.id.tv_extra);
            doneLayout=itemView.findViewById(R.id.ll_done);
            topDivider=itemView.findViewById(R.id.top_div);
        }
    }

    static class ProjectViewHolder extends RecyclerView.ViewHolder{
        TextView date;
        ImageView doneIcon;
        TextView name;
        TextView detail;
        TextView money;
        TextView extra;
        JZImageView image;


        public ProjectViewHolder(View itemView) {
            super(itemView);
            date=itemView.findViewById(R.id.tv_date);
            image=itemView.findViewById(R.id.iv_pimg);
            name=itemView.findViewById(R.id.p_name);
            detail=itemView.findViewById(R.id.p_detail);
            money=itemView.findViewById(R.id.tv_pmoney);
            extra=itemView.findViewById(R.id.tv_extra);
            doneIcon=itemView.findViewById(R.id.iv_done);
        }
    }

    /**
     * Has no cached views; the whole item view serves as the click target set in bindMore.
     */
    static class MoreViewHolder extends RecyclerView.ViewHolder{

        public MoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class DateViewHolder extends RecyclerView.ViewHolder{
        TextView date;
        TextView dayMoney;

        public DateViewHolder(View itemView) {
            super(itemView);
            date=itemView.findViewById(R.id.tv_date);
            dayMoney=itemView.findViewById(R.id.tv_dmoney);

        }
    }

    /**
     * Each field is looked up once here so that bindCharge does not search the view tree on every
     * bind.
     */
    static class ChargeViewHolder extends RecyclerView.ViewHolder{
        JZImageView icon;
        JZImageView camera;
        TextView name;
        TextView money;
        TextView memo;
        TextView extra;
        View divider;
        View memoLayout;
        View doneIcon;

        public ChargeViewHolder(View itemView) {
            super(itemView);
            icon=itemView.findViewById(R.id.iv_bt);
            camera=itemView.findViewById(R.id.iv_camera);
            name=itemView.findViewById(R.id.tv_cname);
            money=itemView.findViewById(R.id.tv_cmoney);
            memo=itemView.findViewById(R.id.tv_memo);
            extra=itemView.findViewById(R.id.tv_extra);
            divider=itemView.findViewById(R.id.div);
            memoLayout=itemView.findViewById(R.id.ll_memo);
            doneIcon=itemView.findViewById(R.id.iv_done);
        }
    }
}
