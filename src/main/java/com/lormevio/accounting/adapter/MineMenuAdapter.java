/*
 * Builds the entries of a menu list and renders each one as a row with icon, title, optional
 * subtitle, amount text and a dot. The constructor fills a fixed set of entries whose click
 * handlers open activities, show toasts or write preferences. Later calls rework that same list in
 * place: replaceHeaderItems swaps the items without a local icon, updateWalletItem rebuilds the
 * wallet entry from a server response, and updateActivityAndTopicItems inserts the activity and
 * topic entries after those. Entries are recognised by their resource id, so each update first
 * removes its own entries by id, then adds new ones, and ends with notifyDataSetChanged.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountSummary;
import com.lormevio.accounting.data.MenuItem2;
import com.lormevio.accounting.jz.ActivityListActivity;
import com.lormevio.accounting.jz.FocusTopicActivity;
import com.lormevio.accounting.jz.HelpAndFeedbackActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.LovePraiseActivity;
import com.lormevio.accounting.jz.WalletActivity;
import com.lormevio.accounting.jz.autoAccount.AutoAccountConfigActivity;
import com.lormevio.accounting.jz.remind.RemindListActivity;
import com.lormevio.accounting.jz.setup.CheckBphoneActivity;
import com.lormevio.accounting.jz.skin.SkinListActivity;
import com.lormevio.accounting.jz.wish.WishRecordActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.StringUtil;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MineMenuAdapter extends SimpleListAdapter<MenuItem2> {
    public static final String TAG = "MineMenuAdapter";
    public static final String TITLE_WALLET = "我的钱包";
    public static final String TITLE_FOCUS_TOPIC = "关注的话题";
    public static final String TITLE_ACTIVITY = "参与的活动";
    public static final String TITLE_WISH = "心愿存钱";
    public static final String TITLE_REMIND = "记账提醒";
    public static final String TITLE_PERIODIC_ACCOUNT = "周期记账";
    public static final String TITLE_SKIN = "主题皮肤";
    public static final String TITLE_HELP_FEEDBACK = "帮助与反馈";
    public static final String TITLE_LOVE_PRAISE = "爱的鼓励";
    /**
     * Read by getView on every bind; setUseSkinColor changes it and refreshes.
     */
    private boolean useSkinColor;
    /**
     * Stays 0 until setSkinVersion is called; the skin entry stores it only when it is positive.
     */
    private int skinVersion;

    public MineMenuAdapter(Context context, boolean useSkinColor) {
        super(context);
        this.useSkinColor = useSkinColor;
        // Fills the fixed entries once; the update methods below later edit this same list in
        // place.
        addItems(buildMenuItems(context), false);
    }
    private List<MenuItem2> buildMenuItems(final Context context) {
        List<MenuItem2> items = new LinkedList<>();

        // The wallet entry starts with a handler that only shows the not-connected toast;
        // updateWalletItem later finds it by ic_wallet and replaces it.
        items.add(0,new MenuItem2(R.drawable.ic_wallet, R.drawable.ic_wallet, false, getIconUri(R.drawable.ic_wallet), null, false, TITLE_WALLET, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_LONG).show();
            }
        }));

        items.add(new MenuItem2(R.drawable.ic_wish_def, R.drawable.ic_wish, false, getIconUri(R.drawable.ic_wish_def), null, false, TITLE_WISH, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), WishRecordActivity.class));
                EventTracker.onEvent(JZApp.getAppContext(), "mine_wish", "心愿");
            }
        }));

        items.add(new MenuItem2(R.drawable.ic_tixing_mine_def, R.drawable.ic_tixing, true, getIconUri(R.drawable.ic_tixing_mine_def), null, false, TITLE_REMIND, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), RemindListActivity.class));
                EventTracker.onEvent(JZApp.getAppContext(), "mine_remind", "提醒");
            }
        }));
        items.add(new MenuItem2(R.drawable.ic_zhouqi_mine, R.drawable.ic_zhouqi_mine, true, getIconUri(R.drawable.ic_zhouqi_mine), null, false, TITLE_PERIODIC_ACCOUNT, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Periodic entries cannot be configured for a shared book, so the click stops with
                // a short toast instead of opening the config screen.
                if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                    ToastCompat.makeText(getContext().getApplicationContext(), "共享账本暂无法设置周期记账", Toast.LENGTH_SHORT).show();
                    return;
                }
                startIntent(new Intent(getContext(), AutoAccountConfigActivity.class));
            }
        }));

        items.add(new MenuItem2(R.drawable.ic_pifu_def, R.drawable.ic_pifu, true, getIconUri(R.drawable.ic_pifu_def), null, true,
                TITLE_SKIN, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the latest known skin version as a string under SP_SKIN_VERSION before
                // opening the skin list, e.g. version 7 is written as "7"; with the default 0,
                // nothing is written.
                if (skinVersion > 0) {
                    PrefUtils.putString(getContext(), "SP_SKIN_VERSION", skinVersion + "");
                }
                startIntent(new Intent(getContext(), SkinListActivity.class));
            }
        }));
        items.add(new MenuItem2(R.drawable.ic_fankui_def, R.drawable.ic_fankui, false, getIconUri(R.drawable.ic_fankui_def), null, false,
                TITLE_HELP_FEEDBACK, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), HelpAndFeedbackActivity.class));
            }
        }));

        // Declared final, and given its listener after construction, because the listener must
        // refer to the item itself; the SP_LOVE_PRISE_DOT preference, read as true when absent, is
        // passed into the constructor.
        final MenuItem2 loveItem = new MenuItem2(R.drawable.ic_haoping_def, R.drawable.ic_haoping, true, getIconUri(R.drawable.ic_haoping_def), null,
                PrefUtils.getBoolean(getContext(), "SP_LOVE_PRISE_DOT", true), TITLE_LOVE_PRAISE, null, null);
        loveItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(getContext(), "love_praise_click", TITLE_LOVE_PRAISE);
                startIntent(new Intent(getContext(), LovePraiseActivity.class));
                // Persists false and clears the item's selected flag, which getView maps to the
                // dot, then refreshes so the dot disappears at once.
                PrefUtils.put(getContext(), "SP_LOVE_PRISE_DOT", false);
                loveItem.setSelected(false);
                notifyDataSetChanged();
            }
        });
        items.add(loveItem);

        return items;
    }

    private Uri getIconUri(@DrawableRes int resId) {
        return Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/" + getContext().getResources().getResourceEntryName(resId));
    }

    private void startIntent(Intent intent) {
        getContext().startActivity(intent);
    }

    /**
     * Finds the skin entry by ic_pifu_def and sets its dot flag; it refreshes only when the flag
     * actually changes, and it stops after the first match.
     */
    public void setSkinDotVisible(boolean visible) {
        for (int i = 0, size = getItems().size(); i < size; i++) {
            MenuItem2 menuItem2 = getItems().get(i);
            if (menuItem2.getResId() == R.drawable.ic_pifu_def) {
                if (menuItem2.isSelected() != visible) {
                    menuItem2.setSelected(visible);
                    notifyDataSetChanged();
                }
                return;
            }
        }
    }
    public void setSkinVersion(int version){
        this.skinVersion = version;
    }

    // Replaces the items without a local icon (resId 0) at the top of the list
    public void replaceHeaderItems(List<MenuItem2> items){
        // Removes every item with resId 0 wherever it sits, then prepends the new items in their
        // given order; a null or empty list just removes the old ones.
        Iterator<MenuItem2> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            MenuItem2 menuItem = iterator.next();
            if(menuItem.getResId() == 0) {
                iterator.remove();
            }
        }
        if(items != null && items.size() > 0) {
            getItems().addAll(0, items);
        }
        notifyDataSetChanged();
    }
    /**
     * Removes every ic_wallet entry first, so repeated calls leave a single wallet row, then
     * inserts a fresh one at index 0 built from the response.
     */
    public void updateWalletItem(final ApiResponse<AccountSummary> response) {
        Iterator<MenuItem2> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            MenuItem2 menuItem = iterator.next();
            if(menuItem.getResId() == R.drawable.ic_wallet) {
                iterator.remove();
            }
        }
        if (response.isSuccess()) {
            AccountSummary accountSummary = response.getResult();
            // Formats the total with two decimals, e.g. 1234.5 becomes "1234.50", and passes it to
            // the entry built with the shorter constructor below.
            String balance = String.format("%.2f", accountSummary.getTotalMoney());
            getItems().add(0, new MenuItem2(R.drawable.ic_wallet, R.drawable.ic_wallet, false, TITLE_WALLET, balance, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network is checked when the entry is clicked, not when the response
                    // arrives.
                    if (!AppUtils.isNetworkAvailable(getContext())) {
                        Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_LONG).show();
                        return;
                    }
                    startIntent(WalletActivity.newIntent(getContext()));
                    EventTracker.onEvent(JZApp.getAppContext(), "mine_wallet", "点“我的钱包”");
                }
            }));
            notifyDataSetChanged();
        } else {
            // On failure, the click handler keeps the response so it can react to the response's
            // code and message later.
            getItems().add(0, new MenuItem2(R.drawable.ic_wallet, R.drawable.ic_wallet, false, getIconUri(R.drawable.ic_wallet), null, false, TITLE_WALLET, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unregistered users get a toast for 1000 ms, and the login screen opens after
                    // the same delay through a Handler on the clicking thread.
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        ToastCompat.showForDuration(Toast.makeText(getContext(), "请先登录", Toast.LENGTH_LONG), 1000);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getContext().startActivity(LoginsActivity.createTypeIntent(getContext(), 0, false));
                            }
                        }, 1000);
                        return;
                    }
                    // For the codes -4001 and -4014, the user is sent to phone binding, with 4
                    // stored under SP_BIND_JUMP1 first; any other code just shows the server's
                    // message.
                    if (response.getCode() == -4001 || response.getCode() == -4014) {
                        Toast.makeText(getContext(), "请绑定手机后查看", Toast.LENGTH_LONG).show();
                        PrefUtils.putInt(getContext(), "SP_BIND_JUMP1", 4);
                        Intent intent = new Intent(getContext(), CheckBphoneActivity.class);
                        getContext().startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }));
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the activity and topic entries in one pass: both are removed, and the insert point
     * is the number of header (resId 0) and wallet entries.
     */
    public void updateActivityAndTopicItems(int activityCount, int topicCount) {
        Iterator<MenuItem2> iterator = getItems().iterator();
        int insertIndex = 0;
        while (iterator.hasNext()) {
            MenuItem2 menuItem = iterator.next();
            // New items go below the header items and the wallet item
            if(menuItem.getResId() == 0 || menuItem.getResId() == R.drawable.ic_wallet){
                // Matches are counted anywhere in the list, so this index equals their position
                // only while those entries sit at the top, where the other update methods put
                // them.
                insertIndex ++;
            }
            if(menuItem.getResId() == R.drawable.ic_activity || menuItem.getResId() == R.drawable.ic_topic) {
                iterator.remove();
            }
        }

        // Example: two header entries and the wallet give insertIndex 3; with both counts
        // positive, activity goes to 3 and topic to 4, and with only topicCount positive, topic
        // goes to 3.
        if(activityCount > 0) {
            getItems().add(insertIndex, new MenuItem2(R.drawable.ic_activity, R.drawable.ic_activity, false, getIconUri(R.drawable.ic_activity), null, false, TITLE_ACTIVITY, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startIntent(ActivityListActivity.createIntent(getContext(), 1));
                    EventTracker.onEvent(JZApp.getAppContext(), "mine_activity", "参与的活动");
                }
            }));
        }

        if(topicCount > 0) {
            getItems().add(activityCount > 0 ? insertIndex + 1 : insertIndex, new MenuItem2(R.drawable.ic_topic, R.drawable.ic_topic, true, getIconUri(R.drawable.ic_topic), null, false, TITLE_FOCUS_TOPIC,
                    null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startIntent(new Intent(getContext(), FocusTopicActivity.class));
                    EventTracker.onEvent(JZApp.getAppContext(), "mine_topic", "关注的话题");
                }
            }));
        }
        notifyDataSetChanged();
    }



    /**
     * Refreshes so visible rows repaint with or without the tint.
     */
    public void setUseSkinColor(boolean useSkinColor) {
        this.useSkinColor = useSkinColor;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_mine_item, parent, false);
        }
        TextView titleTv = ViewCache.findCachedView(convertView, R.id.mine_menu_name);
        TextView subTitleTv = ViewCache.findCachedView(convertView, R.id.mine_menu_sub_title);
        JZImageView iconIv = ViewCache.findCachedView(convertView, R.id.mine_menu_icon);
        View dotView = ViewCache.findCachedView(convertView, R.id.new_message_dot);
        TextView totalMoney = ViewCache.findCachedView(convertView, R.id.tv_totalMoney);
        View itemDiv = ViewCache.findCachedView(convertView, R.id.item_div);
        View itemGap = ViewCache.findCachedView(convertView, R.id.item_gap);
        View topDiv = ViewCache.findCachedView(convertView, R.id.div_top);
        View divBottom = ViewCache.findCachedView(convertView, R.id.div_bottom);

        dotView.setVisibility(View.GONE);

        MenuItem2 item = getItems().get(position);

        // Each field is set on every bind, for both the visible and the gone case, because a
        // recycled row keeps whatever the previous item left in it.
        subTitleTv.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
        subTitleTv.setText(item.getSubtitle());
        dotView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        titleTv.setText(item.getTitle());
        totalMoney.setVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE : View.VISIBLE);
        if (StringUtil.isNotEmpty(item.getLabel())) {
            // The label is shown with the 元 suffix, e.g. "12.00" shows as "12.00元".
            totalMoney.setText(String.format("%s元", item.getLabel()));
        }

        if (item.getResId() > 0) {
            // Cancels any Picasso load still pending on a recycled view so that it cannot
            // overwrite the local icon later.
            Picasso.with(getContext()).cancelRequest(iconIv);
            iconIv.setImageResource(item.getResId());
        } else {
            // Items without a positive resId load their icon from their URI, tagged with TAG.
            Picasso.with(getContext()).load(item.getIconUri()).tag(TAG).into(iconIv);
        }
        if (useSkinColor) {
            int textColor = SkinManager.getInstance().getResources().getColor("skin_color_text_second");
            // A colour of -1 is treated as no skin colour, so the tint is dropped instead of
            // applied.
            if (textColor != -1) {
                iconIv.setImageState(new JZImageView.ImageStateBuilder().tintColor(textColor));
            } else {
                iconIv.resetImageState();
            }
        } else {
            iconIv.resetImageState();
        }
        // Reassigned on every bind so that a recycled row does not keep the previous item's
        // handler.
        convertView.setOnClickListener(item.getClickListener());


        // Items after the first one show either a thin divider or a gap above them
        if (item.isVisible() && position > 0){
            itemGap.setVisibility(View.GONE);
            itemDiv.setVisibility(View.VISIBLE);
            topDiv.setVisibility(View.GONE);
            divBottom.setVisibility(View.GONE);
        }else if (position == 0){
            itemGap.setVisibility(View.GONE);
            itemDiv.setVisibility(View.GONE);
            topDiv.setVisibility(View.VISIBLE);
            divBottom.setVisibility(View.VISIBLE);
        }
        else{
            itemGap.setVisibility(View.VISIBLE);
            itemDiv.setVisibility(View.GONE);
            topDiv.setVisibility(View.VISIBLE);
            divBottom.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
