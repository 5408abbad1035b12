/*
 * Shows a ledger list: day header rows (type 0) carrying a GroupSummary, charge rows (types 1 and
 * 2) and one footer row placed after the last item. Three index fields, selectedPosition,
 * previousPosition and animPosition, decide which charge row shows its edit and delete buttons and
 * which rows expand or collapse; leftPosition and rightPosition trigger pop-in and slide-out
 * animations. Each animation callback resets its indexes, so an animation plays once. Deleting a
 * charge edits the in-memory rows and the day summary first, then deletes the record in the
 * background. Binding a row near the end asks the load-more callback for more data through
 * updateLoadingMore.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.LoadMoreController;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.ToastCompat;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Date;
import java.util.List;

/**
 * Row indexes 0 to size-1 map to getItems(); index size is the footer, which has no backing item.
 */
public class AccountMainListAdapter extends SimpleListAdapter<ChargeListItem> {

    public static final String TAG = "AccountMainListAdapter";

    private LoadMoreController.LoadMoreCallback listener;

    /**
     * Row indexes for a one-shot pop-in (left) or slide-out (right) animation; -1 means none, and
     * setting one resets the other to -1.
     */
    private int leftPosition = -1;
    private int rightPosition = -1;

    /**
     * animPosition is the row to expand, previousPosition the row to collapse and selectedPosition
     * the row with visible edit and delete buttons; -1 means no row.
     */
    private int animPosition = -1;
    private int previousPosition = -1;
    private int selectedPosition = -1;

    private Logger2 logger = new Logger2();

    /**
     * Read and written through the load-more accessors; marked volatile so a change made on one
     * thread is seen by others.
     */
    private volatile boolean loadMoreEnabled = false;
    private volatile boolean loadingMore = false;
    private Transformation cornerTransform;

