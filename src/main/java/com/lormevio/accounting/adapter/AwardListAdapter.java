/*
 * Binds a supporter ranking to RecyclerView rows, one row per RankingItem. When setRanking is
 * called with selfIncluded, item 0 is the current user's own entry. That entry is drawn without a
 * rank number and with its own divider, and the remaining positions shift down by one so the
 * top-three medals go to the next three rows. Avatars load through Picasso as circles, and their
 * requests are cancelled when a row is recycled.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.net.data.PayRecordData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PicassoTransforms;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AwardListAdapter extends ContextListAdapter<PayRecordData.RankingItem, AwardListAdapter.AwardViewHolder> {

    /**
     * True when item 0 is the user's own entry rather than a ranked one.
     */
    private boolean selfIncluded;

    public AwardListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Replaces the list: clears the items first, then passes the new ranking to appendItems.
     */
    public void setRanking(List ranking, boolean selfIncluded) {
        items.clear();
        this.selfIncluded = selfIncluded;
        appendItems(ranking);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_award_list, parent, false);
        return new AwardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AwardViewHolder viewHolder = (AwardViewHolder) holder;
        PayRecordData.RankingItem item = items.get(position);

        if (position == 0 && selfIncluded) {
            viewHolder.rankView.setVisibility(View.GONE);
            viewHolder.commonDivider.setVisibility(View.GONE);
            viewHolder.selfDivider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rankView.setVisibility(View.VISIBLE);
            viewHolder.commonDivider.setVisibility(View.VISIBLE);
            viewHolder.selfDivider.setVisibility(View.GONE);
        }
        if (selfIncluded) {
            // Turns the adapter position into a rank index. With the user's entry first, position
            // 1 becomes 0 and gets the first medal, while the entry itself becomes -1 and gets
            // none.
            position--;
        }
        if (position == 0) {
            viewHolder.topThreeView.setVisibility(View.VISIBLE);
            viewHolder.topThreeView.setImageResource(R.drawable.ic_rank_no1);
        } else if (position == 1) {
            viewHolder.topThreeView.setVisibility(View.VISIBLE);
            viewHolder.topThreeView.setImageResource(R.drawable.ic_rank_no2);
        } else if (position == 2) {
            viewHolder.topThreeView.setVisibility(View.VISIBLE);
            viewHolder.topThreeView.setImageResource(R.drawable.ic_rank_no3);
        } else {
            viewHolder.topThreeView.setVisibility(View.GONE);
        }
        String name = item.getName();
        // Names that look like phone numbers are shown masked, and an empty name falls back to a
        // fixed placeholder.
        if (AppUtils.isPhoneNumber(name)) {
            name = AppUtils.maskPhone(name);
        }
        viewHolder.nameView.setText(TextUtils.isEmpty(name) ? "神秘用户" : name);
        String motto = item.getMotto();
        if (!TextUtils.isEmpty(motto)) {
            viewHolder.mottoView.setVisibility(View.VISIBLE);
            viewHolder.mottoView.setText(motto);
        } else {
            viewHolder.mottoView.setVisibility(View.GONE);
        }
        viewHolder.rankView.setText(item.getRank());
        viewHolder.scoreView.setText(formatScore(item.getScore()));
        try {
            // Tagging the request with the SupportUsActivity class lets Picasso pause or cancel it
            // together with others under that tag.
            Picasso
                    .with(context)
                    .load(Uri.parse(AppUtils.toHttpUrl(item.getHeadUrl())))
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new PicassoTransforms.CircleTransformation())
                    .tag(SupportUsActivity.class) .into(viewHolder.headView);
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels any pending avatar load so it cannot land in this view after the view is reused
        // for another row.
        Picasso
                .with(context).cancelRequest(((AwardViewHolder) holder).headView);
        super.onViewRecycled((AwardViewHolder) holder);
    }

    /**
     * The score arrives as an integer string in hundredths: "12345" gives "123.45", and "500"
     * gives "5.0". Text that is not an integer throws NumberFormatException.
     */
    private String formatScore(String origin) {
        return String.valueOf((Integer.valueOf(origin) / 100f));
    }

    static class AwardViewHolder extends RecyclerView.ViewHolder {

        TextView rankView;
        TextView nameView;
        TextView mottoView;
        TextView scoreView;
        ImageView headView;
        ImageView topThreeView;
        View selfDivider;
        View commonDivider;

        public AwardViewHolder(View itemView) {
            super(itemView);
            rankView = (TextView) itemView.findViewById(R.id.ranking);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            mottoView = (TextView) itemView.findViewById(R.id.tv_motto);
            scoreView = (TextView) itemView.findViewById(R.id.et_money);
            headView = (ImageView) itemView.findViewById(R.id.iv_head);
            topThreeView = (ImageView) itemView.findViewById(R.id.iv_topthree);
            selfDivider = itemView.findViewById(R.id.sel_div);
            commonDivider = itemView.findViewById(R.id.common_div);
        }
    }
}
