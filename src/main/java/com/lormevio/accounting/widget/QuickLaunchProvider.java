/*
 * Fills a larger widget with today's expense, this month's balance and five shortcut buttons.
 * loadSummary runs two report queries for the current user and books and zips them into a
 * BalanceSummary. onUpdate waits for that summary, then builds the full layout with texts and
 * click targets for each widget id. The ACTION_UPDATE_MONEY broadcast reloads the summary and
 * rewrites only the texts on every instance, leaving the click targets from onUpdate in place.
 * ACTION_OPEN_APP starts StartActivity directly.
 */
package com.lormevio.accounting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AddFundTransferActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QuickLaunchProvider extends AppWidgetProvider {

    /**
     * Custom broadcast actions matched in onReceive after the standard widget broadcasts have been
     * handled.
     */
    public static final String ACTION_OPEN_APP = "com.jz.rj.Default";
    public static final String ACTION_UPDATE_MONEY = "com.jz.rj.UPDATE_MONEY_ACTION";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.trackEvent(context,"widget4*3","小插件4*3");
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {

        // Nothing is pushed until the summary arrives. If the query fails, onError does nothing
        // and the widgets keep their previous content.
        loadSummary(context).subscribe(new SingleObserver<BalanceSummary>() {

            @Override
            public void onSuccess(BalanceSummary summary) {
                bindBalance(summary);
            }

            // Rebuilds the whole RemoteViews for every id, with texts and all five click targets.
            void bindBalance(BalanceSummary summary) {
                for (int appWidgetId : appWidgetIds) {
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.view_quick_start_launcher);
                    // The title joins the app name and the current books' name; a current user
                    // with books is required.
                    String overviewText = context.getResources().getString(R.string.app_name) + " · " + JZApp.getCurrentUser().getBooksType().getName();
                    // The expense is negated before formatting: if todayExpense is 25.5, the
                    // formatter receives -25.5.
                    views.setTextViewText(R.id.tv_day, "今日支出：" + AppUtils.formatMoneyWithSeparator(-summary.todayExpense));
                    views.setTextViewText(R.id.tv_month, "本月结余：" + AppUtils.formatMoneyWithSeparatorAndSign(summary.monthBalance, true, false));
                    views.setTextViewText(R.id.title, overviewText);

                    Map<String, String> jumpParams = new HashMap<>();

                    Intent intent = new Intent(context, StartActivity.class);
                    intent.putExtra("PARAM_NO_LOCK", false);

                    // Request codes +0..+4 give each button of one widget its own PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId + 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setOnClickPendingIntent(R.id.iv_launcher, pendingIntent);

                    jumpParams.clear();
                    intent.putExtra("PARAM_NO_LOCK", true);
                    jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
                    intent.setData(AppUtils.buildJumpUri(AddRecordActivity.class, jumpParams));
                    pendingIntent = PendingIntent.getActivity(context, appWidgetId + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setOnClickPendingIntent(R.id.ll_account, pendingIntent);

                    jumpParams.clear();
                    intent.putExtra("PARAM_NO_LOCK", true);
                    jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
                    intent.setData(AppUtils.buildJumpUri(AddFundTransferActivity.class, jumpParams));
                    pendingIntent = PendingIntent.getActivity(context, appWidgetId + 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setOnClickPendingIntent(R.id.ll_transfer, pendingIntent);

                    jumpParams.clear();
                    // The fund button sets PARAM_NO_LOCK back to false and passes a "fragment" key
                    // naming FundFragment to MainActivity instead of PARAM_WIDGET.
                    intent.putExtra("PARAM_NO_LOCK", false);
                    jumpParams.put("fragment", FundFragment.class.getName());
                    intent.setData(AppUtils.buildJumpUri(MainActivity.class, jumpParams));
                    pendingIntent = PendingIntent.getActivity(context, appWidgetId + 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setOnClickPendingIntent(R.id.ll_fund, pendingIntent);

                    jumpParams.clear();
                    intent.putExtra("PARAM_NO_LOCK", true);
                    jumpParams.put("PARAM_WIDGET", "PARAM_WIDGET");
                    intent.setData(AppUtils.buildJumpUri(AccountTreeActivity.class, jumpParams));
                    pendingIntent = PendingIntent.getActivity(context, appWidgetId + 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setOnClickPendingIntent(R.id.ll_sign, pendingIntent);

                    // A full update, so it also replaces click intents set by earlier updates.
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Returns a Single that emits once both queries have emitted. Shared books use a
     * books-and-date query; otherwise the query is also scoped to the user id.
     */
    private Single<BalanceSummary> loadSummary(Context context) {

        // Reads the current user when the Single is built, not when it is subscribed.
        User user = JZApp.getCurrentUser();
        String laterBooksId = user.getBooksType().getBooksId();
        Date date = new Date();

        ReportQueryDao dao = DaoManager2.getInstance().getReportQueryDao();
        Single<double[]> expenseBalance;
        if (user.getUserExtra().isShareBook()) {
            expenseBalance = dao.loadAmountsOnDate(context, laterBooksId, date);
        } else {
            expenseBalance = dao.loadAmountsArray(context, user.getUserId(), laterBooksId, date);
        }

        // 合并本月收支与今日收支
        return expenseBalance.zipWith(dao.loadAmountsByDateAndKey(context, user.getUserId(), date,
                laterBooksId), new BiFunction<double[], double[], BalanceSummary>() {

            @Override
            public BalanceSummary apply(double[] monthAmounts, double[] todayAmounts) throws Exception {
                // Example: month amounts {3000, 1200} give a balance of 1800, and today's expense
                // is todayAmounts[1]. An array shorter than two throws, and zipWith passes that to
                // onError.
                return new BalanceSummary(todayAmounts[1], monthAmounts[0] - monthAmounts[1]);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a broadcast
        // receiver context rather than an activity.
        if (ACTION_OPEN_APP.equals(intent.getAction())) {
            final Intent startIntent = new Intent(context, StartActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        } else if (ACTION_UPDATE_MONEY.equals(intent.getAction())) {
            // Refresh path: reloads the same summary, then updates text only.
            loadSummary(context).subscribe(new SingleObserver<BalanceSummary>() {
                @Override
                public void onSuccess(BalanceSummary summary) {
                    bindBalance(summary);
                }

                void bindBalance(BalanceSummary summary) {
                    // Only the three text views are set. A partial update merges them into each
                    // widget, so the click targets set in onUpdate survive.
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.view_quick_start_launcher);
                    String overviewText = context.getResources().getString(R.string.app_name) + " · " + JZApp.getCurrentUser().getBooksType().getName();
                    views.setTextViewText(R.id.tv_day, "今日支出：" + AppUtils.formatMoneyWithSeparator(-summary.todayExpense));
                    views.setTextViewText(R.id.tv_month, "本月结余：" + AppUtils.formatMoneyWithSeparatorAndSign(summary.monthBalance, true, false));
                    views.setTextViewText(R.id.title, overviewText);
                    // Ids are queried at this moment, so instances added since the last onUpdate
                    // are included.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    // Partially updates every instance of this provider at once with a
                    // RemoteViews that holds only the texts.
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, QuickLaunchProvider.class)), views);
                }

                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }

    /**
     * Immutable-in-practice holder passed from the zip function to the observers; both values are
     * in the report queries' units.
     */
    private static class BalanceSummary {
        double todayExpense, monthBalance;

        public BalanceSummary(double todayExpense, double monthBalance) {
            this.todayExpense = todayExpense;
            this.monthBalance = monthBalance;
        }
    }
}
