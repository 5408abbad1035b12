/*
 * Binds fixed-income product rows to a list. update() loads the rows together with per-product
 * balance and interest maps keyed by product id, and getView() looks both values up by each row's
 * product id when drawing it. A row's settled mark, expired marker, days-left text and detail
 * screen all follow from the product's isEnd flag, its term (time plus timeType) and its start
 * date. getDaysToMaturity and isExpired work out maturity the same way. Clicking a row opens a
 * detail screen for the product that row currently shows.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * List adapter for fixed-income products; each list page of the pager has its own instance, so
 * each page shows its own rows.
 */
public class FixedProductAdapter extends BaseAdapter {
    private Context context;
    /**
     * Row order comes only from this list. The two maps are looked up by product id, so Map.get
     * gives null for a product with no entry.
     */
    private List<FixedFinanceProduct> products = new LinkedList<>();
    private Map<String, Double> moneyByProduct = new HashMap<>();
    private Map<String, Double> interestByProduct = new HashMap<>();

    public FixedProductAdapter(Context context) {
        this.context = context;
    }

    /**
     * With fromEnd false, the rows and balances are replaced; with fromEnd true, the new rows are
     * added after the existing ones. The interest map is never cleared, only merged, so an entry
     * for an id already present is overwritten and all other entries stay. A null product list
     * leaves everything unchanged and asks for no redraw.
     */
    public void update(List<FixedFinanceProduct> products, Map<String, Double> moneyByProduct,
                       Map<String, Double> interestByProduct, boolean fromEnd) {
        if (products == null) {
            return;
        }
        if (!fromEnd) {
            this.products.clear();
            this.moneyByProduct.clear();
        }

        this.products.addAll(products);
        this.moneyByProduct.putAll(moneyByProduct);
        this.interestByProduct.putAll(interestByProduct);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it shifts when rows are cleared or appended and does
        // not identify a product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is, so anything not set again on this bind keeps the
        // value from the row it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.view_fixed_fin_product_list_item, parent, false);
        }
        JZImageView iconIv = (JZImageView) convertView.findViewById(R.id.icon);
        TextView nameTv = (TextView) convertView.findViewById(R.id.name);
        TextView memoTv = (TextView) convertView.findViewById(R.id.memo);
        TextView moneyTv = (TextView) convertView.findViewById(R.id.money);
        TextView dateTv = (TextView) convertView.findViewById(R.id.date);
        TextView moneyTypeTv = (TextView) convertView.findViewById(R.id.money_type);
        JZImageView endIconTv = (JZImageView) convertView.findViewById(R.id.end_icon);
        TextView statusTv = (TextView) convertView.findViewById(R.id.ffp_status);
        TextView interestTv = (TextView) convertView.findViewById(R.id.interest);
        TextView interestTypeTv = (TextView) convertView.findViewById(R.id.interest_text);
        TextView leftDateTv = (TextView) convertView.findViewById(R.id.left_date);

        final FixedFinanceProduct product = products.get(position);

        String iconName = product.getThisFund().getIcon();
        // With a skin applied, the icon is drawn through an image state tinted with the skin's
        // secondary text colour; otherwise only the image name is set.
        if (SkinManager.getInstance().isSkinApplied()) {
            iconIv.setImageState(new JZImageView.ImageStateBuilder().imageName(iconName)
                    .color(AppUtils.getColor(context, R.color.skin_color_text_second)));
        } else {
            iconIv.setImageName(iconName);
        }

        nameTv.setText(product.getName());
        memoTv.setText(product.getMemo());
        // An empty or null memo hides the memo line instead of leaving a blank gap.
        memoTv.setVisibility(TextUtils.isEmpty(product.getMemo()) ? View.GONE : View.VISIBLE);
        dateTv.setText(String.format("起息日期：%s", DateUtils.formatDate(product.getStartDate())));

        // Only an isEnd value of 1 counts as settled when drawing; every other value is drawn as a
        // running product.
        boolean isEnd = product.getIsEnd() == 1;

