/*
 * Shows a swipeable pager of charge images, one page per Parcelable in items, each with an image
 * area, a loading indicator and a detail panel. instantiateItem inflates the page, tags it with
 * its index, fills the panel through updateDetailMsgData and loads the image with Picasso, posting
 * a ChargeEvent when the load succeeds. Tapping an image flips the shared showDetail flag,
 * reapplies it to every page attached to the container and posts the item on the event bus.
 * UserCharge pages describe themselves, while UserImages pages of image type 1 or 2 read
 * detailItem, extraMoney and recordTypeName, so setDetailData must run before those pages are
 * built or refreshed.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.event.ChargeEvent;
import com.lormevio.accounting.event.ParcelableParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageViewer;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Logger2;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 收支图片预览的Adapter
 */

public class ChargeImageAdapter extends PagerAdapter {
    /**
     * Codes returned by getItemType; any other kind of item maps to -1 and gets no image URL and
     * no detail text.
     */
    private static final int TYPE_USER_CHARGE = 1;
    private static final int TYPE_IMAGE_TYPE_1 = 2;
    private static final int TYPE_IMAGE_TYPE_2 = 3;
    /**
     * The adapter keeps its own list; setItems copies into it rather than holding the caller's
     * list.
     */
    private List<Parcelable> items = new ArrayList<>();
    private Context context;
    /**
     * Shared by all pages, so a tap on any page changes the detail panel on every attached page;
     * starts visible.
     */
    private boolean showDetail = true;
    /**
     * Read only for image types 1 and 2: type 1 expects an ExpenseCharge and type 2 a LoanOwed,
     * and with any other object those fillers write nothing.
     */
    private Parcelable detailItem;//详情列表展示的item
    private String recordTypeName;//记录费用类型时 显示的type
    private Logger2 logger = new Logger2("ChargeImageAdapter");
    /**
     * Interest for loans, subsidy or bad debt for expenses; exactly 0.0 hides the related row.
     */
    private double extraMoney;

