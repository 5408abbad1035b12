/*
 * Lists announcements with title, content, date, read count and a rounded image, and opens the
 * linked page in `WebActivity` when one is tapped. A set of read announcement ids, filled by
 * `setReadIds` and by clicks, decides whether a title is drawn in the primary or secondary skin
 * color. Clicking an unread item records it through `MessageManager`, adds its id to the set and
 * rebinds that row so the title turns to the read color at once. `setMessages` replaces the list
 * and `appendMessages` adds a page to its end.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.net.data.MessageListData;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.MessageManager;
import com.lormevio.accounting.util.PicassoTransforms;
import com.g.a.SkinResources;
import com.g.a.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    public static final String TAG = "MessageListAdapter";

    private Context context;
    /**
     * The adapter keeps its own copies, so later changes to the caller's lists do not affect it.
     */
    private List<MessageListData.Announcement> messages = new ArrayList<>(0);
    /**
     * Holds ids as strings of each announcement's `aid`, matching the key used when binding and
     * clicking.
     */
    private Set<String> readIds = new HashSet<>();
    private SkinResources skin = SkinManager.getInstance().getResources();

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    public void setMessages(List<MessageListData.Announcement> messages) {
        // A null list is ignored, leaving the current items shown.
        if (messages == null)
            return;
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public void appendMessages(List<MessageListData.Announcement> messages) {
        if (messages != null) {
            this.messages.addAll(messages);
            // The inserted range starts at the old size; e.g. 10 items plus 5 new give size 15 and
            // an insert at 10 of 5 rows.
            notifyItemRangeInserted(this.messages.size() - messages.size(), messages.size());
        }
    }

    public void setReadIds(Set<String> readIds) {
        // A null or empty set is ignored, so this cannot clear ids already marked read.
        if (readIds == null || readIds.size() == 0) {
            return;
        }
        this.readIds.clear();
        this.readIds.addAll(readIds);
        notifyDataSetChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_message_list_item, parent, false);
        return new MessageViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final MessageListData.Announcement announcement = messages.get(position);
        holder.titleView.setText(announcement.getAnnouncementTitle());
        holder.contentView.setText(announcement.getAnnouncementContent());
        holder.dateView.setText(announcement.getAnnouncementDate());
        holder.readNumView.setText(String.valueOf(announcement.getAnnouncementNumber()));
        Picasso.with(context).load(announcement.getAnnouncementImg())
                .fit()
                .transform(new PicassoTransforms.RoundCornerTransformation(10))
                .tag(TAG)
                .placeholder(R.drawable.ic_image_holder)
                .into(holder.imageView);

        if (!readIds.contains(String.valueOf(announcement.getAid()))) {
            int normalColor = skin.getColor("skin_color_text_primary");
            // A skin lookup returning -1 falls back to the app's own color resource of the same
            // name.
            if (normalColor == -1) {
                normalColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
            }
            holder.titleView.setTextColor(normalColor);
        } else {
            int color = skin.getColor("skin_color_text_second");
            if (color == -1) {
                color = ContextCompat.getColor(context, R.color.skin_color_text_second);
            }
            holder.titleView.setTextColor(color);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // The listener captures the announcement bound here, but uses the holder's current
            // position to refresh its row.
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("WEBPAGE_URL", announcement.getAnnouncementUrl());
                intent.putExtra("WEBPAGE_TITLE", announcement.getAnnouncementTitle());
                intent.putExtra("WEBPAGE_CONTENT", announcement.getAnnouncementContent());
                intent.putExtra("WEBPAGE_SHARE", true);
                context.startActivity(intent);
                String id = String.valueOf(announcement.getAid());
                // Only the first click on an item records it, so repeated clicks do not mark it
                // again or rebind the row.
                if (!readIds.contains(id)) {
                    MessageManager.getInstance().markClicked(context, id);
                    readIds.add(id);
                    notifyItemChanged(holder.getAdapterPosition());
                }
                EventTracker.track(context, "message_click", "\u70b9\u51fb\u516c\u544a");
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView contentView;
        TextView dateView;
        ImageView imageView;
        TextView readNumView;

        MessageViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            contentView = (TextView) itemView.findViewById(R.id.content);
            dateView = (TextView) itemView.findViewById(R.id.date);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            readNumView = (TextView) itemView.findViewById(R.id.read_num);
        }
    }
}
