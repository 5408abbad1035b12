/*
 * Backs a list of recycle-bin records through getView. Each row gets a date header that is grouped
 * with the previous row by name, plus an icon, title and memo chosen by record type 0, 1 or 2,
 * which read the charge, fund account and books type respectively. In select mode a tap toggles
 * the record's rid in selectedRids and posts a RecycleBinChangeEvent. In normal mode a tap expands
 * at most one row, showing restore and delete buttons. Restore and delete go through the
 * recycle-bin DAO, and on success they remove the record and refresh the list. Restore
 * additionally triggers a delayed sync, a user update event and a once-per-process dialog.
 */
package com.lormevio.accounting.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.event.RecycleBinChangeEvent;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.reactivex.functions.Consumer;

public class RecycleBinAdapter extends SimpleListAdapter<BillRecord> {

    /**
     * Position of the single expanded row, or -1 when none is expanded.
     */
    private int expandedPosition = -1;
    private boolean selectMode;
    /**
     * Holds the rids of selected records; addItems clears it, so a selection never carries over to
     * newly loaded data.
     */
    private Set<String> selectedRids = new HashSet<>();
    private Logger2 logger = new Logger2();
    /**
     * Maps a books parent type to its short name with a fixed suffix; filled once in the
     * constructor.
     */
    private SparseArray<String> parentTypeNames = new SparseArray<>();
    private int imagePadding;
    /**
     * Today's date as yyyy-MM-dd, computed once at construction and compared with each record's
     * name in bindDateHeader.
     */
    private String today;
    /**
     * Static, so once the restore dialog has been shown it stays suppressed for every adapter
     * instance for the rest of the process.
     */
    private static boolean restoreDialogShown;



    public RecycleBinAdapter(Context context) {
        super(context);
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        imagePadding = context.getResources().getDimensionPixelOffset(R.dimen.bt_image_padding);
        // The two resource arrays are paired by index, so the name array must be at least as long
        // as the parent-type array, or the loop throws ArrayIndexOutOfBoundsException.
        int[] parentType = context.getResources().getIntArray(R.array.booksTypeName_short_parentType);
        String[] shortNames = context.getResources().getStringArray(R.array.booksTypeName_short);
        for (int i = 0; i < parentType.length; i++) {
            parentTypeNames.put(parentType[i], shortNames[i] + "账本");
        }
    }

    @Override
    public void addItems(List<BillRecord> items, boolean notify) {
        selectedRids.clear();
        super.addItems(items, notify);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Returns a read-only view over the live set, so it reflects later toggles without being
     * copied.
     */
    public Collection<String> getSelectedRids() {
        return Collections.unmodifiableCollection(selectedRids);
    }

    /**
     * 清除选中项。此方法不会通知监听者
     */
    public void clearSelection() {
        // Does nothing outside select mode, and posts no RecycleBinChangeEvent in either case.
        if (!selectMode)
            return;

        selectedRids.clear();
        notifyDataSetChanged();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_recycle_item, parent, false);
        }
        JZImageView icon = (JZImageView) ViewCache.findCachedView(convertView, R.id.recycle_icon);
        TextView title = (TextView) ViewCache.findCachedView(convertView, R.id.recycle_title);
        TextView memo = (TextView) ViewCache.findCachedView(convertView, R.id.recycle_memo);
        View arrow = ViewCache.findCachedView(convertView, R.id.recycle_arrow);
        View check = ViewCache.findCachedView(convertView, R.id.recycle_check);
        View extraLayout = ViewCache.findCachedView(convertView, R.id.recycle_extra_btn);
        View restoreButton = ViewCache.findCachedView(convertView, R.id.recycle_restore);
        View deleteButton = ViewCache.findCachedView(convertView, R.id.recycle_delete);
        final BillRecord record = getItems().get(position);
        bindDateHeader(position, convertView);
        bindIcon(record, icon);
        bindTitleAndMemo(record, title, memo);

