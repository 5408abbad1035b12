/*
 * Shows the members of the current shared account book as round avatars with names. When the
 * current user is the book's admin, it adds a trailing cell for inviting a member. Each member's
 * data is carried in a BannerInfo: title holds the user id, subtitle the avatar path and iconUrl
 * the display name. Tapping the add cell opens the add-member screen, and tapping a member opens
 * that member's detail screen with the resolved avatar.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BannerInfo;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.shareBook.AddShareBooksMbActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PicassoTransforms;
import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class ShareBooksMemberAdapter extends RecyclerView.Adapter {

    private Context context;
    private SkinResources imageLoader;
    /**
     * Worked out once in the constructor. It decides both the item count and whether the last
     * position is the add cell, so an admin change during the adapter's life does not change the
     * layout.
     */
    private boolean isAdmin;
    private List<BannerInfo> members = new ArrayList<>();

    public ShareBooksMemberAdapter(Context context){
        this.context = context;
        imageLoader = SkinManager.getInstance().getResources();

        // Reads the current user and their current shared book right away, so both must be set
        // before the adapter is created.
        User user = JZApp.getCurrentUser();
        ShareBooks sbs = user.getUserExtra().getCurShareBooks();
        isAdmin = TextUtils.equals(user.getUserId(),sbs.getAdminId());
    }

    /**
     * A null list is ignored; otherwise the adapter's own list is replaced with a copy of the
     * members.
     */
    public void setMembers(List<BannerInfo> members){
        if(members == null){
            return;
        }

        this.members.clear();
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    /**
     * Marks the member whose user id, stored in the title, equals the book's admin id. It reads
     * the current shared book again on every call.
     */
    private boolean isAdminAt(int position){
        User user = JZApp.getCurrentUser();
        ShareBooks sbs = user.getUserExtra().getCurShareBooks();
        return TextUtils.equals(members.get(position).getTitle(),sbs.getAdminId());
    }

    public MemberViewHolder createItemHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.view_share_books_member_item,parent,false);
        return new MemberViewHolder(view);
    }

    public void bindItemHolder(final MemberViewHolder holder, int position){
        int iPos = holder.getAdapterPosition();
        // Only an admin has the extra last cell, so for other users the last position is an
        // ordinary member.
        boolean isAddPos = iPos == getItemCount() - 1 && isAdmin;
        if(isAddPos){

            holder.adminIcon.setVisibility(View.INVISIBLE);
            holder.memberName.setVisibility(View.GONE);
            holder.addMember.setVisibility(View.VISIBLE);

            // Prefers the drawable from the active skin by name and falls back to the bundled one
            // when the skin has none.
            Drawable drawable = imageLoader.getDrawable("skin_bg_share_books_mb_img");
            if(drawable == null){
                drawable = ContextCompat.getDrawable(context,R.drawable.skin_bg_share_books_mb_img);
            }
            holder.memberImg.setImageDrawable(drawable);

        }else{
            holder.adminIcon.setVisibility(isAdminAt(iPos) ? View.VISIBLE : View.INVISIBLE);
            holder.memberName.setVisibility(View.VISIBLE);
            holder.addMember.setVisibility(View.GONE);

            BannerInfo info = members.get(iPos);
            bindMember(holder,info);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the position at click time, since the position captured at bind time can
                // be outdated after items move.
                int curPos = holder.getAdapterPosition();
                if(curPos == getItemCount() - 1 && isAdmin){
                    EventTracker.onEvent(JZApp.getAppContext(),"sb_add_share_books_member","共享记账-添加共享账本成员");
                    //add member
                    context.startActivity(AddShareBooksMbActivity.createIntent(context));
                }else{
                    openMemberDetail(curPos);
                }
            }
        });
    }

    /**
     * A path that does not start with "http" is treated as relative and gets the HTTP domain put
     * in front. So "/a.png" loads from the domain followed by "/a.png". An empty path loads the
     * default avatar directly.
     */
    private void bindMember(MemberViewHolder holder,BannerInfo info){
        String imgUrl = info.getSubtitle();

        RequestCreator requestCreator;
        if(TextUtils.isEmpty(imgUrl)){
            //set default image
            requestCreator = Picasso.with(context).load(R.drawable.ic_touxiang);
        }else{
            if(!imgUrl.startsWith("http")){
                imgUrl = AppConstants.getHttpDomain().concat(imgUrl);
            }
            requestCreator = Picasso.with(context)
                    .load(imgUrl)
                    .placeholder(R.drawable.ic_touxiang);
        }
        // The shared tag lets the screen's Picasso requests be paused or cancelled together; each
        // image is cropped to a circle and fitted to the view.
        requestCreator.tag("SHARE_BOOK_SMB_LIST_ACTIVITY")
                .transform(new PicassoTransforms.CircleTransformation())
                .fit().into(holder.memberImg);

        holder.memberName.setText(info.getIconUrl());
    }

    private void openMemberDetail(int position){
        BannerInfo info = members.get(position);

        String userId = info.getTitle();
        String headImg = info.getSubtitle();
        String name = info.getIconUrl();

        // With no avatar path, the detail screen gets the URI of the bundled default image. If
        // that URI is null, the empty path is passed on unchanged.
        if(TextUtils.isEmpty(headImg)){
            Uri uri = AppUtils.getResourceUri(context,R.drawable.ic_touxiang);
            if(uri != null){
                headImg = uri.toString();
            }
        }else if(!headImg.startsWith("http")){
            headImg = AppConstants.getHttpDomain().concat(headImg);
        }

        Intent intent = ShareBooksMbDetailActivity.newIntent(context,userId,headImg,name);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return isAdmin ? members.size() + 1 : members.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((MemberViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder{

        public JZImageView adminIcon;
        public JZImageView memberImg;
        public JZImageView addMember;
        public TextView memberName;

        MemberViewHolder(View view) {
            super(view);
            adminIcon = (JZImageView) view.findViewById(R.id.icon_admin);
            memberImg = (JZImageView) view.findViewById(R.id.member_img);
            addMember = (JZImageView) view.findViewById(R.id.add_member);
            memberName = (TextView) view.findViewById(R.id.member_name);
        }
    }
}
