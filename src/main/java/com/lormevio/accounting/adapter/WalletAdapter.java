/*
 * Binds wallet account summaries into the item_wallet layout, which is used for every row. Each
 * row shows the name, the earning label and views chosen by the item's code.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountSummary;

public class WalletAdapter extends BaseRecyclerAdapter<AccountSummary.AccountItem> {

    public WalletAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindItemData(CommonViewHolder holder, AccountSummary.AccountItem data, int position) {
        holder.setText(R.id.tv_name, data.getName());
        holder.setText(R.id.tv_earningName, data.getEarningName());
        // Code 1 shows the two amounts with two decimals, so 12.5 shows as 12.50. Code -4002 shows
        // only the identity view. Any other code hides all three views, leaving just the name and
        // the earning label.
        if (data.getCode() == 1) {
            holder.findView(R.id.et_money).setVisibility(View.VISIBLE);
            holder.findView(R.id.tv_earningMoney).setVisibility(View.VISIBLE);
            holder.findView(R.id.tv_identity).setVisibility(View.GONE);

            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            holder.setText(R.id.et_money, String.format("%.2f", data.getMoney()));
            holder.setText(R.id.tv_earningMoney, String.format("%.2f", data.getEarningMoney()));
        } else if (data.getCode() == -4002) {
            holder.findView(R.id.et_money).setVisibility(View.GONE);
            holder.findView(R.id.tv_earningMoney).setVisibility(View.GONE);
            holder.findView(R.id.tv_identity).setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.et_money).setVisibility(View.GONE);
            holder.findView(R.id.tv_earningMoney).setVisibility(View.GONE);
            holder.findView(R.id.tv_identity).setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemLayout(int viewType) {
        return R.layout.item_wallet;
    }
}
