/*
 * Supplies the cards shown by an AnalyseCardPager, one per ChargeItemData, each showing a charge's
 * type, amount, photo, memo, members, date, book and fund. The pager asks for holders through
 * onCreateCardHolder and fills them with onBindCardHolder, which delegate to createHolder and
 * bindHolder. Two more calls change a card already bound. setCardAlpha sets the card's foreground
 * to black at a given alpha, and setImportance shows a colored label with a rotated arrow, which
 * binding always hides again.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.AnalyseCardPager;
import com.lormevio.accounting.ui.AnalyseCardView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChargeCardAdapter extends AnalyseCardPager.CardAdapter {

    static class ChargeViewHolder extends AnalyseCardPager.CardHolder {

        private JZImageView typeIcon;
        private TextView typeName;
        private TextView money;
        private ImageView photo;
        private TextView realMoney;
        private TextView realMoneyDesc;
        private TextView member;
        private TextView date;
        private TextView memo;
        private TextView book;
        private TextView fund;
        private ImageView typeArrow;
        private TextView typeText;

        private ChargeViewHolder(View itemView) {
            super(itemView);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            photo = (ImageView) itemView.findViewById(R.id.image);
            realMoneyDesc = (TextView) itemView.findViewById(R.id.charge_real_money_desc);
            realMoney = (TextView) itemView.findViewById(R.id.charge_real_money);
            memo = (TextView) itemView.findViewById(R.id.memo);
            member = (TextView) itemView.findViewById(R.id.charge_member);
            date = (TextView) itemView.findViewById(R.id.charge_date);
            fund = (TextView) itemView.findViewById(R.id.charge_fund);
            book = (TextView) itemView.findViewById(R.id.charge_book);
            typeArrow = (ImageView) itemView.findViewById(R.id.charge_type_arrow);
            typeText = (TextView) itemView.findViewById(R.id.charge_type_text);
        }
    }

    /**
     * setItems copies into this list, so later changes to the caller's list do not show here.
     */
    private List<ChargeItemData> items = new ArrayList<>();
    private Context context;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    public ChargeCardAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list just clears the items. This method sends no change notice.
     */
    public void setItems(List<ChargeItemData> items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public AnalyseCardPager.CardHolder onCreateCardHolder(@NonNull ViewGroup parent) {
        return createHolder(parent);
    }

    @Override
    public void onBindCardHolder(AnalyseCardPager.CardHolder viewHolder, int listPosition) {
        bindHolder((ChargeViewHolder) viewHolder, listPosition);
    }

    @NonNull
    public ChargeViewHolder createHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_analyse_charge_item, parent, false);
        ChargeViewHolder holder = new ChargeViewHolder(view);
        // Per-holder white oval that setImportance later tints with SRC_IN, keeping the oval shape
        // while swapping its color.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(0xffffffff);
        holder.typeText.setBackgroundDrawable(drawable);
        return holder;
    }

    /**
     * Expects a position inside the items list, since getItem returns null otherwise and data is
     * used right away.
     */
    public void bindHolder(ChargeViewHolder holder, int position) {
        ChargeItemData data = getItem(position);

        // 处理照片和备注
        if (TextUtils.isEmpty(data.getImagePath()) && TextUtils.isEmpty(data.getMemo())) {
            holder.photo.setVisibility(View.GONE);
            holder.memo.setVisibility(View.GONE);
            // Cancelling the pending Picasso load keeps a reused holder from receiving an earlier
            // card's photo after it has been hidden.
            Picasso.with(context).cancelRequest(holder.photo);
        } else {
            if (!TextUtils.isEmpty(data.getImagePath())) {
                holder.photo.setVisibility(View.VISIBLE);
                // The class tag groups these loads so Picasso can pause or cancel them together.
                Picasso.with(context).load(ImageUtil.getImageUri(context, data.getImagePath()))
                        .tag(ChargeCardAdapter.class)
                        .into(holder.photo);
            } else {
                holder.photo.setVisibility(View.GONE);
                Picasso.with(context).cancelRequest(holder.photo);
            }

            if (TextUtils.isEmpty(data.getMemo())) {
                holder.memo.setVisibility(View.GONE);
            } else {
                holder.memo.setVisibility(View.VISIBLE);
                holder.memo.setText(data.getMemo());
            }
        }

        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getTypeIcon()).imageColor(data.getTypeColor()).strokeColor(data.getTypeColor()));
        holder.typeName.setText(data.getTypeName());

        double money = data.getMoney();
        double realMoney;
        // 判断收入还是支出
        if (data.getBillType() == 1) {
            // Bill type 1 is shown negated; any other type keeps its sign.
            realMoney = -money;
        } else {
            realMoney = money;
        }

        // Members are split on the full-width comma, so a half-width separator does not split
        // names. Example: money 90, bill type 1 and three names give realMoney -90, a per-member
        // -30 on the main line, and -90 on the extra total line.
        int memberCount = TextUtils.isEmpty(data.getMemberNames()) ? 1 : data.getMemberNames().split("，").length;
        money = realMoney / memberCount;
        holder.money.setText(AppUtils.formatMoneyWithSeparator(money));
        if (memberCount > 1) {
            holder.realMoney.setVisibility(View.VISIBLE);
            holder.realMoneyDesc.setVisibility(View.VISIBLE);
            holder.realMoney.setText(AppUtils.formatMoneyWithSeparator(realMoney));
        } else {
            holder.realMoney.setVisibility(View.GONE);
            holder.realMoneyDesc.setVisibility(View.GONE);
        }

        holder.member.setText(data.getMemberNames());

        holder.date.setText(dateFormat.format(data.getDate()));

        String bookName = data.getBooksName();
        if (data.isShareBooks()) { // 共享账本
            bookName += "(共享账本)";
        }
        holder.book.setText(bookName);

        holder.fund.setText(data.getFundName());

        // Binding resets the importance label to hidden, since a reused holder may still show the
        // last card's. setImportance has to be called after binding to show it.
        holder.typeText.setVisibility(View.INVISIBLE);
        holder.typeArrow.setVisibility(View.INVISIBLE);
    }

    public ChargeItemData getItem(int position) {
        if (position >= 0 && position < items.size())
            return items.get(position);
        return null;
    }

    /**
     * alpha is shifted into the top byte of a black ARGB color: 128 gives 0x80000000. Only 0 to
     * 255 maps one-to-one onto the alpha byte.
     */
    public void setCardAlpha(AnalyseCardPager.CardHolder holder, int alpha) {
        AnalyseCardView cardView = (AnalyseCardView) ((ChargeViewHolder) holder).itemView;
        cardView.setForegroundColor(alpha << 24);
    }

    /**
     * Ignores null holders and holders of other types. Level 0 hides the label and arrow. Levels
     * 3, 2 and 1 each set a label text, one tint shared by label and arrow, and an arrow angle of
     * 135, 225 or 0 degrees. Any other value shows both views but leaves text, tint and angle as
     * they were.
     */
    public void setImportance(final AnalyseCardPager.CardHolder holder, final @UserCharge.ORGANIZE_TYPE int importance) {
        if (holder == null || !(holder instanceof ChargeViewHolder))
            return;

        final ChargeViewHolder viewHolder = (ChargeViewHolder) holder;

        // wait for layout before positioning the arrow
        if (viewHolder.typeText.getWidth() == 0) {
            // Re-posts itself with the same holder and level until the label has been measured,
            // since the pivot below needs real sizes.
            viewHolder.typeText.post(new Runnable() {
                @Override
                public void run() {
                    setImportance(holder, importance);
                }
            });
            return;
        }

        if (importance == 0) {
            // Stops any running arrow animation before hiding, so it does not keep moving the
            // hidden view.
            viewHolder.typeArrow.animate().cancel();
            viewHolder.typeText.setVisibility(View.INVISIBLE);
            viewHolder.typeArrow.setVisibility(View.INVISIBLE);
            return;
        }

        viewHolder.typeText.setVisibility(View.VISIBLE);
        viewHolder.typeArrow.setVisibility(View.VISIBLE);
        // Pivot is measured from the arrow's own top: its height, plus the gap from its bottom to
        // the label's top, plus half the label height. When both views share a parent, this lands
        // on the label's vertical center. Example: an arrow 20 tall, a gap of 4 and a label 30
        // tall give 20 + 4 + 15 = 39.
        viewHolder.typeArrow.setPivotY(viewHolder.typeText.getHeight() / 2 + (viewHolder.typeText.getTop() - viewHolder.typeArrow.getBottom()) + viewHolder.typeArrow.getHeight());

        Drawable textBackground = viewHolder.typeText.getBackground();
        Drawable arrowDrawable = viewHolder.typeArrow.getDrawable();

        switch (importance) {
            case 3:
                viewHolder.typeText.setText("必要");
                // SRC_IN keeps each drawable's shape and replaces its color.
                textBackground.setColorFilter(0xff47d9d2, PorterDuff.Mode.SRC_IN);
                arrowDrawable.setColorFilter(0xff47d9d2, PorterDuff.Mode.SRC_IN);
                viewHolder.typeArrow.setRotation(135);
                break;
            case 2:
                viewHolder.typeText.setText("可有可无");
                textBackground.setColorFilter(0xffffac19, PorterDuff.Mode.SRC_IN);
                arrowDrawable.setColorFilter(0xffffac19, PorterDuff.Mode.SRC_IN);
                viewHolder.typeArrow.setRotation(225);
                break;
            case 1:
                viewHolder.typeText.setText("心动");
                textBackground.setColorFilter(0xffff4c5e, PorterDuff.Mode.SRC_IN);
                arrowDrawable.setColorFilter(0xffff4c5e, PorterDuff.Mode.SRC_IN);
                viewHolder.typeArrow.setRotation(0);
                break;
        }
    }
}