        moneyTv.setText(AppUtils.formatMoney(moneyByProduct.get(product.getProductId()), true, false));
        moneyTypeTv.setText(isEnd ? "结算金额" : "当前余额");

        endIconTv.setVisibility(isEnd ? View.VISIBLE : View.GONE);
        // The expired marker shows only for a running product whose maturity is already past;
        // settled rows never show it.
        statusTv.setVisibility(isEnd ? View.GONE : (isExpired(product) ? View.VISIBLE : View.GONE));
        interestTv.setText(AppUtils.formatMoney(interestByProduct.get(product.getProductId()), true, false));
        interestTypeTv.setText(isEnd ? "累计收益" : "当前收益");
        // A time of 0 means no term, so no day count is made. A running product gets empty text,
        // while a settled one still shows its settlement date.
        if (product.getTime() != 0) {
            int daysToMaturity = getDaysToMaturity(product);
            if (isEnd) {
                leftDateTv.setText(String.format("结算日期：%s", DateUtils.formatDate(product.getEndDate())));
            } else {
                // A count of 0 shows the due-today text instead of "0 days", e.g. a 30-day term
                // (timeType 0) that started 30 days ago.
                leftDateTv.setText(daysToMaturity == 0 ? "今日到期" : String.format("距到期日%s天", daysToMaturity));
            }
            // Settled rows always show the settlement date. Running rows hide this line once
            // expired, where the status marker takes its place.
            leftDateTv.setVisibility(isEnd ? View.VISIBLE : (isExpired(product) ? View.GONE : View.VISIBLE));
        } else {
            if (isEnd) {
                leftDateTv.setText(String.format("结算日期：%s", DateUtils.formatDate(product.getEndDate())));
            } else {
                leftDateTv.setText(null);
            }
        }
        // A new listener is set on every bind, so a recycled view opens the product it shows now,
        // not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(context, "fixed_fin_product_detail", "查看固定收益理财详情");
                // This choice tests isEnd == 0, so any value other than 0 opens the settled-detail
                // screen.
                if (product.getIsEnd() == 0) {//非结算
                    context.startActivity(FixedFINProductDetailActivity.createIntent(context, product));
                } else {
                    context.startActivity(FixedFINProductEndDetailActivity.createIntent(context, product));
                }
            }
        });
        return convertView;
    }

    /**
     * 计算产品剩余到期天数
     */
    private int getDaysToMaturity(FixedFinanceProduct product) {
        // Maturity is the start date plus the term. timeType 0 adds days, 1 adds months and any
        // other value adds years, so time 3 with timeType 1 from the 10th of a month gives the
        // 10th three months later. Today and the start date both go through
        // DateUtils.truncateToDay before the term is added, and the day count between today and
        // maturity is returned.
        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(today);
        Calendar maturity = Calendar.getInstance();
        maturity.setTime(product.getStartDate());
        DateUtils.truncateToDay(maturity);
        int time = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0) {
            maturity.add(Calendar.DAY_OF_YEAR, time);
        } else if (timeType == 1) {
            maturity.add(Calendar.MONTH, time);
        } else {
            maturity.add(Calendar.YEAR, time);
        }
        return DateUtils.absDaysBetweenUnTruncated(today.getTime(), maturity.getTime());
    }

    private boolean isExpired(FixedFinanceProduct product) {
        Calendar today = DateUtils.getTodayStart();
        Calendar maturity = DateUtils.getTodayStart();

        int time = product.getTime();
        // A zero term has no maturity, so such a product is never reported as expired.
        if (time == 0) {
            return false;
        }

        // setTime replaces the whole value, so maturity starts from the start date as stored,
        // without the truncation used in getDaysToMaturity.
        maturity.setTime(product.getStartDate());
        int timeType = product.getTimeType();
        if (timeType == 0) {
            maturity.add(Calendar.DAY_OF_YEAR, time);
        } else if (timeType == 1) {
            maturity.add(Calendar.MONTH, time);
        } else {
            maturity.add(Calendar.YEAR, time);
        }
        // Calendar.after is strict, so a maturity at exactly the same instant as today is not yet
        // expired.
        return today.after(maturity);
    }

}
