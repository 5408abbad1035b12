/*
 * Renders a wish's charge history as a timeline with inline edit and delete. While the wish is
 * ongoing (status 0), the charges come first and a closing row shows the start date. Once the wish
 * ends, an end-date row is added on top. On an ongoing wish, tapping a charge row calls
 * selectPosition, which records the rows to expand and collapse. The next getView pass then
 * animates the edit and delete buttons in or out. Delete removes the charge, persists it and
 * broadcasts the new balance; edit opens WishSaveMoneyActivity.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.event.WishParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.wish.WishDetailActivity;
import com.lormevio.accounting.jz.wish.WishSaveMoneyActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ToastCompat;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

public class WishChargeAdapter extends SimpleListAdapter<WishCharge> {

    /**
     * Formats dates as a two-digit year, month and day joined by dots.
     */
    private SimpleDateFormat dateFormat;
    /**
     * expandingPosition and collapsingPosition name the rows whose buttons should animate in or
     * out on their next bind. selectedPosition names the row showing the buttons. For each, -1
     * means none.
     */
    private int expandingPosition;
    private int collapsingPosition;
    private int selectedPosition;
    private Wish wish;
    /**
     * Amount currently saved toward the wish. It is passed to the edit screen, and it is checked
     * and adjusted when a charge is deleted.
     */
    private double balance;

    /**
     * Leaves wish null and balance 0, while getCount and getView both read the wish's status.
     */
    public WishChargeAdapter(Context context) {
        super(context);
        dateFormat = new SimpleDateFormat("yy.MM.dd", Locale.CHINA);
        expandingPosition = -1;
        collapsingPosition = -1;
        selectedPosition = -1;
    }

    public WishChargeAdapter(Context context, Wish wish, double balance) {
        super(context);
        dateFormat = new SimpleDateFormat("yy.MM.dd", Locale.CHINA);
        this.wish = wish;
        this.balance = balance;
        expandingPosition = -1;
        collapsingPosition = -1;
        selectedPosition = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int position1 = position;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_wish_charge_list_item, parent, false);
            // The holder is stored under the layout id as its key, which keeps it apart from the
            // view's plain tag. setTag with a key needs a resource id.
            convertView.setTag(R.layout.view_wish_charge_list_item, new WishChargeViewHolder(convertView));
        }
        WishChargeViewHolder holder = (WishChargeViewHolder) convertView.getTag(R.layout.view_wish_charge_list_item);
        View lineUp = holder.lineUp;
        ViewGroup.LayoutParams params = lineUp.getLayoutParams();
        // The first row's upper line is 54dp, twice the 27dp of other rows. The last row hides its
        // lower line, so the line ends at that row.
        params.height = position == 0 ? AppUtils.dpToPx(getContext(), 54) : AppUtils.dpToPx(getContext(), 27);
        lineUp.setLayoutParams(params);
        holder.lineDown.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        TextView typeMoney = holder.typeMoney;
        TextView date = holder.date;
        TextView memo = holder.memo;
        // Alpha is reset because a reused view may still hold the 0 alpha left by showEditButtons.
        typeMoney.setAlpha(1.0F);
        date.setAlpha(1.0F);
        memo.setAlpha(1.0F);
        // An ended wish has an extra row at the top. Position 0 shows the completion label when
        // status is 1 and the termination label otherwise, together with the end date.
        if (!isWishOngoing()) {
            if (position == 0) {
                if (wish.getStatus() == 1) {
                    typeMoney.setText("完成心愿");
                } else {
                    typeMoney.setText("终止心愿");
                }
                date.setText(dateFormat.format(wish.getEndDate()));
                memo.setText("");
            } else if (position == getCount() - 1) {
                typeMoney.setText("许下心愿");
                date.setText(dateFormat.format(wish.getStartDate()));
                memo.setText("");
            } else {
                // Charges are shifted down by the top row. With 3 charges the count is 5, rows 1
                // to 3 map to items 0 to 2, and row 4 is the start row.
                WishCharge charge = getItems().get(position - 1);
                double money = charge.getMoney();
                // Type 0 is money put in and shows a plus sign; any other type shows a minus sign.
                if (charge.getType() == 0) {
                    typeMoney.setText("+".concat(AppUtils.formatMoneyWithSeparator(money)));
                } else {
                    typeMoney.setText("-".concat(AppUtils.formatMoneyWithSeparator(money)));
                }
                date.setText(dateFormat.format(charge.getBillDate()));
                memo.setText(charge.getMemo());
            }
        } else {
            if (position == getCount() - 1) {
                typeMoney.setText("许下心愿");
                date.setText(dateFormat.format(wish.getStartDate()));
                memo.setText("");
            } else {
                // Here rows map straight to items. With 3 charges the count is 4, and row 3 is the
                // start row.
                WishCharge charge = getItems().get(position);
                double money = charge.getMoney();
                if (charge.getType() == 0) {
                    typeMoney.setText("+".concat(AppUtils.formatMoneyWithSeparator(money)));
                } else {
                    typeMoney.setText("-".concat(AppUtils.formatMoneyWithSeparator(money)));
                }
                date.setText(dateFormat.format(charge.getBillDate()));
                memo.setText(charge.getMemo());
            }
        }
        // Only the selected row gets button listeners. Other rows clear theirs, so a reused view
        // does not act on a position it no longer shows.
        if (selectedPosition == position) {
            holder.chargeEdit.setVisibility(View.VISIBLE);
            holder.chargeDelete.setVisibility(View.VISIBLE);
            holder.chargeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCharge(position1);
                }

            });
            holder.chargeDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCharge(position1);
                }
            });
        } else {
            holder.chargeEdit.setVisibility(View.INVISIBLE);
            holder.chargeDelete.setVisibility(View.INVISIBLE);
            holder.chargeEdit.setOnClickListener(null);
            holder.chargeDelete.setOnClickListener(null);
        }
        // Only charge rows of an ongoing wish can be selected here, so a selection made by tapping
        // is also an index into getItems(). editCharge and deleteCharge rely on that. Tapping the
        // selected row deselects it.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean clickable;
                if (!isWishOngoing()) {
                    clickable = false;
                } else if (position1 == getCount() - 1) {
                    clickable = false;
                } else {
                    clickable = true;
                }
                if (clickable) {
                    if (selectedPosition == position1) {
                        selectPosition(-1);
                    } else {
                        selectPosition(position1);
                    }
                }
            }
        });
        // Runs after the state above is bound, so an expand or collapse animation starts from the
        // bound values.
        animateItem(holder, position);
        return convertView;
    }

    /**
     * isIncome is true for type 0 charges. The selection is cleared 500ms later on the UI handler,
     * after the edit screen's launch has begun.
     */
    private void editCharge(int position1) {
        WishCharge charge = getItems().get(position1);
        boolean isIncome = charge.getType() == 0;
        Context context = getContext();
        context.startActivity(WishSaveMoneyActivity.createIntent(context, wish, balance, charge, isIncome, WishDetailActivity.class.getName()));
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearSelection();
            }
        }, 500);
    }

    /**
     * A deposit whose removal would take the balance below zero is refused with a toast. For
     * example, a balance of 100 and a deposit of 150 give -50. Withdrawals skip this check.
     */
    private void deleteCharge(int position1) {
        List<WishCharge> items = getItems();
        final WishCharge charge = items.get(position1);
        if (charge.getType() == 0) {
            double wishMoneyDif = balance - charge.getMoney();
            if (wishMoneyDif < 0) {
                ToastCompat.makeText(getContext(), "删除该条存钱记录会使金额为负哦", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The charge leaves the list and the selection is cleared before the database write runs
        // on a worker thread, so the row disappears at once.
        items.remove(charge);
        clearSelection();
        DaoManager2.getInstance().getWishChargeDao().insertWishCharge(getContext(), JZApp.getCurrentUser().getUserId(), charge, 2)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onDeleteResult(integer);
                    }

                    private void onDeleteResult(Integer integer) throws Exception {
                        // On a positive result, the removed charge is reversed in the balance.
                        // Deleting a 30 withdrawal from 100 gives 130, and deleting a 30 deposit
                        // gives 70. The new balance is then posted with the wish as a WishParam.
                        if (integer > 0) {
                            ToastCompat.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            if (charge.getType() == 0) {
                                balance = balance - charge.getMoney();
                            } else {
                                balance = balance + charge.getMoney();
                            }
                            JZApp.getEBus().post(new WishParam(new WishData(wish, balance), false, WishDetailActivity.class.getName()));
                        }
                    }
                });
    }

    /**
     * Resets all three positions, so the next bind shows every row collapsed and plays no
     * animation.
     */
    public void clearSelection() {
        expandingPosition = -1;
        collapsingPosition = -1;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * The old selection becomes the collapsing row and the new one the expanding row. For example,
     * with 2 selected, choosing 4 collapses 2 and expands 4, while passing -1 only collapses.
     * Returns false and animates nothing when the position is already selected.
     */
    public boolean selectPosition(int position) {
        //No actual change, do not animate
        if (selectedPosition == position) {
            return false;
        }
        collapsingPosition = selectedPosition;
        expandingPosition = position;
        selectedPosition = position;
        notifyDataSetChanged();
        return true;
    }

    /**
     * Both animating positions are cleared when either animation ends, so a later rebind of the
     * row, such as on scroll, does not replay it.
     */
    private void animateItem(final WishChargeViewHolder holder, int position) {
        if (expandingPosition == position) {
            showEditButtons(holder, new Runnable() {
                @Override
                public void run() {
                    resetAnimatingPositions();
                }
            });
        } else if (collapsingPosition == position) {
            hideEditButtons(holder, new Runnable() {
                @Override
                public void run() {
                    resetAnimatingPositions();
                }
            });
        }
    }

    private void resetAnimatingPositions() {
        expandingPosition = -1;
        collapsingPosition = -1;
    }

    @Override
    public int getCount() {
        // Adds one row for the start entry while the wish is ongoing, and two rows, for start and
        // end, once it has ended.
        return isWishOngoing() ? getItems().size() + 1 : getItems().size() + 2;
    }

    private boolean isWishOngoing() {
        return wish.getStatus() == 0;
    }

    /**
     * The buttons appear at the date node's x, transparent and disabled. Over 200ms they slide
     * back to their laid-out place and fade in while the three texts fade out. They are enabled
     * only when the set ends, so they cannot be tapped mid-slide.
     */
    static void showEditButtons(final WishChargeViewHolder holder, final Runnable onEnd) {
        float dist = holder.dateNode.getX();
        holder.chargeEdit.setVisibility(View.VISIBLE);
        holder.chargeDelete.setVisibility(View.VISIBLE);
        holder.chargeEdit.setEnabled(false);
        holder.chargeDelete.setEnabled(false);
        ViewCompat.setAlpha(holder.chargeEdit, 0.0F);
        ViewCompat.setAlpha(holder.chargeDelete, 0.0F);
        ViewCompat.setX(holder.chargeEdit, dist);
        ViewCompat.setX(holder.chargeDelete, dist);
        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(holder.typeMoney).alpha(0.0F))
                .play(ViewCompat.animate(holder.memo).alpha(0.0F))
                .play(ViewCompat.animate(holder.date).alpha(0.0F))
                .play(ViewCompat.animate(holder.chargeEdit).alpha(1.0F).translationX(0.0F))
                .play(ViewCompat.animate(holder.chargeDelete).alpha(1.0F).translationX(0.0F));
        animatorSet.setDuration(200L);
        animatorSet.setListener(new AnimationEndListener(){
            @Override
            public void onAnimationEnd(View view) {
                holder.chargeEdit.setEnabled(true);
                holder.chargeDelete.setEnabled(true);
                animatorSet.setListener(null);
                onEnd.run();
            }
        });
        animatorSet.start();
    }

    static void hideEditButtons(final WishChargeViewHolder holder, final Runnable onEnd) {
        holder.chargeEdit.setVisibility(View.VISIBLE);
        holder.chargeDelete.setVisibility(View.VISIBLE);
        holder.chargeEdit.setEnabled(false);
        holder.chargeDelete.setEnabled(false);
        ViewCompat.setTranslationX(holder.chargeEdit, 0.0F);
        ViewCompat.setTranslationX(holder.chargeDelete, 0.0F);
        ViewCompat.setAlpha(holder.typeMoney, 0.0F);
        ViewCompat.setAlpha(holder.memo, 0.0F);
        ViewCompat.setAlpha(holder.date, 0.0F);
        // This is the reverse slide. A translationX of dist minus the button's left puts the
        // button at the node's x; for example, a node at 40 and a left of 300 give -260. The texts
        // fade from 0 back to full, and the buttons end invisible.
        float dist = holder.dateNode.getX();
        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(holder.typeMoney).alpha(1.0F))
                .play(ViewCompat.animate(holder.memo).alpha(1.0F))
                .play(ViewCompat.animate(holder.date).alpha(1.0F))
                .play(ViewCompat.animate(holder.chargeEdit).alpha(0.0F).translationX(dist - (float)holder.chargeEdit.getLeft()))
                .play(ViewCompat.animate(holder.chargeDelete).alpha(0.0F).translationX(dist - (float)holder.chargeDelete.getLeft()));
        animatorSet.setDuration(200L);
        animatorSet.setListener(new AnimationEndListener(){
            @Override
            public void onAnimationEnd(View view) {
                holder.chargeEdit.setVisibility(View.INVISIBLE);
                holder.chargeDelete.setVisibility(View.INVISIBLE);
                animatorSet.setListener(null);
                onEnd.run();
            }
        });
        animatorSet.start();
    }

    /**
     * Empty ViewPropertyAnimatorListener, so the animators above override only onAnimationEnd.
     */
    private static class AnimationEndListener implements ViewPropertyAnimatorListener {

        @Override
        public void onAnimationStart(View view) {

        }

        @Override
        public void onAnimationEnd(View view) {

        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }

    /**
     * Looks up the row's child views once, when the row is inflated, for reuse by getView.
     */
    public static final class WishChargeViewHolder {
        final View rootView;
        final View dateNode;
        final View lineUp;
        final View lineDown;
        final TextView date;
        final TextView typeMoney;
        final TextView memo;
        final ImageView chargeEdit;
        final ImageView chargeDelete;
        final View clickArea;

        WishChargeViewHolder(View rootView) {
            this.rootView = rootView;
            dateNode = rootView.findViewById(R.id.date_node);
            lineUp = rootView.findViewById(R.id.line_up);
            lineDown = rootView.findViewById(R.id.line_down);
            date = (TextView) rootView.findViewById(R.id.date);
            typeMoney = (TextView) rootView.findViewById(R.id.type_money);
            memo = (TextView) rootView.findViewById(R.id.memo);
            chargeEdit = (ImageView) rootView.findViewById(R.id.charge_edit);
            chargeDelete = (ImageView) rootView.findViewById(R.id.charge_delete);
            clickArea = rootView.findViewById(R.id.click_area);
        }
    }

}