        if (selectMode) {
            arrow.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
            extraLayout.setVisibility(View.GONE);
            // The check mark is a new oval drawable on each bind, filled with the skin's third
            // text colour when selected and the second otherwise.
            boolean selected = selectedRids.contains(record.getRecycleBin().getRid());
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(SkinManager.getInstance().getResources().getColor(selected ? "skin_color_text_third" : "skin_color_text_second"));
            gd.setShape(GradientDrawable.OVAL);
            check.setBackgroundDrawable(gd);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the record's rid, then posts the event so subscribers can re-read
                    // getSelectedRids, and redraws the check marks.
                    String rid = record.getRecycleBin().getRid();
                    if (selectedRids.contains(rid))
                        selectedRids.remove(rid);
                    else
                        selectedRids.add(rid);
                    JZApp.getEBus().post(new RecycleBinChangeEvent());
                    notifyDataSetChanged();
                }
            });
        } else {
            arrow.setVisibility(View.VISIBLE);
            check.setVisibility(View.GONE);
            // Only the expanded row shows the restore and delete buttons, and its arrow is rotated
            // 180 degrees.
            extraLayout.setVisibility(expandedPosition == position ? View.VISIBLE : View.GONE);
            if (expandedPosition == position) {
                arrow.setRotation(180);
                // The button listeners are attached only on the expanded row and capture this
                // row's record.
                restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventTracker.onEvent(getContext(), "Recycle_restore_click", "回收站-点击还原");
                        restoreItem(record);
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDelete(record);
                    }
                });
            } else {
                arrow.setRotation(0);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the expanded row collapses it, and tapping another row moves the
                    // expansion there (expanded 2, tap 5 makes it 5), so at most one row is open.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                    } else {
                        expandedPosition = position;
                    }
                    notifyDataSetChanged();
                }
            });

        }
        return convertView;
    }

    private void restoreItem(final BillRecord record) {
        // Restores by rid through the DAO with JZApp's transformer applied. On success the record
        // is removed from the list and the list redrawn; on failure the error is logged and a
        // toast shown.
        DaoManager2.getInstance().getRecycleBinDao().restoreRecycleBinItem(RecycleBinAdapter.this.getContext(),
                record.getRecycleBin().getRid())
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        EventTracker.onEvent(getContext(), "Recycle_restore_success", "回收站-还原成功");
                        ToastCompat.makeText(RecycleBinAdapter.this.getContext().getApplicationContext(), "恢复成功", Toast.LENGTH_SHORT).show();
                        RecycleBinAdapter.this.getItems().remove(record);
                        RecycleBinAdapter.this.notifyDataSetChanged();
                        // After a restore, a delayed sync is requested and the current user is
                        // posted so listeners refresh user data.
                        JZApp.doDelaySync();
                        // 回收站记录恢复成功，需要更新User参数
                        JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                        // Runs last, after the list update; it shows nothing if the dialog was
                        // already shown in this process.
                        showRestoredDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("restore recycleBin item failed!", throwable);
                        ToastCompat.makeText(RecycleBinAdapter.this.getContext().getApplicationContext(), "恢复出错", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void confirmDelete(final BillRecord record) {
        EventTracker.onEvent(getContext(), "recycle_shfit_del", "回收站-点击彻底删除");
        // Deletion only starts from the CodeVerifyDialog's delete button; tapping the row's delete
        // button just opens the dialog.
        new CodeVerifyDialog(getContext())
                .setDeleteButton(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventTracker.onEvent(getContext(), "recycle_dialog_delete", "回收站-点击验证码中删除");
                        deleteItem(record);
                    }
                })
                .show();
    }

    private void deleteItem(final BillRecord record) {

        // Permanently deletes this single rid for the current user; success removes the row
        // without a toast, and failure logs and shows a toast.
        DaoManager2.getInstance().getRecycleBinDao()
                .deleteRecycleBinRecords(RecycleBinAdapter.this.getContext(), JZApp.getCurrentUser().getUserId(),
                        new String[]{record.getRecycleBin().getRid()})
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        EventTracker.onEvent(getContext(), "recycle_delete_success", "回收站-删除成功");
                        RecycleBinAdapter.this.getItems().remove(record);
                        RecycleBinAdapter.this.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("deleteRecycleBinRecord item failed!", throwable);
                        ToastCompat.makeText(RecycleBinAdapter.this.getContext().getApplicationContext(), "删除出错", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * 绑定时间头
     */
    private void bindDateHeader(int position, View convertView) {
        BillRecord item = getItems().get(position);
        View divider = ViewCache.findCachedView(convertView, R.id.recycle_divider);
        View dividerGap = ViewCache.findCachedView(convertView, R.id.recycle_divider_gap);
        TextView dateView = (TextView) ViewCache.findCachedView(convertView, R.id.recycle_date);
        // The record's name serves as its date string; when it equals today it is replaced by a
        // today label.
        String date = item.getName();
        if (today.equals(date)) {
            date = "今天";
        } else {
            date = item.getName();
        }
        // header
        if (position > 0) {
            BillRecord prevItem = getItems().get(position - 1);
            if (prevItem.getName().equals(item.getName())) {
                divider.setVisibility(View.VISIBLE);
                dividerGap.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
            } else {
                dividerGap.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                dateView.setText(date);
            }
        } else {
            // Reached for the first row, so the gap above the header is hidden there.
            dividerGap.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            dateView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            dateView.setText(date);
        }

    }

    private void bindIcon(BillRecord record, JZImageView icon) {
        // Type 0 is a charge, coloured by its bill type; Color.parseColor throws
        // IllegalArgumentException on an unparseable colour string.
        switch (record.getRecycleBin().getType()) {
            case 0: {
                UserBillType bt = record.getCharge().getUserBillType();
                int color = Color.parseColor(bt.getColor());
                icon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                icon.setImageState(new JZImageView.ImageStateBuilder().imageName(bt.getIcon())
                        .strokeColor(color).imageColor(color));
            }
            break;
            case 1: {
                FundAccount fundAccount = record.getFundAccount();
                icon.setPadding(0, 0, 0, 0);
                String iconName = fundAccount.getIcon();
                // A fund-account icon is tinted with the theme's second text colour only when a
                // skin is applied; otherwise it is set by name alone.
                if (SkinManager.getInstance().isSkinApplied()) {
                    icon.setImageState(new JZImageView.ImageStateBuilder()
                            .imageName(iconName).imageColor(AppUtils.getThemeColor(getContext(), R.color.skin_color_text_second)));
                } else {
                    icon.setImageName(iconName);
                }
            }
            break;
            case 2: {
                BooksType booksType = record.getBooksType();
                String[] parentIcons = getContext().getResources().getStringArray(R.array.bookParentIcon);
                int color = Color.BLACK;
                // A books colour may be a comma-separated list, of which only the first entry is
                // used. An empty colour keeps black.
                if (!TextUtils.isEmpty(booksType.getColor())) {
                    if (booksType.getColor().contains(",")) {
                        String c[] = booksType.getColor().split(",");
                        color = AppUtils.parseColor(c[0]);
                    } else {
                        color = AppUtils.parseColor(booksType.getColor());
                    }
                }
                icon.setPadding(0, 0, 0, 0);
                // The parent type is used as an index into the bookParentIcon array, so it must
                // fall within that array's length.
                icon.setImageState(new JZImageView.ImageStateBuilder().imageName(parentIcons[booksType.getParentType()])
                        .imageColor(color));
            }
            break;
        }
    }

    private void bindTitleAndMemo(BillRecord record, TextView title, TextView memo) {
        switch (record.getRecycleBin().getType()) {
            case 0: {
                UserCharge charge = record.getCharge();
                // The title is the bill type name and the formatted amount, joined by a dash.
                title.setText(charge.getUserBillType().getName() + "-" + AppUtils.formatMoneyWithSeparator(charge.getMoney()));
                StringBuilder sb = new StringBuilder();
                // The memo is built from separator-joined parts: the note with a shared or
                // personal flag, the account name, the source id when billId has at least four
                // characters, and the memo in quotes.
                if (!TextUtils.isEmpty(record.getNote())) {
                    sb.append(record.getNote());
                    sb.append("(");
                    sb.append(record.isReimbursable() ? "共享" : "个人");
                    sb.append(")");
                    sb.append("  |  ");
                }
                sb.append(charge.getFundAccount().getAccountName());

                if (charge.getBillId() != null && charge.getBillId().length() >= 4) {
                    sb.append("  |  ");
                    sb.append(record.getSourceId());
                }

                if (!TextUtils.isEmpty(charge.getMemo())) {
                    sb.append("  |  \"");
                    sb.append(charge.getMemo());
                    sb.append("\"");
                }
                memo.setText(sb);
            }
            break;
            // For a fund account, the getCreateTime value is printed before the entry-count label,
            // and positive getLastModified, getDeleteTime and getSyncTime values each append a
            // label.
            case 1:
                title.setText(record.getFundAccount().getAccountName());
                // This sb is declared in case 1, but the switch body is a single scope, so case 2
                // reassigns it without declaring it.
                StringBuilder sb = new StringBuilder();
                sb.append(record.getCreateTime());
                sb.append("条流水");
                if (record.getLastModified() > 0) {
                    sb.append("  |  ");
                    sb.append("借贷");
                }
                if (record.getDeleteTime() > 0) {
                    sb.append("  |  ");
                    sb.append("周期记账");
                }
                if (record.getSyncTime() > 0) {
                    sb.append("  |  ");
                    sb.append("提醒");
                }
                memo.setText(sb);
                break;
            case 2:
                title.setText(record.getBooksType().getName());
                sb = new StringBuilder();
                // A parent type missing from parentTypeNames yields null, which StringBuilder
                // appends as the text "null".
                sb.append(parentTypeNames.get(record.getBooksType().getParentType()));
                sb.append("  |  ");
                sb.append(record.getCreateTime());
                sb.append("条流水");
                if (record.getDeleteTime() > 0) {
                    sb.append("  |  ");
                    sb.append("周期记账");
                }
                // A positive getServerId value appends a budget label.
                if (record.getServerId() > 0) {
                    sb.append("  |  ");
                    sb.append("预算");
                }
                memo.setText(sb);
                break;
        }
    }

    /**
     * 刚执行过恢复动作，弹出resume dialog。一次运行周期内只弹出一次
     */
    private void showRestoredDialog() {
        // The static flag limits the dialog to one showing per process, across all adapter
        // instances.
        if (restoreDialogShown)
            return;
        restoreDialogShown = true;
        // The dialog's reward view opens SupportUsActivity and records a tracking event.
        Dialog dialog = new Dialog(getContext(), R.style.dialog2);
        dialog.setContentView(R.layout.view_after_data_restored);
        View reward = dialog.findViewById(R.id.reward);
        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.onEvent(getContext(), "recycle_after_reward", "回收站-打赏");
                getContext().startActivity(new Intent(getContext(), SupportUsActivity.class));
            }
        });
        dialog.show();
    }

}