    public ChargeImageAdapter(Context context) {
        this.context = context;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    /**
     * A null list is ignored and the old pages stay; an empty list clears the pager.
     */
    public void setItems(List<Parcelable> items) {
        if (items == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so only pages built or refreshed afterwards show the new
     * values.
     */
    public void setDetailData(Parcelable detailItem, double money, String recordTypeName) {
        this.detailItem = detailItem;
        this.extraMoney = money;
        this.recordTypeName = recordTypeName;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public Parcelable getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Covers only the pages currently attached to the container, not every item; children without
     * a detail panel are skipped.
     */
    private void refreshDetailVisibility(ViewGroup container) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            View detailView = child.findViewById(R.id.charge_extra_msg);
            if (detailView != null) {
                if (showDetail) {
                    detailView.setVisibility(View.VISIBLE);
                    // Relies on the Integer tag set in instantiateItem to find the page's item
                    // again.
                    int itemIndex = (Integer) child.getTag();
                    updateDetailMsgData(child, items.get(itemIndex));
                } else {
                    detailView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Inflated without attaching so it can be added once below and removed as a unit in
        // destroyItem.
        final View root = LayoutInflater.from(context).inflate(R.layout.list_charge_image, container, false);
        final int selfIndex = position;
        root.setTag(selfIndex);
        final JZImageViewer imageViewer = root.findViewById(R.id.image_viewer);
        final View detailView = root.findViewById(R.id.charge_extra_msg);
        final View loadingView = root.findViewById(R.id.loading);
        final Parcelable item = items.get(position);
        // The detail panel is filled before the image request starts, so text appears while the
        // image is still loading.
        if (showDetail) {
            detailView.setVisibility(View.VISIBLE);
            updateDetailMsgData(root, item);
        } else {
            detailView.setVisibility(View.GONE);
        }
        final String imageUrl;
        // For type -1 the URL stays null and is still handed to ImageUtil and Picasso.
        int type = getItemType(item);
        switch (type) {
            case TYPE_USER_CHARGE:
                imageUrl = ((UserCharge) item).getImgUrl();
                break;
            case TYPE_IMAGE_TYPE_1:
            case TYPE_IMAGE_TYPE_2:
                UserImages userImages = (UserImages) item;
                imageUrl = userImages.getImageUrl();
                break;
            default:
                imageUrl = null;
                break;
        }
        Uri imageUri = ImageUtil.getImageUri(context, imageUrl);

        // Both outcomes hide the loading view; only success posts a ChargeEvent carrying this
        // page's position.
        Picasso.with(context).load(imageUri).into(imageViewer, new Callback() {
            @Override
            public void onSuccess() {
                loadingView.setVisibility(View.GONE);
                JZApp.getEBus().post(new ChargeEvent(position));
            }

            @Override
            public void onError() {
                loadingView.setVisibility(View.GONE);
            }
        });
        imageViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the shared flag and then refreshing the container updates this page and
                // its attached neighbours together.
                showDetail = !showDetail;
                refreshDetailVisibility(container);
                JZApp.getEBus().post(new ParcelableParam(item, false));
            }
        });
        container.addView(root);
        // The returned root is the page key; isViewFromObject matches it by identity.
        return root;
    }

    /**
     * UserCharge is tested first; a UserImages with image type 1 gives 2, type 2 gives 3, and any
     * other type or class gives -1.
     */
    private int getItemType(Parcelable item) {
        if (item instanceof UserCharge) {
            return TYPE_USER_CHARGE;
        } else if (item instanceof UserImages) {
            UserImages userImages = (UserImages) item;
            if (userImages.getImageType() == 1) {
                return TYPE_IMAGE_TYPE_1;
            } else if (userImages.getImageType() == 2) {
                return TYPE_IMAGE_TYPE_2;
            }
        }
        return -1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View root = (View) object;
        JZImageViewer imageViewer = root.findViewById(R.id.image_viewer);
        // Cancelling the pending Picasso request keeps a late load from being delivered into a
        // page that is being removed.
        Picasso.with(context).cancelRequest(imageViewer);
        container.removeView(root);
    }

    /**
     * Any exception while filling the panel is logged and swallowed, leaving fields set before it
     * in place and the rest unchanged.
     */
    private void updateDetailMsgData(View root, Parcelable item) {
        String type;
        try {
            TextView chargeMemo = root.findViewById(R.id.charge_memo);
            TextView chargeOne = root.findViewById(R.id.right_0);
            TextView chargeTwo = root.findViewById(R.id.right_1);
            TextView projectName = root.findViewById(R.id.right_2);
            TextView writeOff = root.findViewById(R.id.left_0);
            TextView accountBook = root.findViewById(R.id.left_1);
            TextView Member = root.findViewById(R.id.left_2);
            TextView writeOffDate = root.findViewById(R.id.left_3);
            // Hidden by default; only the settled-expense branch shows it again.
            writeOffDate.setVisibility(View.GONE);

            switch (getItemType(item)) {
                case ChargeImageAdapter.TYPE_USER_CHARGE:
                    UserCharge userCharge = (UserCharge) item;
                    UserBillType userBillType = userCharge.getUserBillType();
                    // Bill type 0 picks the first label; any other value picks the second, which
                    // is reused in the account row.
                    if (userBillType.getType() == 0) {
                        type = "收入";
                    } else {
                        type = "支出";
                    }

                    writeOff.setText(userBillType.getName() + "" + type + "：" + AppUtils.formatMoneyWithSeparator(userCharge.getMoney()) + "元");

                    //不是当前用户的记账时不显示账户
                    if (!TextUtils.equals(userCharge.getUserId(), JZApp.getCurrentUser().getUserId())) {
                        chargeOne.setVisibility(View.GONE);
                    } else {
                        chargeOne.setVisibility(View.VISIBLE);
                        // The same income or expense label prefixes the fund account name.
                        chargeOne.setText("" + type + "账户：" + userCharge.getFundAccount().getAccountName());
                    }
                    AccountBook book = userCharge.getAccountBook();
                    String accountType = book.isShareBook() ? "共享" : "个人";
                    accountBook.setText("账本：" + book.getName() + "(" + accountType + ")");

                    // A null member list shows a single fixed name; otherwise names are joined
                    // with spaces and the trailing space is dropped, so an empty list gives an
                    // empty string.
                    StringBuilder members = new StringBuilder();
                    if (userCharge.getMemberCharges() == null) {
                        members.append("我");
                    } else {
                        for (MemberCharge memberCharge : userCharge.getMemberCharges()) {
                            members.append(memberCharge.getMember().getName()).append(" ");
                        }
                        if (members.length() > 0) {
                            members.deleteCharAt(members.length() - 1);
                        }
                    }
                    Member.setText("成员：" + members.toString());
                    if (TextUtils.isEmpty(userCharge.getMemo())) {
                        chargeMemo.setVisibility(View.GONE);
                    } else {
                        chargeMemo.setVisibility(View.VISIBLE);
                        chargeMemo.setText("备注：" + userCharge.getMemo());
                    }
                    break;
                case ChargeImageAdapter.TYPE_IMAGE_TYPE_1:
                    // These branches ignore the page's own item and read detailItem, so every page
                    // of the same image type shows the same detail.
                    fillExpenseDetail(chargeOne, chargeTwo, projectName, writeOff, accountBook, Member, writeOffDate, chargeMemo);
                    break;
                case ChargeImageAdapter.TYPE_IMAGE_TYPE_2:
                    fillLoanDetail(chargeOne, chargeTwo, projectName, writeOff, accountBook, Member, chargeMemo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.d("updateDetailMsgData failed!", e);
        }

    }

    /**
     * Rows are reused by state: when settled, the interest goes in left_2 and the date in right_2;
     * when open, the date goes in left_2 and the interest in right_1. Type 0 and any other type
     * only swap the labels and the interest wording.
     */
    private void fillLoanDetail(TextView chargeOne, TextView chargeTwo, TextView projectName, TextView writeOff, TextView accountBook, TextView Member, TextView chargeMemo) {
        if (detailItem instanceof LoanOwed) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            LoanOwed loanOwed = (LoanOwed) detailItem;

            if (TextUtils.isEmpty(loanOwed.getMemo())) {
                chargeMemo.setVisibility(View.GONE);
            } else {
                chargeMemo.setText("备注：" + loanOwed.getMemo() + "");
            }

            //loanOwed.getType() == 0则为借款 否则为欠款
            if (loanOwed.getType() == 0) {
                writeOff.setText("被谁借款：" + loanOwed.getLenderOrBorrower());
                chargeOne.setText("借出账户：" + loanOwed.getTargetFund().getAccountName());
                // getIsEnd() == 1 marks a settled record, which also shows the settlement account.
                if (loanOwed.getIsEnd() == 1) {
                    accountBook.setText("借出款总额：" + AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney()));
                    setInterestRow(Member, true);
                    chargeTwo.setText("结清账户：" + loanOwed.getETargetFund().getAccountName());
                    setLoanDate(projectName, loanOwed, sdf, true);
                } else {
                    accountBook.setText("剩余借出款：" + AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney()));
                    setLoanDate(Member, loanOwed, sdf, false);
                    setInterestRow(chargeTwo, true);
                }
            } else {
                writeOff.setText("欠谁钱款：" + loanOwed.getLenderOrBorrower());
                chargeOne.setText("借入账户：" + loanOwed.getTargetFund().getAccountName());
                loanOwed.getRate();
                if (loanOwed.getIsEnd() == 1) {
                    accountBook.setText("欠款总额：" + AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney()));
                    setInterestRow(Member, false);
                    chargeTwo.setText("结清账户：" + loanOwed.getETargetFund().getAccountName());
                    setLoanDate(projectName, loanOwed, sdf, true);
                } else {
                    accountBook.setText("剩余欠款：" + AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney()));
                    setLoanDate(Member, loanOwed, sdf, false);
                    setInterestRow(chargeTwo, false);
                }
            }
        }
    }

    /**
     * Exact comparison with 0.0; isLoan picks the interest-income label, otherwise the
     * interest-expense label. For example, extraMoney 12.5 with isLoan true shows the income label
     * followed by the formatted 12.5.
     */
    private void setInterestRow(TextView target, boolean isLoan) {
        target.setVisibility(extraMoney == .0 ? View.GONE : View.VISIBLE);
        if (extraMoney != .0) {
            String tip = isLoan ? "利息收入：" : "利息支出：";
            target.setText(tip.concat(AppUtils.formatMoneyWithSeparator(extraMoney)));
        }
    }

    /**
     * Visibility depends only on whether the repay date is set; when it is set and isEnd is true,
     * the end date is printed with the settlement label instead.
     */
    private void setLoanDate(TextView target, LoanOwed loanOwed, SimpleDateFormat sdf, boolean isEnd) {
        if (loanOwed.getRecoverOrRePayDate() != null) {
            if (isEnd) {
                target.setText("结清日期：" + sdf.format(loanOwed.getEndDate()));
            } else {
                target.setText("还款日期：" + sdf.format(loanOwed.getRecoverOrRePayDate()));
            }
        }
        target.setVisibility(loanOwed.getRecoverOrRePayDate() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * When settled, the received amount is money plus extraMoney: money 100 and extra 20 give 120
     * with a subsidy row of 20, while extra -30 gives 70 with a bad-debt row of -30.
     */
    private void fillExpenseDetail(TextView chargeOne, TextView chargeTwo, TextView projectName, TextView writeOff, TextView accountBook, TextView Member, TextView writeOffDate, TextView chargeMemo) {
        // A fresh formatter is made on each call, so no formatter instance is shared between
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (detailItem instanceof ExpenseCharge) {//报销账户
            ExpenseCharge expenseCharge = (ExpenseCharge) detailItem;
            writeOff.setText("报销类型：" + recordTypeName);
            accountBook.setText("支出账户：" + expenseCharge.getPayFund().getAccountName());
            // A missing project shows a fixed placeholder instead of a name.
            String project = expenseCharge.getProject() == null ? "无" : expenseCharge.getProject().getpName();
            chargeOne.setText("所属项目：" + project);

            if (TextUtils.isEmpty(expenseCharge.getMemo())) {
                chargeMemo.setVisibility(View.GONE);
            } else {
                chargeMemo.setText("备注：" + expenseCharge.getMemo());
            }
            // getiEnd() == 1 marks a settled expense, which fills the received amount, settlement
            // date, settlement account and extra-money rows.
            if (expenseCharge.getiEnd() == 1) {
                writeOffDate.setVisibility(View.VISIBLE);
                Member.setText("领款金额：" + AppUtils.formatMoneyWithSeparator(expenseCharge.getMoney() + extraMoney));
                writeOffDate.setText("结清日期：" + sdf.format(expenseCharge.getSettleDate()));
                chargeTwo.setText("结清账户：" + expenseCharge.getSettleFund().getAccountName());
                // INVISIBLE rather than GONE, so an extraMoney of 0 still keeps this row's space
                // in the settled layout.
                projectName.setVisibility(extraMoney == .0 ? View.INVISIBLE : View.VISIBLE);
                String tip = extraMoney < .0 ? "报销坏账：" : "补贴收入：";
                projectName.setText(tip + AppUtils.formatMoneyWithSeparator(extraMoney));
            } else {
                Member.setText("支出日期：" + sdf.format(expenseCharge.getPayDate()));
                chargeTwo.setText("待报销款：" + AppUtils.formatMoneyWithSeparator(expenseCharge.getMoney()));
                // The open state removes the row entirely, unlike the settled state with zero
                // extra money.
                projectName.setVisibility(View.GONE);
            }
        }
    }
}
