package com.lormevio.accounting.adapter;

import android.content.Context;

import com.lormevio.accounting.data.TopicComment;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerAdapter;

/**
 * Comments of a topic, page by page: the writer and time, then the comment.
 */
public class TopicListAdapter extends PagingRecyclerAdapter<TopicComment> {

    public TopicListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemLayout(int viewType) {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    public void bindItemData(CommonViewHolder holder, TopicComment item, int pos) {
        // The time follows the name after two spaces; without a time only the name shows.
        String time = item.getCommentTime() == null ? "" : "  " + item.getCommentTime();
        holder.setText(android.R.id.text1, item.getUserName() + time);
        holder.setText(android.R.id.text2, item.getCommentContent());
    }
}
