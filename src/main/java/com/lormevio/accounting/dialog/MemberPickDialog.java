/*
 * Bottom dialog that lists members in a RecyclerView and lets the user pick one member, or two or
 * more in multi mode, with two tabs to switch modes. MemberAdapter holds the shown list, the live
 * selection and the last confirmed multi selection, and the dialog reads and replaces these
 * directly. Chosen members reach the MemberSelectionListener from setMembers, from switching to
 * single mode and from every dismiss. In multi mode only the complete button commits the
 * selection, and any other way out restores the last committed set.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MemberManageActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.belnorex.yystat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MemberPickDialog extends BottomDialog implements View.OnClickListener {

    /**
     * Modes are compared with equals, so callers pass one of these constants and never null. Any
     * other string is styled as multi mode, but dismiss only applies the multi rules for
     * MULTI_MEMBER_TYPE.
     */
    public static final String SINGLE_MEMBER_TYPE = "TYPE_SINGLE_MEMBER";
    public static final String MULTI_MEMBER_TYPE = "TYPE_MULTI_MEMBER";

    private View dialogView;
    private MemberSelectionListener selectionListener;
    /**
     * Pixel cap for the dialog height, read from the bottom_dialog_max_height dimension and
     * applied by adjustHeight after layout.
     */
    private int maxHeight;
    private MemberAdapter adapter;
    private String selectionType;
    /**
     * Set by the complete button just before dismiss, so dismiss can tell a confirmation from a
     * plain close; dismiss clears it straight away.
     */
    private boolean completeSelected = false;
    private Context context;

    public MemberPickDialog(Context context, MemberSelectionListener selectionListener, String selectionType) {
        super(context);
        this.context = context;
        this.selectionListener = selectionListener;
        this.selectionType = selectionType;
        setContentView(R.layout.view_member_pick);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        dialogView = findViewById(R.id.dialog_view);
        findViewById(R.id.member_manage_layout).setOnClickListener(this);
        findViewById(R.id.member_add_layout).setOnClickListener(this);
        findViewById(R.id.single_member).setOnClickListener(this);
        findViewById(R.id.multi_member_layout).setOnClickListener(this);
        findViewById(R.id.complete_select).setOnClickListener(this);
        findViewById(R.id.dismiss_dialog).setOnClickListener(this);
        // Runs before the adapter exists, so here it only styles the tabs and the complete button;
        // the null check on adapter skips its selection handling.
        setSelectionType(selectionType);
        RecyclerView memberList = (RecyclerView) findViewById(R.id.member_list);
        memberList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new MemberAdapter(context, this);
        memberList.setAdapter(adapter);
        // Draws a divider across the top edge of every visible row except the first, inset by the
        // list's left and right padding, in the theme divider color.
        memberList.addItemDecoration(new RecyclerView.ItemDecoration() {

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                paint.setColor(AppUtils.getThemeColor(context,R.color.skin_color_divider));
                for (int i = 1; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(), child.getTop(), parent.getWidth() - parent.getPaddingRight
                                    (), child
                                    .getTop(),
                            paint);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Resizing happens after show because the height is only known once the view has been laid
        // out.
        adjustHeight();
    }

    private void adjustHeight() {

        // Posting defers the check until after the pending layout pass. A view taller than
        // maxHeight is clamped to it, and a shorter one keeps its size.
        dialogView.post(new Runnable() {
            @Override
            public void run() {
                if (dialogView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
                    layoutParams.height = maxHeight;
                    dialogView.setLayoutParams(layoutParams);
                }
            }
        });

    }

    /**
     * A null list is ignored and leaves the current list and selection unchanged.
     */
    public void setMembers(List<Member> members) {
        if (null == members)
            return;
        adapter.members.clear();
        adapter.members.addAll(members);
        adapter.notifyDataSetChanged();
        // Drops selected members that are no longer in the new list, judged by List.contains and
        // so by Member.equals.
        Iterator<Member> iterator = adapter.selectedMembers.iterator();
        while (iterator.hasNext()) {
            Member next = iterator.next();
            if (!adapter.members.contains(next))
                iterator.remove();
        }
        // nothing selected: fall back to the user's own member ("<userId>-0"), else the first one
        if(adapter.selectedMembers.size()==0){
            if(members.size()>0){
                Member member = adapter.members.get(0);
                String mainMemberId = member.getUserId() + "-0";
                // The loop has no break, so if several members match, the last one wins; with no
                // match the first member stays. For an empty list nothing is added and the
                // listener gets an empty set.
                for (Member member1 : adapter.members) {
                    if(member1.getMemberId().equals(mainMemberId)){
                        member = member1;
                    }
                }
                adapter.selectedMembers.add(member);
            }
        }
        // The listener receives the adapter's live set, not a copy.
        if (null != selectionListener)
            selectionListener.onSelected(getSelectedMembers());
    }

    public List<Member> getMembers() {
        // Read-only view over the adapter's list that reflects later setMembers calls.
        return Collections.unmodifiableList(adapter.members);
    }

    /**
     * Returns the adapter's own set, so changes made by the caller change the selection the rows
     * show.
     */
    public Set<Member> getSelectedMembers() {
        return adapter.selectedMembers;
    }

    /**
     * Both sets become fresh TreeSet copies, which means the caller's set is not kept and Member
     * must be comparable for TreeSet to accept it. Because the committed set is the same copy, a
     * later multi-mode close restores exactly this selection. Unlike setMembers, this method does
     * not notify the listener.
     */
    public void setSelectedMembers(Set<Member> selectedMembers) {
        this.adapter.selectedMembers = new TreeSet<>(selectedMembers);
        adapter.committedMembers = new TreeSet<>(selectedMembers);
        // Same main-member fallback as setMembers, applied only when the list is non-empty.
        if(adapter.selectedMembers.size()==0 && adapter.members.size()!=0){
            Member member = adapter.members.get(0);
            for (Member member1 : adapter.members) {
                if(member1.getMemberId().equals(member1.getUserId()+"-0")){
                    member = member1;
                }
            }
            adapter.selectedMembers.add(member);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the member management screen after logging the event to both trackers; the
            // dialog stays open.
            case R.id.member_manage_layout:
                EventTracker.track(getContext().getApplicationContext(), "member_manage", "管理成员");
                StatAgent.onEvent(JZApp.getAppContext(), "member_manage", null);
                Intent intent = new Intent(getContext(), MemberManageActivity.class);
                getContext().startActivity(intent);
                break;
            case R.id.member_add_layout:
                EventTracker.track(context.getApplicationContext(), "dialog_add_member", "添加新成员");
                StatAgent.onEvent(JZApp.getAppContext(), "dialog_add_member", null);
                Intent addIntent = AddMemberActivity.createIntent(context, null);
                context.startActivity(addIntent);
                break;

            // Tab clicks go through setSelectionType, which also trims the selection when
            // switching to single mode.
            case R.id.single_member:
                setSelectionType(SINGLE_MEMBER_TYPE);
                EventTracker.track(getContext(), "add_record_single_member", "记一笔成员-单成员");
                break;
            case R.id.multi_member_layout:
                setSelectionType(MULTI_MEMBER_TYPE);
                EventTracker.track(getContext(), "add_record_mutil_member", "记一笔成员-多成员");
                break;
            // The flag must be set before dismiss, which reads it to decide whether to commit.
            case R.id.complete_select:
                completeSelected = true;
                dismiss();
                break;
            // In multi mode this close discards unconfirmed changes, because dismiss then restores
            // the committed set.
            case R.id.dismiss_dialog:
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Example in multi mode: committed is {A, B} and the user ticks C, so selected is {A, B,
        // C}. Complete commits {A, B, C}; the close button instead resets selected to {A, B} and
        // reports {A, B}.
        if (MULTI_MEMBER_TYPE.equals(selectionType)) {
            Set<Member> members = new TreeSet<>();
            // The flag is cleared before the size check, so a refused confirmation does not make
            // the next plain close commit.
            if (completeSelected) {
                completeSelected = false;
                // With fewer than two selected, the dialog shows a toast and stays open, skipping
                // both the listener and super.dismiss.
                if (adapter.selectedMembers.size() < 2) {
                    ToastCompat.makeText(context, "至少选择2个成员", Toast.LENGTH_SHORT).show();
                    return;
                }
                members.addAll(adapter.selectedMembers);
                adapter.committedMembers.clear();
                adapter.committedMembers.addAll(members);
            } else {
                members.addAll(adapter.committedMembers);
                adapter.selectedMembers.clear();
                adapter.selectedMembers.addAll(members);
            }
            // In multi mode the listener gets a separate TreeSet copy; in single mode below, it
            // gets the adapter's live set.
            if (null != selectionListener)
                selectionListener.onSelected(members);
        } else {
            if (null != selectionListener)
                selectionListener.onSelected(adapter.selectedMembers);
        }
        super.dismiss();
    }

    public String getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(String selectionType) {
        TextView singleMember = (TextView) findViewById(R.id.single_member);
        TextView multiMember = (TextView) findViewById(R.id.multi_member);
        TextView muiltDeclare = (TextView) findViewById(R.id.multi_declare);
        LinearLayout multilayout = (LinearLayout) findViewById(R.id.multi_member_layout);
        // Colors and backgrounds come from the current skin by resource name: the active tab gets
        // the third text color and the inactive one the second.
        SkinResources skinResources = SkinManager.getInstance().getResources();
        int selectedTextColor = skinResources.getColor("skin_color_text_third");
        int normalTextColor = skinResources.getColor("skin_color_text_second");
        Drawable singleNormalBg = skinResources.getDrawable("skin_bg_title_tab_left_nor");
        Drawable singleSelectedBg = skinResources.getDrawable("skin_bg_title_tab_left_sel");
        Drawable multiNormalBg = skinResources.getDrawable("skin_bg_title_tab_right_nor");
        Drawable multiSelectedBg = skinResources.getDrawable("skin_bg_title_tab_right_sel");
        if (selectionType.equals(SINGLE_MEMBER_TYPE)) {
            singleMember.setTextColor(selectedTextColor);
            multiMember.setTextColor(normalTextColor);
            muiltDeclare.setTextColor(normalTextColor);
            singleMember.setBackgroundDrawable(singleSelectedBg);
            multilayout.setBackgroundDrawable(multiNormalBg);
        } else {
            singleMember.setTextColor(normalTextColor);
            multiMember.setTextColor(selectedTextColor);
            muiltDeclare.setTextColor(selectedTextColor);
            singleMember.setBackgroundDrawable(singleNormalBg);
            multilayout.setBackgroundDrawable(multiSelectedBg);
        }
        // The complete button is visible only in multi mode, because single mode closes on the
        // first row tap.
        findViewById(R.id.complete_select).setVisibility(selectionType.equals(SINGLE_MEMBER_TYPE) ? View.GONE :
                View.VISIBLE);
        this.selectionType = selectionType;
        if (adapter != null) {
            // Keeps only the first member in TreeSet order, so {A, B, C} becomes {A}.
            // setSelectedMembers then also makes that the committed set, and falls back to the
            // main member if the selection was empty. The listener is told at once because no
            // confirmation step follows in single mode.
            if (SINGLE_MEMBER_TYPE.equals(selectionType)) {
                Set<Member> set = new TreeSet<>();
                for (Member member : adapter.selectedMembers) {
                    set.add(member);
                    break;
                }
                setSelectedMembers(set);
                if (null != selectionListener)
                    selectionListener.onSelected(adapter.selectedMembers);
            } else {
                // Switching to multi keeps the current selection and only rebinds the rows so they
                // show selection icons.
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        JZImageView iconView;
        JZImageView pickedView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.member_name);
            iconView = (JZImageView) itemView.findViewById(R.id.member_icon);
            pickedView = (JZImageView) itemView.findViewById(R.id.member_picked);
        }
    }

    /**
     * Shares its three collections with the dialog. selectedMembers drives the row icons, and
     * committedMembers is read and written only by dismiss and setSelectedMembers.
     */
    private static class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        private MemberPickDialog dialog;
        List<Member> members = new ArrayList<>();
        Set<Member> selectedMembers = new TreeSet<>();
        Set<Member> committedMembers = new TreeSet<>();
        private Context context;

        public MemberAdapter(Context context, MemberPickDialog dialog) {
            this.context = context;
            this.dialog = dialog;
        }

        public MemberViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_member_dialog_item, parent, false);
            final MemberViewHolder holder = new MemberViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative while the row has no position in the adapter,
                    // so such taps are ignored.
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position > members.size()) return;
                    // Single mode replaces the selection with the tapped member and closes, and
                    // the dismiss reports it.
                    if (dialog.selectionType.equals(SINGLE_MEMBER_TYPE)) {
                        Member member = members.get(position);
                        selectedMembers.clear();
                        selectedMembers.add(member);
                        MemberAdapter.this.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Member member = members.get(position);
                        if (!selectedMembers.contains(member)) {
                            selectedMembers.add(member);
                        } else {
                            // Unticking is refused while exactly two members are selected, which
                            // keeps the multi-mode minimum; ticking has no upper limit. Only the
                            // tapped row is rebound.
                            if (selectedMembers.size() == 2) {
                                ToastCompat.makeText(context, "至少选择2个成员", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            selectedMembers.remove(member);
                        }
                        notifyItemChanged(position);
                    }
                }
            });
            return holder;
        }

        public void bindHolder(MemberViewHolder holder, int position) {
            Member member = members.get(position);
            holder.nameView.setText(member.getName());
            // Single mode shows the check image only on selected rows. Multi mode always shows an
            // icon and swaps between the selected and unselected images.
            if (dialog.selectionType.equals(SINGLE_MEMBER_TYPE)) {
                holder.pickedView.setImageResource(R.drawable.ic_ok);
                holder.pickedView.setVisibility(selectedMembers.contains(member) ? View.VISIBLE : View.GONE);
            } else {
                holder.pickedView.setVisibility(View.VISIBLE);
                holder.pickedView.setImageResource(selectedMembers.contains(member) ? R.drawable.ic_book_edit_sel :
                        R.drawable.ic_book_edit_nol);
            }
            int color = AppUtils.getThemeColor(context, R.color.skin_color_text_primary);
            // A member color string overrides the theme color. Color.parseColor parses it and
            // throws IllegalArgumentException for a format it does not know.
            if (!TextUtils.isEmpty(member.getColor())) {
                color = Color.parseColor(member.getColor());
            }
            // The icon is a letter drawable built from the member name, and the chosen color is
            // used for both its stroke and its image color.
            LetterDrawable letterDrawable = new LetterDrawable(member.getName(), Color.BLACK);
            holder.iconView.setImageDrawable(letterDrawable);
            holder.iconView.setStroke(color);
            holder.iconView.setImageColor(color);
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    public interface MemberSelectionListener {
        void onSelected(Set<Member> members);
    }
}
