/*
 * Bottom dialog listing fund accounts to pick from, with buttons to add an account, open account
 * setup, and close. setAccounts fills the adapter and picks an initial account. That is the given
 * account, or else, when autoSelectLast is on and nothing is selected, the id last saved in
 * preferences or the first account's id. Tapping a row selects it, notifies
 * FundAccountSelectListener, saves its id as the last choice and dismisses. Selection is held as
 * an adapter position matched by fund id. selectAccount and selectPosition notify the listener,
 * while selectAccountSilently does not.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FundSetupEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fundAccount.FundAccountTypeActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class FundAccountDialog extends BottomDialog implements View.OnClickListener {

    private View dialogView;
    private FundAccountAdapter adapter;
    private RecyclerView fundList;
    private FundAccountSelectListener selectListener;
    private int maxHeight;
    /**
     * When true, setAccounts falls back to the saved or first account if no current account is
     * given.
     */
    private boolean autoSelectLast = true;
    private boolean visible = true;
    private boolean locked = false;

    public FundAccountDialog(Context context, FundAccountSelectListener selectListener) {
        super(context);
        setContentView(R.layout.view_fund_account_dialog);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        this.selectListener = selectListener;
        dialogView = findViewById(R.id.dialog_view);
        fundList = (RecyclerView) findViewById(R.id.fund_list);
        fundList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FundAccountAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection, callback and the preference write all happen before dismiss.
                onItemPicked(position);
                dismiss();
            }
        });
        fundList.setAdapter(adapter);
        fundList.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int count = parent.getChildCount();
                // The divider color is read on every draw, so it follows skin changes.
                paint.setColor(SkinManager.getInstance().getResources().getColor("skin_color_divider"));
                for (int i = 0; i < count; i++) {
                    View v = parent.getChildAt(i);
                    // Draws a line along the top edge of each visible child, inset by the list
                    // padding; nothing is drawn below the last row.
                    c.drawLine(parent.getPaddingLeft(), v.getTop(), parent.getWidth() - parent.getPaddingRight(), v.getTop(), paint);
                }
            }
        });
        findViewById(R.id.fund_close).setOnClickListener(this);
        findViewById(R.id.fund_setup_layout).setOnClickListener(this);
        findViewById(R.id.fund_add_layout).setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Looks up the title view on each call and skips it if the layout has none.
        TextView titleText = (TextView) findViewById(R.id.member_pick_title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setAutoSelectLast(boolean will) {
        this.autoSelectLast = will;
    }

    public void setAddVisible(boolean visible) {
        findViewById(R.id.fund_add_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSetupVisible(boolean visible) {
        findViewById(R.id.fund_setup_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Matches by fund id and stores that position, or -1 when account is null or not in the list.
     * The finally block notifies the listener on every path, so a miss reports null.
     */
    public boolean selectAccount(FundAccount account) {
        try {
            if (account == null) {
                adapter.setSelected(-1);
                return false;
            }
            // getItemCount equals the account count, so every index here is valid for
            // getAccounts().
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getAccounts().get(i).getFundId().equals(account.getFundId())) {
                    adapter.setSelected(i);
                    return true;
                }
            }
            adapter.setSelected(-1);
            return false;
        } finally {
            if (selectListener != null) {
                selectListener.onAccountSelected(adapter.getSelectedItem());
            }
        }
    }

    /**
     * Same matching as selectAccount but without calling the listener, so only the check mark
     * changes.
     */
    public boolean selectAccountSilently(FundAccount account) {
        if (account == null) {
            adapter.setSelected(-1);
            return false;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getAccounts().get(i).getFundId().equals(account.getFundId())) {
                adapter.setSelected(i);
                return true;
            }
        }
        adapter.setSelected(-1);
        return false;
    }

    /**
     * The position is not bounds-checked. One outside the list makes getSelectedItem return null,
     * and the listener then receives null.
     */
    public void selectPosition(int pos) {
        adapter.setSelected(pos);
        if (selectListener != null) {
            selectListener.onAccountSelected(adapter.getSelectedItem());
        }
    }

    public int getCount() {
        return adapter.getAccounts().size();
    }

    public FundAccount getSelectedAccount() {
        return adapter.getSelectedItem();
    }

    @Override
    public void show() {
        super.show();
        adjustHeight();
    }

    private void openAccountTypeList() {
        Intent intent = FundAccountTypeActivity.createIntent(getContext(), null);
        getContext().startActivity(intent);
    }

    private void postSetupEvent() {
        JZApp.getEBus().post(new FundSetupEvent(0, null));
    }

    private void onItemPicked(int pos) {
        adapter.setSelected(pos);
        FundAccount acc = adapter.getSelectedItem();
        if (selectListener != null) {
            selectListener.onAccountSelected(acc);
        }
        // Only a real account is saved. An out-of-range pick still reaches the listener as null
        // but leaves the saved id unchanged.
        if (acc != null) {
            PrefUtils.putString(getContext(), "SP_KEY_LAST_CHOOSE_FUND_ID", acc.getFundId());
        }
    }

    /**
     * Posted so the height is read after layout. It only clamps a dialog taller than maxHeight and
     * leaves a shorter one as it is.
     */
    private void adjustHeight() {
        dialogView.post(new Runnable() {
            @Override
            public void run() {
                if (dialogView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = dialogView.getLayoutParams();
                    params.height = maxHeight;
                    dialogView.setLayoutParams(params);
                }
            }
        });
    }

    public void setAccounts(List<FundAccount> newList, FundAccount currentAccount) {
        // A null or empty list swaps the list for the empty view without changing the adapter or
        // the selection.
        if (newList == null || newList.size() == 0) {
            fundList.setVisibility(View.GONE);
            findViewById(R.id.fund_empty).setVisibility(View.VISIBLE);
        } else {
            fundList.setVisibility(View.VISIBLE);
            findViewById(R.id.fund_empty).setVisibility(View.GONE);
            adapter.setAccounts(newList);
            if (currentAccount != null) {
                selectAccount(currentAccount);
            } else if (autoSelectLast && adapter.getSelected() == RecyclerView.NO_POSITION) {
                String fundId = PrefUtils.getString(getContext(), "SP_KEY_LAST_CHOOSE_FUND_ID");
                if (TextUtils.isEmpty(fundId)) {
                    fundId = newList.get(0).getFundId();
                }
                // An account carrying only the id is enough because selectAccount compares ids.
                // With a saved id no longer in newList, no row matches, the selection becomes -1
                // and the listener gets null. With no saved id, the first account is chosen.
                selectAccount(new FundAccount(fundId));
            }
            // Height is re-clamped because the row count may have changed.
            adjustHeight();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fund_close:
                dismiss();
                break;
            // Add and setup leave the dialog open. Setup is carried out by whatever receives
            // FundSetupEvent on the app event bus.
            case R.id.fund_add_layout:
                openAccountTypeList();
                EventTracker.onEvent(getContext(), "addRecord_add_fund_account", "记一笔-添加账户");
                break;
            case R.id.fund_setup_layout:
                postSetupEvent();
                EventTracker.onEvent(getContext(), "setup_fund_bill_type", "记一笔-账户设置");
                break;
        }
    }

    private static class FundAccountAdapter extends RecyclerView.Adapter<FundAccountAdapter.FundAccountViewHolder> {

        private List<FundAccount> accounts = new ArrayList<>();
        private AdapterView.OnItemClickListener itemClickListener;
        private Context context;
        /**
         * Stays NO_POSITION until something is selected; setAccounts does not reset it.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        public FundAccountAdapter(Context context, AdapterView.OnItemClickListener l) {
            this.context = context;
            this.itemClickListener = l;
        }

        public void setAccounts(List<FundAccount> list) {
            accounts.clear();
            if (list != null) {
                accounts.addAll(list);
            }
            notifyDataSetChanged();
        }

        public List<FundAccount> getAccounts() {
            return accounts;
        }

        public void setSelected(int pos) {
            selectedPos = pos;
            notifyDataSetChanged();
        }

        public int getSelected() {
            return selectedPos;
        }

        public FundAccount getSelectedItem() {
            if (selectedPos >= 0 && selectedPos < accounts.size()) {
                return accounts.get(selectedPos);
            }
            return null;
        }

        @Override
        public FundAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_fund_account_picker, parent, false);
            final FundAccountViewHolder holder = new FundAccountViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        @Override
        public void onBindViewHolder(FundAccountViewHolder holder, int position) {
            FundAccount acc = accounts.get(position);
            holder.nameText.setText(acc.getAccountName());
            String iconName = acc.getIcon();
            // With a skin applied, the icon is tinted with the theme's secondary text color;
            // otherwise it is loaded by name alone.
            if (SkinManager.getInstance().isSkinApplied()) {
                holder.logo.setImageState(new JZImageView.ImageStateBuilder()
                        .setName(iconName)
                        .setColor(AppUtils.getThemeColor(context, R.color.skin_color_text_second)));
            } else {
                holder.logo.setImageName(iconName);
            }
            holder.checkIcon.setVisibility(position == selectedPos ? View.VISIBLE : View.GONE);
        }

        static class FundAccountViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView checkIcon;
            JZImageView logo;

            public FundAccountViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.fund_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.fund_check);
                logo = (JZImageView) itemView.findViewById(R.id.fund_logo);
            }
        }
    }

    /**
     * Receives the chosen account, or null when a selection attempt matched nothing.
     */
    public interface FundAccountSelectListener {
        void onAccountSelected(FundAccount account);
    }

}
