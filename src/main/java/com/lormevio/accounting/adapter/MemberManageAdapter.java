/*
 * Backs a drag-sortable list of household members: it shows each member's name, colored letter
 * icon and default tag, and lets rows be reordered, edited or deleted. Dragging a row puts the
 * adapter into edit mode, which reveals delete buttons, and returning to normal mode writes the
 * current row order to the member DAO. Clicking a row opens the member editor and also returns to
 * normal mode, so the order is saved then as well. Deletion runs through the DAO and, on success,
 * drops the member from `items` and posts an event on the app bus.
 */
package com.lormevio.accounting.adapter;

import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

public class MemberManageAdapter extends BaseSortableAdapter<Member, MemberManageAdapter.MemberViewHolder> {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;
    /**
     * Starts in normal mode; only `setMode` changes it, and each change rebinds rows so the remove
     * buttons show or hide.
     */
    private int mode = MODE_NORMAL;
    private Logger2 logger = new Logger2();
    /**
     * Only gates the sort tracking event; the order is saved on every switch back to normal
     * whatever its value.
     */
    private boolean orderChanged = false;

    /**
     * Restricts `setMode` arguments to the two mode constants at compile time; the annotation is
     * not kept at runtime.
     */
    @IntDef({MODE_NORMAL, MODE_EDIT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EditMode{

    }

    public MemberManageAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        // Rows are only dragged, never swiped away, which is why `onItemDismiss` has nothing to
        // do.
        getTouchCallback().setSwipeEnable(false);
    }

    public int getMode() {
        return mode;
    }

    /**
     * A repeated call with the current mode does nothing, so leaving edit mode saves the order
     * once per transition.
     */
    public void setMode(@EditMode int mode, int movedIndex) {
        if (this.mode == mode) return;
        this.mode = mode;
        if (mode == MODE_NORMAL) {
            reorderAndSave();
            orderChanged = false;
        }
        //通知布局显隐
        if (movedIndex >= 0 && movedIndex < items.size()) {
            notifyItemRangeChanged(0, movedIndex);
            notifyItemRangeChanged(movedIndex + 1, items.size() - movedIndex);
            //通知外部状态变化
            JZApp.getEBus().post(new MemberParam(3));
        } else {
            // A negative or out-of-range index, such as the -1 passed on row click, rebinds the
            // whole list.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Copies carry only the member id, the current user's id and a 1-based position, so three rows
     * become orders 1, 2, 3 in their current list order.
     */
    private void reorderAndSave() {
        if (orderChanged) {
            EventTracker.track(getContext(), "member_sort", "\u6210\u5458\u6392\u5e8f");
        }
        List<Member> members = new ArrayList<>(items.size());
        int order = 1;
        for (Member item : items) {
            Member copy = new Member(item.getMemberId());
            copy.setUserId(JZApp.getCurrentUser().getUserId());
            copy.setOrder(order++);
            members.add(copy);
        }
        saveOrder(members);
    }

    /**
     * Runs through the worker-thread transformer; the returned count is only logged.
     */
    private void saveOrder(List<Member> members) {
        DaoManager2.getInstance().getMemberDao()
                .updateMemberOrder(JZApp.getAppContext(), members)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logger.debug("saveOrder ok, change count %d", integer);
                    }
                });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log.d("onItemMove", String.format("from %d to %d", fromPosition, toPosition));
        // Refuses moves to or past the end of the member list; other moves are handed to the base
        // class, which reorders `items`.
        if (toPosition >= items.size()) return false;
        super.onItemMove(fromPosition, toPosition);
        return true;
    }


