/*
 * Shows budgets as cards of two kinds. A bill type of "all" gives a total-budget card with a
 * remaining or overspent headline. Any other bill type gives a per-category card with a horizontal
 * progress bar tinted in that category's color. getItemViewType picks the kind for each
 * BudgetOutData, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it
 * from the budget's period type, date range, spent money and planned money. Category names and
 * colors come from two maps keyed by bill id. Their setters do not notify, so values set after
 * setBudgets appear only when rows are next bound. Tapping a card opens the detail screen for that
 * budget's id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.jz.budget.BudgetDetailActivity;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BudgetAdapter extends RecyclerView.Adapter {
	public static final int TYPE_TOTAL = 1;
	public static final int TYPE_PART = 2;

	private Context context;
	private List<BudgetOutData> budgets = new ArrayList<>();
	private Map<String, String> billTypeNames = new HashMap<>();//保存BillId->typeName
	/**
	 * Maps a bill id to a color string, which parseColor accepts with or without a leading '#'.
	 */
	Map<String, String> budgetColors = new HashMap<>();
	/**
	 * Formats each date as yyyy-MM-dd, and the range line joins the start and end dates with "--".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
	/**
	 * The skin's text colors are read once, when the adapter is constructed.
	 */
	private SkinResources skinResource = SkinManager.getInstance().getResources();
	private int textSecondColor = skinResource.getColor("skin_color_text_second");
	private int textThirdColor = skinResource.getColor("skin_color_text_third");

	public BudgetAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Null or empty input is ignored and the old budgets stay on screen. Otherwise the list is
	 * replaced and fully redrawn.
	 */
	public void setBudgets(List<BudgetOutData> datas) {
		if (datas == null || datas.size() == 0) {
			return;
		}
		if (budgets.size() > 0) {
			budgets.clear();
		}
		budgets.addAll(datas);
		notifyDataSetChanged();
	}

	public void setBillTypeNames(Map<String, String> map) {
		// A null or empty map keeps the previous names.
		if (map == null || map.size() == 0) {
			return;
		}
		if (billTypeNames.size() > 0) {
			billTypeNames.clear();
		}
		billTypeNames.putAll(map);
	}

	public void setBudgetColors(Map<String, String> map) {
		if (map == null || map.size() == 0) {
			return;
		}
		if (budgetColors.size() > 0) {
			budgetColors.clear();
		}
		budgetColors.putAll(map);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RecyclerView.ViewHolder result;
		// Only TYPE_TOTAL gets the total layout, so any other view type falls to the category
		// layout.
		if (viewType == TYPE_TOTAL) {
			View itemView = LayoutInflater.from(context).inflate(R.layout.list_total_budget_item, parent, false);
			result = new TotalBudgetViewHolder(itemView);
		} else {
			View itemView = LayoutInflater.from(context).inflate(R.layout.list_part_budget_item, parent, false);
			result = new PartBudgetViewHolder(itemView);
		}
		result.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int pos = result.getAdapterPosition();
				// getAdapterPosition may be -1 during layout changes; such taps are ignored.
				if (pos == RecyclerView.NO_POSITION) {
					return;
				}
				BudgetOutData outData = budgets.get(pos);
				Budget budget = outData.budget;
				final String budgetType = budget.getBillType();
				// Only per-category budgets send the tracking event, but both kinds open the
				// detail screen.
				if (!"all".equals(budgetType)) {
					EventTracker.onEvent(v.getContext(), "budget_part_detail", "分类预算详情");
				}
				String targetBudgetId = budget.getBudgetId();
				context.startActivity(BudgetDetailActivity.createIntent(context, targetBudgetId));
			}
		});
		return result;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int adapterPosition = holder.getAdapterPosition();
		BudgetOutData o = budgets.get(adapterPosition);
		if (holder instanceof TotalBudgetViewHolder) {
			TotalBudgetViewHolder budgetHolder = (TotalBudgetViewHolder) holder;
			// Budget type 0 is a week and 1 is a month. Any other value falls through to the year
			// label.
			if (o.budget.getType() == 0) {
				budgetHolder.typeView.setText("周总预算");
			} else if (o.budget.getType() == 1) {
				budgetHolder.typeView.setText("月总预算");
			} else {
				budgetHolder.typeView.setText("年总预算");
			}

			String timeFormat = dateFormat.format(o.budget.getStartDate()) + "--" +
					dateFormat.format(o.budget.getEndDate());

			budgetHolder.timeView.setText(timeFormat);
			// Progress is the spent fraction: 300 spent of 1200 planned gives 0.25. It is not
			// clamped here, so overspending passes a value above 1.
			double ratio = o.costMoney / o.budget.getBudgetMoney();
			budgetHolder.ratioView.setProgress((float) ratio);
			String money = AppUtils.formatMoney(o.costMoney);
			SpannableString spentText = new SpannableString("已花:" + money);
			// The span starts at index 3, just after the three-character prefix "已花:", and covers
			// the formatted amount at 18dp. A five-character amount spans 3 to 8. The plan text
			// below uses the same offset for its "计划:" prefix.
			spentText.setSpan(new AbsoluteSizeSpan(18, true), 3, money.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			String outMoney = AppUtils.formatMoney(o.budget.getBudgetMoney());
			SpannableString planText = new SpannableString("计划:" + outMoney);
			planText.setSpan(new AbsoluteSizeSpan(18, true), 3, outMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Spending exactly equal to the plan still counts as within budget on this card. The
			// category card below uses a strict less-than, so at exactly the plan its spent text
			// takes the third color.
			if (o.costMoney <= o.budget.getBudgetMoney()) {
				budgetHolder.exceedView.setText("剩余");
				budgetHolder.exceedView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
				budgetHolder.headMoneyView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
				spentText.setSpan(new ForegroundColorSpan(textSecondColor), 3, money.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				budgetHolder.exceedView.setText("超支");
				budgetHolder.exceedView.setTextColor(Color.WHITE);
				budgetHolder.headMoneyView.setTextColor(Color.WHITE);
				spentText.setSpan(new ForegroundColorSpan(textThirdColor), 3, money.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Shows plan minus spent, which is negative when overspent. In that case the label
			// beside it shows the overspent text, and both are drawn in white.
			budgetHolder.headMoneyView.setText(AppUtils.formatMoney(o.budget.getBudgetMoney() - o.costMoney));
			budgetHolder.costView.setText(spentText);
			budgetHolder.moneyView.setText(planText);

		} else {
			PartBudgetViewHolder budgetHolder = (PartBudgetViewHolder) holder;
			if (o.budget.getType() == 0) {
				budgetHolder.typeView.setText("周分类预算");
			} else if (o.budget.getType() == 1) {
				budgetHolder.typeView.setText("月分类预算");
			} else {
				budgetHolder.typeView.setText("年分类预算");
			}
			// A bill id missing from billTypeNames gives null, which the TextView shows as empty
			// text.
			String name = billTypeNames.get(o.budget.getBillType());
			budgetHolder.billTypeView.setText(name);
			String timeFormat = dateFormat.format(o.budget.getStartDate()) + "--" +
					dateFormat.format(o.budget.getEndDate());
			budgetHolder.timeView.setText(timeFormat);
			// This bar takes the spent and planned amounts separately rather than as a ratio. Its
			// animation restarts on every bind.
			budgetHolder.ratioView.setProgress((float) o.costMoney, (float) o.budget.getBudgetMoney());
			// Falls back to the skin's budget color when no color string is stored for the bill
			// id.
			if (TextUtils.isEmpty(budgetColors.get(o.budget.getBillType()))){
				budgetHolder.ratioView.setDefaultColor(ContextCompat.getColor(context, R.color.skin_color_detail_budget));
			}else {
				budgetHolder.ratioView.setDefaultColor(parseColor(budgetColors.get(o.budget.getBillType())));
			}
			budgetHolder.ratioView.startAnimation();

			String money = AppUtils.formatMoney(o.costMoney);
			SpannableString spentText = new SpannableString("已花:" + money);
			spentText.setSpan(new AbsoluteSizeSpan(18, true), 3, money.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			String outMoney = AppUtils.formatMoney(o.budget.getBudgetMoney());
			SpannableString planText = new SpannableString("计划:" + outMoney);
			planText.setSpan(new AbsoluteSizeSpan(18, true), 3, outMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (o.costMoney < o.budget.getBudgetMoney()) {
				spentText.setSpan(new ForegroundColorSpan(textSecondColor), 3, money.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spentText.setSpan(new ForegroundColorSpan(textThirdColor), 3, money.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			budgetHolder.costView.setText(spentText);
			budgetHolder.moneyView.setText(planText);

		}

	}

	/**
	 * Adds a missing '#' so a stored value like "ff8800" parses. Empty or unparseable strings give
	 * black instead of throwing.
	 */
	private int parseColor(String colorStr) {
		if (TextUtils.isEmpty(colorStr)) {
			return Color.BLACK;
		}
		if (!colorStr.startsWith("#")) {
			colorStr = "#" + colorStr;
		}
		try {
			return Color.parseColor(colorStr);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	@Override
	public int getItemCount() {
		return budgets.size();
	}

	/**
	 * A budget whose bill type is "all" is the total budget, and every other value is TYPE_PART.
	 * The click handler makes the same test to decide whether to track a category view.
	 */
	@Override
	public int getItemViewType(int position) {
		int result;
		BudgetOutData out = budgets.get(position);
		Budget budget = out.budget;
		String type = budget.getBillType();
		if (type.equals("all")) {
			result = TYPE_TOTAL;
		} else {
			result = TYPE_PART;
		}
		return result;
	}

	static class TotalBudgetViewHolder extends RecyclerView.ViewHolder {
		TextView typeView;
		TextView timeView;
		BudgetProgressView ratioView;
		TextView headMoneyView;
		TextView exceedView;
		TextView costView;
		TextView moneyView;

		public TotalBudgetViewHolder(View itemView) {
			super(itemView);
			typeView = (TextView) itemView.findViewById(R.id.budget_type);
			timeView = (TextView) itemView.findViewById(R.id.budget_time);
			ratioView = (BudgetProgressView) itemView.findViewById(R.id.budget_ratio);
			headMoneyView = (TextView) itemView.findViewById(R.id.head_money);
			exceedView = (TextView) itemView.findViewById(R.id.left_exceed);
			costView = (TextView) itemView.findViewById(R.id.cost_money);
			moneyView = (TextView) itemView.findViewById(R.id.budget_money);
		}
	}

	static class PartBudgetViewHolder extends RecyclerView.ViewHolder {
		TextView typeView;
		TextView billTypeView;
		TextView timeView;
		BudgetProgressHView ratioView;
		TextView costView;
		TextView moneyView;

		public PartBudgetViewHolder(View itemView) {
			super(itemView);
			typeView = (TextView) itemView.findViewById(R.id.budget_type);
			billTypeView = (TextView) itemView.findViewById(R.id.budget_bt);
			timeView = (TextView) itemView.findViewById(R.id.budget_time);
			ratioView = (BudgetProgressHView) itemView.findViewById(R.id.budget_ratio);
			costView = (TextView) itemView.findViewById(R.id.cost_money);
			moneyView = (TextView) itemView.findViewById(R.id.budget_money);
		}
	}

}