    public AccountMainListAdapter(Context context) {
        super(context);
        // Corner radius of 3 dp converted to pixels with the screen density, for example 6 px at
        // density 2.
        cornerTransform = new PicassoTransforms.SquareTransformation(3 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void addItems(List<ChargeListItem> items, boolean top) {
        // When adding at the top, new items are dropped if the current last item is not older than
        // the new last item. With an empty current list the new items are always added.
        boolean add = true;
        // The check runs only for inserts at the top with a non-empty list; bottom inserts and
        // empty or null lists go straight to the superclass.
        if (top && items != null && items.size() > 0) {
            List<ChargeListItem> currentItems = getItems();
            ChargeListItem last = currentItems.isEmpty() ? null : currentItems.get(currentItems.size() - 1);
            ChargeListItem newLast = items.get(items.size() - 1);
            if (last != null && last.item != null && newLast.item != null) {
                // Example: current last dated 10:00 and new last dated 10:00 or later gives equal
                // or smaller current time, so the whole batch is skipped.
                if (last.item.getDate().getTime() <= newLast.item.getDate().getTime()) {
                    add = false;
                }
            }
        }
        if (add)
            super.addItems(items, top);
    }

    public void setLeftPosition(int leftPosition) {
        this.leftPosition = leftPosition;
        this.rightPosition = -1;
        notifyDataSetChanged();
    }

    public void setRightPosition(int rightPosition) {
        this.rightPosition = rightPosition;
        this.leftPosition = -1;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Removes one charge row at once, adjusts its day header, then deletes the stored record; the
     * list is not restored if the database call fails.
     */
    private void deleteCharge(int position) {
        final List<ChargeListItem> items = getItems();
        // Position 0 is rejected along with out-of-range positions, and a day header row cannot be
        // deleted this way.
        if (position <= 0 || position >= items.size()) {
            logger.error("deleteItem with invalidate position !");
            return;
        }
        ChargeListItem chargeListItem = items.get(position);
        if (chargeListItem.type == 0) {
            logger.error("deleteItem with invalidate position ! 删除日节点？？？");
            return;
        }
        // Walks back to the nearest type 0 row, which is the header whose summary covers this
        // charge.
        int dateNode = position;
        while (dateNode >= 0 && items.get(dateNode).type != 0) {
            dateNode--;
        }
        if (dateNode < 0) {
            logger.error("deleteItem, dayNode not found !");
            return;
        }

        final String id = chargeListItem.item.getChargeId();
        final ChargeItemData item = chargeListItem.item;
        GroupSummary summary = items.get(dateNode).summary;
        // When this is the day's only charge, the header goes too. The charge is removed first:
        // dateNode is lower than position, so removing position leaves dateNode's index unchanged.
        if (summary.getCount() == 1) {
            items.remove(position);
            items.remove(dateNode);
        } else {
            items.remove(position);
            double value = summary.getValue();
            // Type 0 subtracts the amount and other types add it back; for example value 100,
            // incomeType 0, money 30 gives 70, and the count drops by one.
            value += (item.getIncomeType() == 0 ? (-item.getMoney()) : item.getMoney());
            summary.setValue(value);
            summary.setCount(summary.getCount() - 1);
        }

        // clearSelection also calls notifyDataSetChanged, which redraws the list without the
        // removed rows and hides the buttons of the row that moves into the freed index.
        clearSelection();

        // The record is deleted by id on the thread setup from workerSThreadChange; the list has
        // already changed, so a failure only logs and shows a toast.
        DaoManager2.getInstance().getUserChargeDao().deleteChargeById(getContext(), id).compose
                (JZApp.workerSThreadChange()).subscribe(new io.reactivex.functions.Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // A positive count means a row was deleted; only then is the change event posted
                // and a delayed sync requested.
                if (integer > 0) {
                    //有记录被删除
                    //需要更新
                    JZApp.getEBus().post(new UserChargeParam(null,
                            2));
                    JZApp.doDelaySync();
                }
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws
                    Exception {
                logger.error("deleteChargeRecordById failed!",
                        throwable);
                ToastCompat.makeText(getContext()
                        .getApplicationContext(), "删除失败！", Toast
                        .LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the edit screen for a charge row; header and footer types return without action.
     */
    private void editCharge(int position) {
        ChargeListItem chargeListItem = getItems().get(position);
        if (chargeListItem.type != 1 && chargeListItem
                .type != 2) {
            return;
        }

        ChargeItemData item = chargeListItem.item;
        getContext().startActivity(AddRecordActivity.intentForCharge(getContext()
                , item.getChargeId()));

    }

    /**
     * Returns false and does nothing when the row is already selected. Otherwise the old selection
     * is kept in previousPosition so bindActions can collapse it while the new row expands.
     * Passing -1 collapses the current row and selects none.
     */
    public boolean selectPosition(int position) {
        if (selectedPosition == position) {
            return false;
        }
        previousPosition = selectedPosition;
        animPosition = position;
        selectedPosition = position;
        notifyDataSetChanged();
        return true;
    }

    public void clearSelection() {
        previousPosition = -1;
        animPosition = -1;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the load-more footer.
        return getItems().size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The footer index has no item, so null is returned for it.
        if (position >= getItems().size())
            return null;
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, matching hasStableIds returning false.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int i) {
        // Item types are expected to be 0, 1 or 2 and the footer is 3, all below getViewTypeCount,
        // so ListView only recycles views of the same type.
        if (i >= getItems().size()) {
            return 3;//Footer
        }
        return getItems().get(i).type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        // A recycled view already has the layout for this type, so inflation happens only for new
        // views.
        if (convertView == null) {
            switch (viewType) {
                case 0:
                    convertView = getInflater().inflate(R.layout
                            .view_main_accounting_item_node, parent, false);
                    break;
                case 1:
                    convertView = getInflater().inflate(R.layout
                            .view_main_accounting_item_in, parent, false);
                    AccountItemHolder inHolder = new
                            AccountItemHolder(convertView);
                    // Incoming and outgoing rows both store their holder under the same tag key,
                    // which is the key bindChargeItem reads for either type.
                    convertView.setTag(R.layout
                            .view_main_accounting_item_out, inHolder);
                    break;
                case 2:
                    convertView = getInflater().inflate(R.layout
                            .view_main_accounting_item_out, parent, false);
                    AccountItemHolder outHolder = new
                            AccountItemHolder(convertView);
                    convertView.setTag(R.layout
                            .view_main_accounting_item_out, outHolder);
                    break;
                case 3:
                    //Footer
                    FrameLayout layout = new FrameLayout
                            (getContext());
                    convertView = layout;
                    layout.setLayoutParams(new AbsListView
                            .LayoutParams(AbsListView.LayoutParams
                            .MATCH_PARENT, AbsListView
                            .LayoutParams.WRAP_CONTENT));
                    getInflater().inflate(R.layout
                            .load_more_footer, layout, true);
                    break;
                default:
                    throw new RuntimeException("Unknown type!->" + viewType);
            }
        }
        switch (viewType) {
            case 0:
                bindDayNode(convertView, position);
                break;
            case 1:
            case 2:
                bindChargeItem(convertView, position);
                break;
            case 3:
                bindLoadMoreFooter(convertView, position);
                break;
        }
        // A new listener is set on every bind because it captures this row's position and type.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewType == 2 || viewType == 1) {//收支条目
                    ChargeItemData item = getItems().get
                            (position).item;
                    getContext().startActivity(ChargeDetailActivity
                            .createIntent(getContext(), item.getChargeId()));
                }
                // Tapping any row other than the selected one clears the selection;
                // selectPosition(-1) returns false without redrawing when nothing was selected.
                if (position != selectedPosition)
                    selectPosition(-1);
            }
        });
        return convertView;
    }

    /**
     * Fills a day header with the summary name and signed money total.
     */
    private void bindDayNode(View convertView, int position) {
        GroupSummary summary = getItems().get(position).summary;
        String formatMoney = AppUtils.formatMoneyWithSeparatorAndSign
                (summary.getValue(), true, false);
        View rootNode = ViewCache.findCachedView(convertView, R.id
                .root_node);
        TextView totalEarn = (TextView) ViewCache.findCachedView
                (convertView, R.id.total_earn);
        TextView totalDate = (TextView) ViewCache.findCachedView
                (convertView, R.id.date);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) rootNode.getLayoutParams();
        // The first header is 65 dp high and later ones 50 dp.
        if (position == 0) {
            lp.height = AppUtils.dpToPx(getContext(), 65);
        } else {
            lp.height = AppUtils.dpToPx(getContext(), 50);
        }
        rootNode.setLayoutParams(lp);
        // With a negative total the name goes into the earnings view and the money into the date
        // view; otherwise the reverse.
        if (summary.getValue() < 0) {
            totalEarn.setText(summary.getName());
            totalDate.setText(formatMoney);
        } else {
            totalEarn.setText(formatMoney);
            totalDate.setText(summary.getName());
        }
    }

    private void bindLoadMoreFooter(View convertView, int position) {
        View footer = ViewCache.findCachedView(convertView, R.id
                .load_more_footer);
        // The footer content is visible only while load-more is enabled; otherwise it is GONE.
        footer.setVisibility(getLoadMoreEnabled() ? View.VISIBLE : View
                .GONE);
    }

    private void bindChargeItem(View convertView, final int position) {
        AccountItemHolder holder = (AccountItemHolder) convertView
                .getTag(R.layout.view_main_accounting_item_out);
        // Recycled views may keep an earlier animation state, which is reset before new data is
        // bound.
        ViewAnimations.resetViews(holder);
        final ChargeItemData item = getItems().get(position).item;
        assert item != null;
        holder.chargeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(item.getImagePath())) {
                    return;
                }
                getContext().startActivity(ChargeImageActivity
                        .createIntentFromItem(getContext(), item));
            }
        });

        View.OnClickListener clickCharge = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Charges of another user only open the detail screen; the current user's charges
                // toggle selection, which shows edit and delete.
                if (!JZApp.getCurrentUser()
                        .getUserId()
                        .equals(item.getUserId())) {//非当前用户的流水只查看详情
                    getContext().startActivity(ChargeDetailActivity
                            .createIntent(getContext(), item.getChargeId()));
                } else {
                    if (selectedPosition == position) {
                        selectPosition(-1);
                    } else {
                        selectPosition(position);
                    }
                }
            }
        };
        holder.typeImage.setOnClickListener(clickCharge);
        holder.typeImage.setBackgroundResource(R.drawable.list_selector_round);

        com.g.a.SkinResources skinResources = com.g.a.SkinManager.getInstance().getResources();
        int fillColor = skinResources.getColor
                ("skin_color_bt_fill");
        // A skin colour of -1 falls back to white.
        fillColor = (fillColor == -1 ? Color.WHITE : fillColor);
        int fgColor = Color.BLACK;
        // An unparsable or missing type colour leaves the icon black.
        try {
            fgColor = Color.parseColor(item.getTypeColor());
        } catch (Exception ignored) {
        }
        holder.typeImage.setImageState(new JZImageView
                .ImageStateBuilder().setImage(item.getTypeIcon())
                .setBgColor(fillColor).setImageColor(fgColor)
                .setStrokeColor(fgColor));

        // The type name and formatted amount are joined with no separator.
        String type = item.getTypeName() +
                AppUtils.formatMoneyWithSeparator(item.getMoney());
        holder.typeText.setText(type);
        int secondaryColor = skinResources.getColor
                ("skin_color_text_primary");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The location icon is an ImageSpan on a single space, tinted with the skin text colour;
        // the location text is not shown.
        if (!TextUtils.isEmpty(item.getLocation())) {
            Drawable drawable = getContext()
                    .getResources()
                    .getDrawable(R.drawable.ic_location);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth
                    (), drawable.getIntrinsicHeight());
            drawable.setColorFilter(secondaryColor, PorterDuff
                    .Mode.SRC_IN);
            SpannableString spanLocation = new SpannableString
                    (" ");
            ImageSpan imageSpan = new ImageSpan(drawable);
            spanLocation.setSpan(imageSpan, 0, 1, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spanLocation);
        }
        // The label is shown only for bookType 6 with a non-empty label.
        if (item.getBookType() == 6 && !TextUtils
                .isEmpty(item.getBookTypeLabel())) {
            SpannableString string = new SpannableString(item.getBookTypeLabel
                    ());
            ForegroundColorSpan foregroundColorSpan = new
                    ForegroundColorSpan(secondaryColor);
            string.setSpan(foregroundColorSpan, 0, string
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Parts are joined with " | " only after an earlier part, so a row with only a memo
            // has no leading separator.
            if (builder.length() > 0) {
                builder.append(" | ");
            }
            builder.append(string);
        }
        if (!TextUtils.isEmpty(item.getMemo())) {
            if (builder.length() > 0) {
                builder.append(" | ");
            }
            builder.append(item.getMemo());
        }
        holder.memoText.setText(builder);
        holder.memoText.setVisibility(builder.length() > 0 ?
                View.VISIBLE : View.GONE);

        //显示流水图片
        if (TextUtils.isEmpty(item.getImagePath())) {
            // Cancels any pending load for this recycled view so an earlier image cannot arrive
            // after it is hidden.
            Picasso.with(getContext()).cancelRequest(holder.chargeImage);
            holder.chargeImage.setImageResource(0);
            holder.chargeImage.setVisibility(View.GONE);
        } else {
            holder.chargeImage.setVisibility(View.VISIBLE);
            Picasso.with(getContext())
                    .load(ImageUtil.getImageUri(getContext(),
                            item.getImagePath()))
                    .transform(cornerTransform)
                    .fit()
                    .tag(TAG)
                    .noFade()
                    .into(holder.chargeImage);
        }
        // getCount() is item count plus 1, so with 10 items binding position 9 or later starts
        // loading more, and only when a load is not already running.
        if (getLoadMoreEnabled() && !getLoadingMore() && position >= (getCount()
                - 2)) {
            updateLoadingMore(true);
        }

        // The last item hides its divider but keeps its space.
        if (position == getItems().size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        // Only the selected row shows edit and delete; other rows drop the listeners so a recycled
        // view cannot act on an old position.
        if (selectedPosition == position) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCharge(position);
                }
            });
            holder.deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteCharge(position);
                        }
                    });
        } else {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);
        }

        bindActions(holder, position);

    }

    /**
     * Only one animation runs per row, chosen in this order: expand, collapse, pop-in, slide-out.
     */
    private void bindActions(AccountItemHolder holder, int position) {
        if (animPosition == position) {
            ViewAnimations.expand(holder, new Runnable() {
                @Override
                public void run() {
                    resetAnimPositions();
                }
            });
        } else if (previousPosition == position) {
            ViewAnimations.collapse(holder, new Runnable() {
                @Override
                public void run() {
                    resetAnimPositions();
                }
            });
        } else if (leftPosition == position) {
            ViewAnimations.popIn(holder, new Runnable() {
                @Override
                public void run() {
                    resetActionPositions();
                }
            });
        } else if (rightPosition == position) {
            ViewAnimations.slideOut(holder, new Runnable() {
                @Override
                public void run() {
                    resetActionPositions();
                }
            });
        }
    }

    private void resetActionPositions() {
        leftPosition = -1;
        rightPosition = -1;
    }

    private void resetAnimPositions() {
        this.animPosition = -1;
        this.previousPosition = -1;
    }

    /**
     * Date of the last row's charge; null when the list has no more than one row.
     */
    public Date getLastDate() {
        List<ChargeListItem> items = getItems();
        Date data = null;
        if (items.size() > 1)
            data = items.get(items.size() - 1).item.getDate();
        return data;
    }

    /**
     * Index of the charge row with the same charge id, skipping day headers; -1 when none matches.
     */
    public int findChargePosition(UserCharge userCharge) {
        List<ChargeListItem> items = getItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            ChargeListItem chargeListItem = items.get(i);
            if (chargeListItem.type == 0) {
                continue;
            }
            if (!chargeListItem.item.getChargeId().equals(userCharge
                    .getChargeId())) {
                continue;
            }
            return i;
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setListener(LoadMoreController.LoadMoreCallback
                                    listener) {
        this.listener = listener;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
        notifyDataSetChanged();
    }

    public boolean getLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    /**
     * When load-more is disabled the flag stays false. Requesting a load with a listener set
     * stores the listener's return value, so the flag shows whether a load actually began;
     * otherwise the given value is stored.
     */
    public void updateLoadingMore(boolean value) {
        if (!loadMoreEnabled) {
            loadingMore = false;
        } else {
            if (listener != null && value) {
                loadingMore = listener.loadMore();
            } else {
                loadingMore = value;
            }
        }
    }

    public boolean getLoadingMore() {
        return loadingMore;
    }

    /**
     * Child views of a charge row, looked up once when the row is inflated.
     */
    public static final class AccountItemHolder {
        final View itemView;
        final TextView memoText;
        final ImageView chargeImage;
        final JZImageView typeImage;
        final TextView typeText;
        final ImageView editButton;
        final ImageView deleteButton;
        final View bottomLine;

        AccountItemHolder(View view) {
            this.itemView = view;
            memoText = (TextView) view.findViewById(R.id.memo);
            chargeImage = (ImageView) view.findViewById(R.id.image);
            typeImage = (JZImageView) view.findViewById(R.id
                    .type_image);
            editButton = (ImageView) view.findViewById(R.id
                    .charge_edit);
            deleteButton = (ImageView) view.findViewById(R.id
                    .charge_delete);
            bottomLine = view.findViewById(R.id.line_bottom);
            typeText = (TextView) view.findViewById(R.id.type);
        }
    }
}