    @Override
    public int getItemViewType(int position) {
        // A position one past the last member yields view type 1; all member rows are type 0.
        if (position == items.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_member_manage_item, parent, false);
        final MemberViewHolder holder = new MemberViewHolder(this, view);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because holders are recycled; a negative
                // value means the row is no longer bound to the adapter.
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= items.size()) return; //非正常位置，点击不处理
                EventTracker.track(getContext().getApplicationContext(), "delete_member", "\u5220\u9664\u6210\u5458");
                Member member = items.get(pos);
                deleteMember(member);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= items.size()) return; //非正常位置，点击不处理
                EventTracker.track(getContext().getApplicationContext(), "modify_member", "\u7f16\u8f91\u6210\u5458");
                Member member = items.get(pos);
                getContext().startActivity(AddMemberActivity.createIntent(getContext(), member));
                // Leaving edit mode here also saves the current order before the editor is shown.
                setMode(MODE_NORMAL, -1);
            }
        });
        return holder;
    }

    public void bindMember(final MemberViewHolder holder, int position) {
        // Positions past the member list are left unbound.
        if (position >= items.size()) {
            return;
        }
        Member member = items.get(position);
        holder.nameView.setText(member.getName());
        // the user's own default member has the id "<userId>-0"
        boolean isMine = member.getMemberId().equals(member.getUserId() + "-0");
        // Only the user's own default member shows the default tag.
        holder.defaultTextView.setVisibility(isMine ? View.VISIBLE : View.GONE);
        if (mode == MODE_EDIT) {
            // In edit mode the own member's button is INVISIBLE rather than GONE, so it cannot be
            // deleted yet the row keeps the same layout as the others.
            holder.removeButton.setVisibility(isMine ? View.INVISIBLE : View.VISIBLE);
        }else{
            holder.removeButton.setVisibility(View.GONE);
        }

        // The name always uses the skin's primary text color; only the icon's stroke and tint
        // switch to the member's own color.
        int defaultColor = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
        holder.nameView.setTextColor(defaultColor);
        if (!TextUtils.isEmpty(member.getColor())) {
            // The stored color must be a format `Color.parseColor` accepts, or binding throws.
            defaultColor = Color.parseColor(member.getColor());
        }
        holder.icon.setImageDrawable(new LetterDrawable(member.getName(), Color.BLACK));
        holder.icon.setStroke(defaultColor);
        holder.icon.setImageColor(defaultColor);

    }


    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        bindMember((MemberViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the owning adapter so drag callbacks can read and change its mode.
     */
    static class MemberViewHolder extends BaseViewHolder {
        private MemberManageAdapter owner;
        JZImageView icon;
        TextView nameView;
        TextView defaultTextView;
        View removeButton;

        public MemberViewHolder(MemberManageAdapter owner, View view) {
            super(owner, view);
            this.owner = owner;
            icon = (JZImageView) view.findViewById(R.id.member_icon);
            nameView = (TextView) view.findViewById(R.id.member_name);
            defaultTextView = (TextView) view.findViewById(R.id.text_default);
            removeButton = view.findViewById(R.id.member_remove);
        }

        @Override
        public void onItemSelected() {
            if (owner.getMode() != MODE_EDIT) {
                // The first drag selection switches to edit mode and passes this row's position,
                // so it is excluded from the rebind.
                owner.setMode(MODE_EDIT, getAdapterPosition());
                EventTracker.track(JZApp.getAppContext(), "member_sort", "\u6210\u5458-\u6392\u5e8f");
            }
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            // The enlarged scale from selection is undone before the base class finishes clearing.
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            super.onItemClear();
        }
    }

    /**
     * `items` only changes when the DAO reports at least one deleted row; listeners learn of it
     * through the bus event with code 2.
     */
    private void deleteMember(final Member member) {
        DaoManager2.getInstance().getMemberDao().deleteMember(getContext(), member)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer rowcount) throws Exception {
                        if (rowcount > 0) {
                            items.remove(member);
                            JZApp.getEBus().post(new MemberParam(member, 2));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("deleteMember ->" + member.getName() + "failed!", throwable);
                        // The failure message is shown to the user as a short toast after being
                        // logged.
                        ToastCompat.makeText(getContext().getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Left empty; swipe is turned off in the constructor.
     */
    @Override
    public void onItemDismiss(int position) {

    }
}
