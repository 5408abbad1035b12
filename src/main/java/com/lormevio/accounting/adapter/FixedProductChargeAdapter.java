/*
 * Lists the charges of one fixed-term finance product, with a formatted date label placed above
 * each day's charges. appendItems turns each batch of UserCharge objects into a flat list of date
 * strings and charges before passing it to the inherited item list, and a row's type then depends
 * only on whether the entry is a UserCharge. A charge's bill id string selects its sign, its label
 * and icon, and the detail screen that a tap opens; for bill id "20" it also matters whether the
 * charge's fund is the product's own.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductRedeemActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FixedProductChargeAdapter extends HeaderFooterListAdapter {
    private Context context;
    public static final int TYPE_DATE=1;
    public static final int TYPE_CHARGE=2;
    /**
     * Supplies the interest type for labels, the fund id for isSameFund and the product passed to
     * each detail screen.
     */
    private FixedFinanceProduct fixedProduct;


    public FixedProductChargeAdapter(Context context,FixedFinanceProduct fixedFinanceProduct){
        this.context=context;
        this.fixedProduct = fixedFinanceProduct;
    }

    @Override
    public void appendItems(List items) {
        if(items==null){
            return;
        }
        List rows=new ArrayList();
        if(items.size()>0){
            for(Object o:items){
                UserCharge charge= (UserCharge) o;
                String date=formatDate(charge.getDate());
                // The contains check sees only the rows of this batch, so a day whose charges span
                // two appended batches gets a second date label.
                if(!rows.contains(date)){
                    rows.add(date);
                }
                rows.add(charge);
            }
        }
        super.appendItems(rows);
    }

    /**
     * Empties the inherited loaded-item list directly.
     */
    public void clearItems(){
        getLoadedItems().clear();
    }


    private String formatDate(Date date){
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        String dayWeek="";
        // Calendar numbers days 1 for Sunday through 7 for Saturday, so each case maps to that
        // weekday's label; the result is the month and day, a space, then the weekday.
        switch (calendar.get(Calendar.DAY_OF_WEEK)){
            case 1: dayWeek="周日"; break;
            case 2: dayWeek="周一"; break;
            case 3: dayWeek="周二"; break;
            case 4: dayWeek="周三"; break;
            case 5: dayWeek="周四"; break;
            case 6: dayWeek="周五"; break;
            case 7: dayWeek="周六"; break;
        }

        return DateUtils.formatDateWithPattern(date,"MM月dd日")+" "+dayWeek;
    }

    private String formatAmount(UserCharge userCharge){
        String billId=userCharge.getBillId() ;
        StringBuilder money=new StringBuilder();
        // Bill ids 3, 15, 19 and 21 get a leading "+", and 4, 16, 18, 20 and 22 get "-"; any other
        // id gets no sign. A switch on a String throws NullPointerException if the bill id is
        // null.
        switch (billId){
            case "3":
            case "15":
            case "19":
            case "21":
            {
                money.append("+");
            }
                break;
            case "4":
            case "16":
            case "18":
            case "20":
            case "22":
            {
                money.append("-");
            }
                break;
        }
        // For example bill id "16" with money 500 yields "-" followed by AppUtils'
        // separator-formatted 500.
        money.append(AppUtils.formatMoneyWithSeparator(userCharge.getMoney()));
        return money.toString();
    }

    @Override
    public RecyclerView.ViewHolder createRealViewHolder(ViewGroup parent, int viewType) {
        // Anything other than TYPE_DATE gets the charge layout.
        if(viewType==TYPE_DATE){
            View view= LayoutInflater.from(context).inflate(R.layout.view_ffp_charge_list_date,parent,false);
            return new DateViewHolder(view);
        }else{
            View view=LayoutInflater.from(context).inflate(R.layout.view_ffp_charge_list_item,parent,false);
            return new ChargeViewHolder(view);
        }
    }

    @Override
    public int getRealItemCount() {
        return getLoadedItems().size();
    }

    @Override
    public int getRealItemViewType(int position) {
        // Date labels are stored as Strings, so every entry that is not a UserCharge is typed as a
        // date row.
        return getLoadedItems().get(position) instanceof UserCharge? TYPE_CHARGE:TYPE_DATE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position)==TYPE_DATE){
            DateViewHolder dateViewHolder= (DateViewHolder) holder;
            String date= (String) getLoadedItems().get(position);
            dateViewHolder.date.setText(date);
        }else if(getItemViewType(position)==TYPE_CHARGE){
            ChargeViewHolder chargeHolder= (ChargeViewHolder) holder;
            final UserCharge charge= (UserCharge) getLoadedItems().get(position);
            bindChargeLabel(chargeHolder.name,chargeHolder.icon,charge);
            chargeHolder.money.setText(formatAmount(charge));
            chargeHolder.memo.setText(charge.getMemo());
            boolean nullMemo= TextUtils.isEmpty(charge.getMemo());
            chargeHolder.memo.setVisibility(nullMemo?View.GONE:View.VISIBLE);
            chargeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=null;
                    String billId=charge.getBillId();
                    // Bill ids 3, 19, 21 and 22 open the charge detail screen, and 15 opens the
                    // addition screen.
                    if(billId.equals("3")||billId.equals("19")||billId.equals("21")||billId.equals("22")){
                        intent=FixedFINProductChargeDetailActivity.createIntent(context,fixedProduct,charge);
                    }else if(billId.equals("15")){
                        intent=FixedFINProductAdditionActivity.createIntent(context,fixedProduct,charge);
                    }else if(billId.equals("16")||(billId.equals("20")&&isSameFund(charge))){
                        intent=FixedFINProductRedeemActivity.newIntent(context,fixedProduct,charge);
                    }else if(billId.equals("4")||billId.equals("18")||(billId.equals("20")&&!isSameFund(charge))){
                        intent=FixedFINProductEndActivity.newIntent(context,fixedProduct,charge);
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    private boolean isSameFund(UserCharge charge){
        // Compares the fund id of the charge's fund account with the id of the product's own fund.
        return charge.getFundAccount().getFundId().equals(fixedProduct.getThisFund().getFundId());
    }

    private void bindChargeLabel(TextView textView, JZImageView icon,UserCharge charge){
        String iconId="";
        String chargeLabel="";
        // Each known bill id sets a label and an icon name; any other id leaves both as empty
        // strings.
        switch (charge.getBillId()){
            case "3":
                iconId="ic_ffp_benjin";
                chargeLabel="投资本金";
                break;
            case "4":
                iconId="ic_ffp_benjin";
                chargeLabel="结算本金";
                break;
            case "15":
                iconId="ic_ffp_zhuijia";
                chargeLabel="追加投资";
                break;
            case "16":
                iconId="ic_ffp_shuhui";
                chargeLabel="部分赎回";
                break;
            case "18":
                iconId="ic_ffp_jiesuan";
                chargeLabel="结算利息";
                break;
            case "19":
                // Interest type 1 labels the charge as daily interest; any other type labels it as
                // interest paid at maturity.
                chargeLabel=fixedProduct.getInterestType()==1?"每日利息":"到期利息";
                iconId="ic_lilv";
                break;
            case "20":
                iconId="ic_ffp_shouxufei";
                chargeLabel="赎回手续费";
                break;
            case "21":
                iconId="ic_ffp_pingzhang_in";
                chargeLabel="利息平账收入";
                break;
            case "22":
                iconId="ic_ffp_pingzhang_out";
                chargeLabel="利息平账支出";
                break;
        }

        textView.setText(chargeLabel);
        // Every icon is tinted with the theme's secondary text color rather than a color specific
        // to the charge.
        int color= AppUtils.getThemeColor(context,R.color.skin_color_text_second);
        icon.setImageState(new JZImageView.ImageStateBuilder().imageName(iconId).tintColor(color));
    }

    static class DateViewHolder extends RecyclerView.ViewHolder{
        TextView date;


        public DateViewHolder(View itemView) {
            super(itemView);
            date=itemView.findViewById(R.id.date);
        }
    }

    /**
     * Caches the four views that onBindViewHolder fills for each charge row.
     */
    static class ChargeViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextView memo;
        TextView money;
        JZImageView icon;

        public ChargeViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.name);
            memo=itemView.findViewById(R.id.memo);
            money=itemView.findViewById(R.id.money);
            icon=itemView.findViewById(R.id.icon);
        }
    }
}
