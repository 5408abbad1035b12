/*
 * Shows a user's bill categories as a sortable grid with an extra "add" tile after the last
 * category, and tracks one selected category. Selection changes are broadcast as a BillTypeBox on
 * the app event bus. Long-pressing a row switches every other row into edit mode, where tapping
 * opens a popup to edit or delete that category. Drag moves keep the selection on its item and
 * save the new order through a debounced task. A preference-gated chain of hint popups runs after
 * the first batch of items is added: first under the third row, then under the add tile.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BillListRefreshEvent;
import com.lormevio.accounting.event.BillTypeBox;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ShadowBubbleDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public class BillTypeAdapter4 extends BaseSortableAdapter<UserBillType, BillTypeAdapter4.BillTypeViewHolder> {

    /**
     * Renumbers the whole list 1..n in its current order, so the list [A, B, C] gives orders 1, 2,
     * 3. It then hands the DAO an unmodifiable view of the list, so the DAO cannot add or remove
     * items.
     */
    private Runnable saveOrderTask = new Runnable() {
        @Override
        public void run() {
            int order = 1;
            for (UserBillType userBillType : items) {
                userBillType.setOrder(order);
                order++;
            }
            saveOrder(Collections.unmodifiableList(items));
        }
    };

    /**
     * Lets lint limit int parameters and returns annotated with this to TYPE_ITEM or
     * TYPE_ADD_BUTTON.
     */
    @IntDef(value = {TYPE_ITEM, TYPE_ADD_BUTTON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillTypeFlag {
    }

    public static final int TYPE_ITEM = 0; //普通的子项
    public static final int TYPE_ADD_BUTTON = 1; //添加新分类按钮

    /**
     * Preference flag that is true until the add-tile hint is dismissed or the hint chain fails,
     * so the hints run only while it is unset or true.
     */
    private static final String FIRST_EDIT_HINT_KEY = "AddRecordFirstEditBillType1";

    private Logger2 log = new Logger2();
    private Context context;
    /**
     * Adapter position of the selected row, or -1 for none. It starts at 0 by Java default.
     */
    private int selectedPosition;
    private int billKind;
    /**
     * Colour of the row that was selected before the last setSelectedPosition call.
     */
    private String selectedColor;
    private SkinResources skin;
    /**
     * Created once on first use and reused. Its click listeners are replaced on each show.
     */
    private PopupWindow editPopup;
    /**
     * A value of 1 means edit mode: delete badges are shown and row taps open the edit popup
     * instead of selecting.
     */
    private int editMode;

    public BillTypeAdapter4(RecyclerView recyclerView) {
        super(recyclerView);
        context = recyclerView.getContext();
        skin = SkinManager.getInstance().getResources();
    }

    /**
     * Appends at the end of items, which puts the new row just before the add tile.
     */
    public void addItem(UserBillType billType) {
        if (billType != null) {
            items.add(billType);
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * A list that reaches more than three rows (three categories plus the add tile) starts the
     * first-edit hint chain.
     */
    @Override
    public void addItems(List<UserBillType> types, boolean prepend) {
        super.addItems(types, prepend);
        if (isFirstEditHintEnabled()) {//超过2个条目显示提示
            if (getItemCount() > 3) {
                JZApp.getDefaultUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        //选中第三个位置
                        setSelectedPosition(2);
                    }
                });
                // Runs 200 ms after the selection post. The payload sends this bind to
                // bindHolderWithPayloads, which opens the hint. The condition is checked again
                // because the flag or the list may have changed during the delay.
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirstEditHintEnabled() && getItemCount() > 3) {
                            notifyItemChanged(2, "showHint");
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Matches on bill id. An unknown id is appended, and a known id replaces its item in place.
     * Either way the row becomes selected, which also redraws it.
     */
    public void updateItem(UserBillType billType) {
        int index = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getBillId().equals(billType.getBillId())) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            items.add(billType);
            index = items.size() - 1;
            notifyItemInserted(index);
        } else {
            items.set(index, billType);
        }
        setSelectedPosition(index);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Posts the new selection (null when the position is out of range) before any redraw. The
     * previous row's colour is read with its index clamped to the last item, so a position left
     * past the end of a shrunken list still reads a valid item.
     */
    public void setSelectedPosition(int position) {
        int lastPosition = selectedPosition;
        selectedPosition = position;
        UserBillType selectedItem = getSelectedItem();
        JZApp.getEBus().post(new BillTypeBox(selectedItem));
        if (lastPosition >= 0 && items.size() > 0) {
            selectedColor = items.get(Math.min(lastPosition, items.size() - 1)).getColor();
            notifyItemChanged(lastPosition);
        }
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    @Nullable
    public UserBillType getSelectedItem() {
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            return items.get(selectedPosition);
        }
        return null;
    }

    /**
     * Matches on bill id and selects the first match. With no match it clears the selection to -1
     * and returns false.
     */
    public boolean selectBill(UserBillType bill) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getBillId().equals(bill.getBillId())) {
                setSelectedPosition(i);
                return true;
            }
        }
        setSelectedPosition(-1);
        return false;
    }

    public void setBillKind(int kind) {
        billKind = kind;
    }

    public int getBillKind() {
        return billKind;
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int editMode) {
        setEditModeAt(editMode, -1);
    }

    /**
     * Redraws every row except the one at position, so the row that started the long-press is not
     * rebound. For example, with 10 items and position 3 it redraws 0..2 and then 4..10, and 10 is
     * the add tile. Without a valid position it redraws rows 0..size-1.
     */
    public void setEditModeAt(int editMode, int position) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            if (position >= 0 && position < items.size()) {
                notifyItemRangeChanged(0, position);
                notifyItemRangeChanged(position + 1, items.size() - position);
            } else {
                notifyItemRangeChanged(0, items.size());
            }
        }
    }

    /**
     * Used before acting on a menu choice and when the adapter leaves the RecyclerView, so the
     * popup does not outlive the list.
     */
    private void dismissEditPopup() {
        if (editPopup != null && editPopup.isShowing())
            editPopup.dismiss();
    }

    /**
     * The position is captured when the popup opens, so the menu acts on the row that was tapped.
     * While the menu is open, the badge is rotated 45 degrees and tinted with the popup
     * background. On dismiss it goes back to the divider colour and no rotation.
     */
    private void showEditPopup(final BillTypeViewHolder holder) {
        final int position = holder.getAdapterPosition();
        int bgColor = SkinManager.getInstance().getResources().getColor("skin_color_add_record_option_bg");
        if (editPopup == null) {
            int arrowHeight = AppUtils.dpToPx(getContext(), 4f);
            int cornerRadius = AppUtils.dpToPx(getContext(), 6f);
            View menuView = LayoutInflater.from(getContext()).inflate(R.layout.view_user_bill_edit, null);
            View editItem = menuView.findViewById(R.id.edit_type);
            editPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ShadowBubbleDrawable arrowBackground = new ShadowBubbleDrawable(getContext(), bgColor, cornerRadius, false);
            arrowBackground.setArrow(true, 0);
            editPopup.setBackgroundDrawable(arrowBackground);
            editPopup.setOutsideTouchable(true);
            editPopup.setFocusable(true);
        }
        holder.deleteBadge.setPivotX(holder.deleteBadge.getWidth() / 2);
        holder.deleteBadge.setPivotY(holder.deleteBadge.getHeight() / 2);
        holder.deleteBadge.setRotation(45);
        holder.deleteBadge.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        View editItem = editPopup.getContentView().findViewById(R.id.edit_type);
        View deleteItem = editPopup.getContentView().findViewById(R.id.delete_type);
        // Shifts the popup left by half the menu entry's width, so it hangs centred under the
        // badge.
        int offset = editItem.getLayoutParams().width / 2;
        editPopup.showAsDropDown(holder.deleteBadge, -offset, holder.deleteBadge.getHeight() / 2);
        editPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int dividerColor = SkinManager.getInstance().getResources().getColor("skin_color_divider");
                holder.deleteBadge.getBackground().setColorFilter(dividerColor, PorterDuff.Mode.SRC_IN);
                holder.deleteBadge.setRotation(0);
            }
        });
        editItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the edit screen is launched, edit mode is left and a BillListRefreshEvent
                // tells listeners the grid has returned to normal.
                dismissEditPopup();
                editItem(position);
                setEditMode(0);
                JZApp.getEBus().post(new BillListRefreshEvent());
            }
        });
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissEditPopup();
                deleteItem(position);
            }
        });
    }

    /**
     * Defaults to true, so the hints show until the flag is written as false.
     */
    private boolean isFirstEditHintEnabled() {
        return PrefUtils.getBoolean(context, FIRST_EDIT_HINT_KEY, true);
    }

    /**
     * Centres the popup under the row's icon: half the hint's measured width to the left, plus
     * half the icon width, and 10 px down. When it is dismissed, the add-tile hint follows. If
     * that step throws, the flag is turned off so the chain is not retried.
     */
    private void showFirstEditHint(final BillTypeViewHolder holder) {
        TextView hintView = createHintView("长按可移动、修改、删除类别");
        final int w = hintView.getMeasuredWidth();
        final PopupWindow hintPopup = createHintPopup(hintView, w / 2);
        hintPopup.showAsDropDown(holder.icon, -w / 2 + holder.icon.getWidth() / 2, 10);
        hintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    // Reads a child by index among the attached views rather than by adapter
                    // position.
                    View view = recyclerView.getChildAt(getItemCount() - 1);
                    BillTypeViewHolder endHolder = (BillTypeViewHolder) recyclerView.getChildViewHolder(view);
                    showAddIconHint(endHolder);
                } catch (Exception e) {
                    //禁用提示
                    PrefUtils.putValue(context, FIRST_EDIT_HINT_KEY, false);
                    Log.e("---", "showFirstEditHint failed!", e);
                }
            }
        });
    }

    /**
     * The popup is focusable and closes on outside touch, and tapping the hint text also closes
     * it. Any of these routes runs the dismiss listener the caller sets.
     */
    private PopupWindow createHintPopup(TextView hintView, int arrowOffset) {
        final PopupWindow popupWindow = new PopupWindow(hintView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(createArrowBackground(arrowOffset));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }

    /**
     * Text colour follows the applied skin, otherwise white. The view is measured with unspecified
     * specs, so getMeasuredWidth already holds the text's natural width before it is shown, which
     * the callers use for centring.
     */
    private TextView createHintView(String hintTxt) {
        int padding = AppUtils.dpToPx(context, 12f);
        int textPadding = AppUtils.dpToPx(context, 7f);
        @ColorInt int textColor = SkinManager.getInstance().isSkinApplied() ? AppUtils.getThemeColor(context, R.color.skin_color_text_primary) : ContextCompat.getColor(context, R.color.white);
        TextView hintView = new TextView(getContext());
        hintView.setText(hintTxt);
        hintView.setTextColor(textColor);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        hintView.setPadding(padding, textPadding, padding, textPadding);
        hintView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return hintView;
    }

    /**
     * The bubble colour comes from the skin when one is applied, otherwise from the plain hint
     * background colour.
     */
    private ShadowBubbleDrawable createArrowBackground(int arrowOffsetX) {
        int arrowHeight = AppUtils.dpToPx(context, 4f);
        @ColorInt int bgColor = SkinManager.getInstance().isSkinApplied() ? AppUtils.getThemeColor(context, R.color.skin_color_add_record_option_bg) : ContextCompat.getColor(context, R.color.color_first_record_hint_bg);
        int cornerRadius = AppUtils.dpToPx(getContext(), 6f);
        ShadowBubbleDrawable background = new ShadowBubbleDrawable(context, bgColor, cornerRadius, false);
        background.setArrow(true, 0);
        return background;
    }

    /**
     * Places the arrow by column (adapter position modulo 5). Column 0 puts it at a quarter of the
     * hint width, column 4 at three quarters, and any other column at half. For example, w = 200
     * at position 7 gives column 2 and an arrow at 100. Dismissing this last hint turns the flag
     * off.
     */
    private void showAddIconHint(BillTypeViewHolder holder) {
        String msg = "这里可添加自定义图标哦";
        TextView hintView = createHintView(msg);
        int w = hintView.getMeasuredWidth();
        int arrowOffset;
        int column = holder.getAdapterPosition() % 5;
        if (column == 0) {//偏左
            arrowOffset = w / 4;
        } else if (column == 4) {//偏右
            arrowOffset = w * 3 / 4;
        } else {//居中
            arrowOffset = w / 2;
        }
        int popupOffset = -w / 2 + holder.itemView.getWidth() / 2;
        PopupWindow hintPopup = createHintPopup(hintView, arrowOffset);
        hintPopup.showAsDropDown(holder.itemView, popupOffset, 10);
        hintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PrefUtils.putValue(context, FIRST_EDIT_HINT_KEY, false);
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        dismissEditPopup();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * The icon is reset first because holders are recycled and may carry another row's state.
     */
    public void bindHolder(BillTypeViewHolder holder, int position) {
        holder.icon.reset();
        if (getItemViewType(position) == TYPE_ADD_BUTTON) {
            holder.nameText.setText("添加");
            holder.icon.setImageResource(R.drawable.ic_add);
            int secondTextColor = SkinManager.getInstance().getResources().getColor("skin_color_text_second");
            holder.icon.setImageColor(secondTextColor);
            holder.icon.refresh();
            holder.deleteBadge.setVisibility(View.INVISIBLE);
        } else {
            UserBillType billType = items.get(position);
            holder.nameText.setText(billType.getName());
            JZImageView.ImageStateBuilder stateBuilder = new JZImageView.ImageStateBuilder()
                    .setIcon(billType.getIcon());
            // In edit mode no row shows the selection border, and the delete badge is visible on
            // every category.
            if (editMode == 1) {
                stateBuilder.setColor(billType.getColor());
                holder.deleteBadge.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(skin.getColor("skin_color_text_primary"));
            } else {
                if (position == selectedPosition) {
                    int color;
                    // The name takes the item's colour, with a '#' added when it is missing, so
                    // "ff8800" parses as "#ff8800". An empty or unparsable colour falls back to
                    // the skin's primary text colour.
                    if (TextUtils.isEmpty(billType.getColor())) {
                        color = skin.getColor("skin_color_text_primary");
                    } else {
                        try {
                            String colorStr = billType.getColor();
                            if (!colorStr.startsWith("#")) {
                                colorStr = "#" + colorStr;
                            }
                            color = Color.parseColor(colorStr);
                        } catch (Exception e) {
                            color = skin.getColor("skin_color_text_primary");
                        }
                    }
                    holder.nameText.setTextColor(color);
                    stateBuilder.setColor(billType.getColor())
                            .setBorderColor(billType.getColor());
                } else {
                    holder.nameText.setTextColor(skin.getColor("skin_color_text_primary"));
                    stateBuilder.setColor(billType.getColor());
                }
                holder.deleteBadge.setVisibility(View.INVISIBLE);
            }
            holder.icon.setImageState(stateBuilder);
        }
    }

    /**
     * Debounces saves: each move cancels the pending save and restarts a 1500 ms wait. A burst of
     * drags therefore writes the order once, after the last move.
     */
    private void scheduleSaveOrder() {
        Handler handler = JZApp.getDefaultUIHandler();
        handler.removeCallbacks(saveOrderTask);
        handler.postDelayed(saveOrderTask, 1500);
    }

    /**
     * The DAO update is composed onto the app's worker/UI thread switch. Only a successful update
     * count is handled here, and it is logged.
     */
    private void saveOrder(List<UserBillType> orderList) {
        DaoManager2.getInstance().getUserBillTypeDao().updateBillTypeOrder(JZApp.getAppContext(), orderList)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        log.info("saveOrder ok, change count %d", integer);
                    }
                });
    }

    /**
     * Rejects any move that involves the add tile, whose position equals items.size(), so it stays
     * last.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition >= items.size() || toPosition >= items.size()) {
            return false;
        }
        if (super.onItemMove(fromPosition, toPosition)) {
            if (selectedPosition == fromPosition) {
                selectedPosition = toPosition;
            } else if (fromPosition < toPosition && selectedPosition > fromPosition && selectedPosition <= toPosition) {
                // The items between the two positions shift by one, so the selection follows its item.
                selectedPosition--;
            } else if (fromPosition > toPosition && selectedPosition >= toPosition && selectedPosition < fromPosition) {
                // Moving up shifts the rows from toPosition up to fromPosition - 1 down by one.
                // For example, moving 5 to 2 with row 3 selected leaves the selection at 4.
                selectedPosition++;
            }
            scheduleSaveOrder();
            return true;
        }
        return false;
    }

    /**
     * The item leaves the list right away, while the database delete runs on the worker scheduler
     * without waiting for it.
     */
    private void deleteItem(int position) {
        if (position < 0 || position >= items.size()) {
            log.error("deleteItem with illegal position->%d", position);
            return;
        }
        UserBillType user = items.remove(position);
        DaoManager2.getInstance().getUserBillTypeDao().deleteBillType(context, user)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        log.info("deleteItem ok");
                    }
                });
        notifyItemRemoved(position);
        if (selectedPosition == position) {
            // Resetting to -1 first stops setSelectedPosition from redrawing or reading the colour
            // of the removed index. The first row is selected next, or -1 when the list is empty.
            selectedPosition = -1;
            if (items.size() > 0) {
                setSelectedPosition(0);
            } else {
                setSelectedPosition(-1);
            }
        }
    }

    /**
     * The adapter's context must be an Activity. The edit screen is started for result with
     * request code 53, the same code the add tile uses.
     */
    private void editItem(int position) {
        if (position < 0 || position >= items.size()) {
            log.error("Modify item with illegal position->%d", position);
            return;
        }
        UserBillType user = items.get(position);
        Activity activity = (Activity) getContext();
        activity.startActivityForResult(AddUserBillTypeActivity.createIntent(activity, user), 53);
    }

    @Override
    public int getItemCount() {
        // The extra row is the add tile, so an empty list still shows one row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_ITEM : TYPE_ADD_BUTTON;
    }

    @Override
    public BillTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_charge_category_item, parent, false);
        final BillTypeViewHolder holder = new BillTypeViewHolder(this, view);
        if (viewType == TYPE_ADD_BUTTON) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracked event is chosen by billKind: 0 gives one event name, and any
                    // other value gives the other.
                    if (billKind == 0) {
                        EventTracker.trackEvent(JZApp.getAppContext(), "add_record_bill_in", "记一笔-添加收入类别");
                    } else {
                        EventTracker.trackEvent(JZApp.getAppContext(), "add_record_bill_out", "记一笔-添加支出类别");
                    }
                    setEditMode(0);
                    JZApp.getEBus().post(new BillListRefreshEvent());
                    ((Activity) context).startActivityForResult(AddUserBillTypeActivity.createIntent(getContext(), billKind), 53);
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside edit mode a tap selects the row. In edit mode the row is scrolled
                    // into view, and the popup is posted so it anchors to the badge after layout.
                    // NO_POSITION guards against a holder that is being removed.
                    int position = holder.getAdapterPosition();
                    if (editMode != 1) {
                        setSelectedPosition(position);
                    } else if (position != RecyclerView.NO_POSITION) {
                        //滚动到对应Item
                        recyclerView.scrollToPosition(position);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                showEditPopup(holder);
                            }
                        });
                    }
                }
            });
            // An oval in the divider colour that showEditPopup tints while the menu is open.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(SkinManager.getInstance().getResources().getColor("skin_color_divider"));
            holder.deleteBadge.setBackgroundDrawable(drawable);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BillTypeViewHolder holder, int i) {
        bindHolder(holder, i);
    }

    @Override
    public void onViewDetachedFromWindow(final BillTypeViewHolder holder) {
        detachHolder(holder);
    }

    public void detachHolder(BillTypeViewHolder holder) {
        holder.itemView.animate().cancel();
        super.onViewDetachedFromWindow(holder);
    }


    @Override
    public void onBindViewHolder(BillTypeViewHolder holder, int i, List<Object> objects) {
        bindHolderWithPayloads(holder, i, objects);
    }

    /**
     * The bind goes to the base class first. Only position 2 with a first payload of "showHint" on
     * a category row opens the hint, and it is posted so the anchor has been laid out.
     */
    public void bindHolderWithPayloads(final BillTypeViewHolder holder, final int position, final List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if (position == 2 && payloads.size() > 0 && "showHint".equals(payloads.get(0))) {
            if (getItemViewType(position) == TYPE_ITEM) {
                //首次才显示
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        showFirstEditHint(holder);
                    }
                });
            }
        }
    }

    /**
     * Holds the row's icon, name and delete badge, and keeps a reference to the owning adapter for
     * edit-mode changes.
     */
    static class BillTypeViewHolder extends BaseViewHolder {
        final JZImageView icon;
        final TextView nameText;
        final ImageView deleteBadge;
        private BillTypeAdapter4 adapter3;

        public BillTypeViewHolder(BillTypeAdapter4 adapter, View v) {
            super(adapter, v);
            adapter3 = adapter;
            icon = (JZImageView) v.findViewById(R.id.category_img);
            nameText = (TextView) v.findViewById(R.id.category_name);
            deleteBadge = (ImageView) v.findViewById(R.id.category_delete);
        }

        @Override
        public void onItemSelected() {
            if (getItemViewType() != TYPE_ADD_BUTTON) {
                icon.setFill(Color.parseColor("#dddddd"), false);
                deleteBadge.setVisibility(View.INVISIBLE);
                if (adapter3.getEditMode() != 1) {
                    adapter3.setEditModeAt(1, getAdapterPosition());
                    JZApp.getEBus().post(new BillListRefreshEvent());
                }
                EventTracker.trackEvent(JZApp.getAppContext(),"bill_type_edit","记一笔长按编辑");
            }
        }
    }
}
