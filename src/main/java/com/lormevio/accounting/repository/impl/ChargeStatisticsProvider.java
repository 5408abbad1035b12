/*
 * Answers the reporting and statistics queries over the bookkeeping tables by running raw SQLite
 * statements through ORMLite DAOs, each wrapped in an RxJava Single. Most methods load their
 * statement text from a string resource; a few build it inline or use ORMLite's QueryBuilder. They
 * splice optional WHERE fragments into placeholder tokens with String.replace, collect the bind
 * values in the same left-to-right order as the resulting question marks, and map the rows into
 * the app's data objects. No query runs until the Single is subscribed, and every subscription
 * runs it again against the DBHelper singleton, or SampleDB where a credit-book flag is set. The
 * form-style report methods share buildQueryParams for inline id lists and date strings, and the
 * credit-card methods share the bill-day period logic.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.BillItem;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.ChargeGroup;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.data.DateRange;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.data.TextChartItem;
import com.lormevio.accounting.data.account.AccountItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no per-call state in fields. Each Single captures its arguments and the application
 * context and looks the database helper up again inside subscribe, so building a Single does no
 * database work; the query runs on whatever thread the caller subscribes on, and runs again on
 * each new subscription.
 */
public class ChargeStatisticsProvider implements ReportQueryDao {

    /**
     * The only field, used for failure messages and, in the two history loaders, elapsed-time
     * messages. Some methods log before forwarding an error to onError, many forward it without
     * logging, and a few return zeros instead of an error.
     */
    private Logger2 logger = new Logger2();

    /**
     * Sums a user's charges per flag, across all books or within bookId when it is non-empty. The
     * query returns a flag column and an amount column; slot 0 takes the row whose flag is 0 and
     * slot 1 the row with any other flag, so a flag with no rows leaves its slot at 0.0.
     */
    @Override
    public Single<double[]> loadTotalsArray(Context context, final String userId, @Nullable
    final String bookId) {
        // Only the application context is captured, so a pending Single does not keep an Activity
        // or other short-lived context reachable while it waits to be subscribed.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {
                try {
                    // Both slots start at 0.0 and keep that value for any flag the query returns
                    // no row for, which is also what an empty table gives.
                    final double[] result = new double[2];
                    String sql = appContext.getString(R.string.getUserFundAccountStatistics);
                    // The placeholder becomes either nothing or one extra filter carrying its own
                    // question mark. The two queryRaw calls below differ only in whether bookId
                    // follows userId in the bind list, and the condition there must stay identical
                    // to this one so marks and values match.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    List<Object[]> rows;
                    // ORMLite converts the two raw columns to Integer and Double per these types;
                    // the casts in the loop below unbox them.
                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};
                    if (TextUtils.isEmpty(bookId)) {
                        rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, userId).getResults();
                    } else {
                        rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, userId, bookId).getResults();
                    }

                    // Rows are written, not summed: if the query returned more than one row for
                    // flag 0, or for the other flags, the last such row decides the slot's value.
                    for (Object[] row : rows) {
                        if (((int) row[0]) == 0) {
                            result[0] = (double) row[1];
                        } else {
                            result[1] = (double) row[1];
                        }
                    }

                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    // A failed query still succeeds with {0, 0}, so subscribers see the same value
                    // as for a user with no charges; nothing reaches onError from this method.
                    emitter.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * Same flag split as loadTotalsArray, restricted to the calendar month that contains date,
     * optionally within one book. Both bounds are bound as yyyy-MM-dd text for the first and last
     * day of that month.
     */
    @Override
    public Single<double[]> loadAmountsArray(Context context, final String userId, @Nullable
    final String bookId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {
                try {
                    final double[] result = new double[2];
                    // SimpleDateFormat keeps mutable state while formatting, so each subscription
                    // builds its own instead of sharing one between threads.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Moving to day 1 before the month step is needed: adding a month to the 31st
                    // of January would clamp to the end of February, and stepping back a day from
                    // there would miss February's last day.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String firstDay = format.format(calendar.getTime());

                    // From the 1st, one month forward and one day back lands on the month's last
                    // day, 28, 29, 30 or 31 as the month requires; the 1st of a 30-day month gives
                    // the 30th.
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                    String lastDay = format.format(calendar.getTime());

                    List<Object[]> rows;
                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};
                    String sql = appContext.getString(R.string.getUserMonthStatistics);
                    // In this statement the book value is bound after the two dates and before
                    // userId, so the resource's _BOOK_ID_ token must sit before the user's
                    // question mark.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    if (TextUtils.isEmpty(bookId)) {
                        rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, firstDay, lastDay, userId).getResults();
                    } else {
                        rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql,
                                dataTypes,
                                firstDay, lastDay, bookId, userId).getResults();
                    }

                    for (Object[] row : rows) {
                        if (((int) row[0]) == 0) {
                            result[0] = (double) row[1];
                        } else {
                            result[1] = (double) row[1];
                        }
                    }
                    emitter.onSuccess(result);


                } catch (SQLException e) {
                    // As in loadTotalsArray, a SQL failure yields zeros rather than an error.
                    emitter.onSuccess(new double[2]);
                }
            }
        });
    }




    /**
     * Month income and expense totals from the share-book member statistics resource. It takes no
     * book argument and binds only the month's first day, its last day and userId, in that order;
     * the month bounds are computed exactly as in loadAmountsArray.
     */
    @Override
    public Single<double[]> loadAmountsOnDate(Context context, String userId, Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {
                try {
                    final double[] result = new double[2];
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String firstDay = format.format(calendar.getTime());

                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                    String lastDay = format.format(calendar.getTime());
                    List<Object[]> rows;
                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};
                    String sql = appContext.getString(R.string.getShareBookMemberMonthStatistics);
                    rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql,
                            dataTypes, firstDay, lastDay, userId).getResults();

                    // Same flag split as above: flag 0 into slot 0, every other flag into slot 1,
                    // with later rows overwriting earlier ones.
                    for (Object[] row : rows) {
                        if (((int) row[0]) == 0) {
                            result[0] = (double) row[1];
                        } else {
                            result[1] = (double) row[1];
                        }
                    }
                    emitter.onSuccess(result);


                } catch (SQLException e) {
                    emitter.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * Income and expense totals for a single day, optionally within one book. Only the calendar
     * day of date reaches the query, formatted as yyyy-MM-dd; failures again produce zeros.
     */
    @Override
    public Single<double[]> loadAmountsByDateAndKey(Context context, @NonNull final String userId, final Date date, @Nullable final String bookId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {
                try {
                    final double[] result = new double[2];
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // A null date means today; only the day part is used, since the pattern has no
                    // time fields.
                    String selectedDay = sdf.format(date == null ? new Date() : date);
                    List<Object[]> rows;
                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};
                    String sql = appContext.getString(R.string.getUserDayStatistics);
                    // Bind order is the day, userId, then bookId when present, so the _BOOK_ID_
                    // token must come after the user's question mark in this resource, the
                    // opposite of the month statement.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    if (TextUtils.isEmpty(bookId)) {
                        rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, selectedDay, userId).getResults();
                    } else {
                        rows = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes,
                                selectedDay, userId, bookId).getResults();
                    }

                    for (Object[] row : rows) {
                        if (((int) row[0]) == 0) {
                            result[0] = (double) row[1];
                        } else {
                            result[1] = (double) row[1];
                        }
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    // SQL failures give {0, 0} here too, indistinguishable from a day without
                    // charges.
                    emitter.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * Loads charge history rows as ChargeItemData for a user up to a query date, passing days as a
     * bind value, optionally within one book. Shared books use their own resource text; both are
     * mapped through ChargeItemData's row mapper, and failures are logged and forwarded.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByDate(Context context, final String userId, @Nullable final Date date, final int days, @Nullable final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                // A null date is replaced by the current moment plus one day; only its yyyy-MM-dd
                // text is bound below.
                Date mDate = date;
                if (mDate == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    mDate = calendar.getTime();
                }
                // Start time for the debug message in finally, which is written whether the query
                // succeeds or fails.
                long s = System.currentTimeMillis();
                try {
                    // A shared book is recognised only by its id existing in the share-books
                    // table; an empty bookId skips that lookup and selects the plain history text.
                    boolean isShareBook = !TextUtils.isEmpty(bookId)
                            && DBHelper.getInstance(appContext).getShareBooksDao().idExists(bookId);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String queryDate = sdf.format(mDate);
                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    String sql = appContext.getString(isShareBook ? R.string.getUserChargeHistory_ShareBook
                            : R.string.getUserChargeHistory);
                    // Bind values are collected in question-mark order: userId, the query date,
                    // the book filter value when present, the day count, and bookId once more when
                    // present.
                    List<String> args = new ArrayList<>();
                    args.add(userId);
                    args.add(queryDate);
                    // The filter text and its bind value are added together under the same
                    // condition, which keeps question marks and values aligned.
                    if (!TextUtils.isEmpty(bookId)) {
                        sql = sql.replace("_BOOK_ID_", " AND uc.cbooksid = ? ");
                        args.add(bookId);
                    }
                    // Every bind value is passed as a String, so the day count is converted here;
                    // SQLite applies its own type conversion when comparing.
                    args.add(String.valueOf(days));
                    // bookId is bound a second time after the day count, so whichever resource was
                    // chosen must hold a matching question mark at that position whenever a book
                    // is given.
                    if (!TextUtils.isEmpty(bookId)) {
                        args.add(bookId);
                    }
                    GenericRawResults<ChargeItemData> rawResults = userChargeDao.queryRaw(sql, mapper,
                            args.toArray(new String[args.size()]));
                    // Unlike the totals loaders above, failures here reach onError after being
                    // logged.
                    emitter.onSuccess(rawResults.getResults());
                } catch (SQLException e) {
                    logger.error("getUserChargeHistory failed", e);
                    emitter.onError(e);
                } finally {
                    logger.debug("getUserChargeHistory cost time->" + (System.currentTimeMillis() - s));
                }
            }
        });
    }

    /**
     * Loads one day's charge rows for a user: the share-book text when bookId names a shared book,
     * the plain text with a book filter for any other non-empty bookId, and the plain text without
     * a book filter otherwise.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByDateAndKey(Context context, @NonNull final String userId, final Date date, @Nullable final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                long s = System.currentTimeMillis();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // A null date falls back to today; the pattern drops the time of day.
                    String queryDate = sdf.format(date == null ? new Date() : date);
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    boolean isShareBook = !TextUtils.isEmpty(bookId) && dbHelper.getShareBooksDao().idExists(bookId);
                    GenericRawResults<ChargeItemData> rawResults;
                    // Two bind values by default, three for a shared book; the third slot is
                    // filled below once the book case is known.
                    String[] args = new String[isShareBook ? 3 : 2];
                    args[0] = userId;
                    // The share-book text is used as stored; only the plain text has its _BOOK_ID_
                    // token replaced, with a filter when a book is given and with nothing when it
                    // is not.
                    String sql = isShareBook ? appContext.getString(R.string.getUserDayChargeHistory_ShareBook)
                            : appContext.getString(R.string.getUserDayChargeHistory).replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    args[1] = queryDate;
                    // Three shapes result. No book gives {userId, day}; a plain book grows the
                    // array with Arrays.copyOf, whose new slot starts null, and fills it; a shared
                    // book already has three slots. Both book cases end as {userId, day, bookId}.
                    if (isShareBook || !TextUtils.isEmpty(bookId)) {
                        if (args.length == 2) {
                            args = Arrays.copyOf(args, 3);
                        }
                        args[2] = bookId;
                    }
                    rawResults = dbHelper.getUserChargeDao().queryRaw(sql, mapper, args);
                    emitter.onSuccess(rawResults.getResults());
                } catch (SQLException e) {
                    logger.error("getUserDayChargeHistory failed", e);
                    emitter.onError(e);
                } finally {
                    logger.debug("getUserDayChargeHistory cost time->" + (System.currentTimeMillis() - s));
                }

            }
        });
    }

    /**
     * Per-category totals for one bill type code over a period chosen by calendarType: 0 the week,
     * 1 the month and 2 the year containing calendar, 3 no date limit, 4 from calendar through
     * customEnd. Each row becomes an IconChartItem carrying its fraction of the summed amount.
     */
    @Override
    public Single<List<IconChartItem>> loadCalendarEntriesByCode(Context context,
                                                             Calendar calendar,
                                                             int calendarType,
                                                             String userId,
                                                             int code,
                                                             @Nullable String bookId,
                                                             @Nullable Calendar customEnd) {
        final Context appContext = context.getApplicationContext();
        // Start is a copy, so the date arithmetic below never moves the caller's Calendar; with
        // type 3 it stays at the current time and is not used.
        final Calendar start = Calendar.getInstance();
        if (calendarType != 3) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        // End only matters for type 4; without customEnd it stays at the current time, so the
        // custom range runs through today.
        final Calendar end = Calendar.getInstance();
        if (calendarType == 4 && customEnd != null) {
            end.setTimeInMillis(customEnd.getTimeInMillis());
        }
        return Single.create(new SingleOnSubscribe<List<IconChartItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<IconChartItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getBillTypeStatistics);
                    List<String> argList = new ArrayList<>();
                    // Bind order follows the text: code, userId, then the values of the optional
                    // fragments below in the order those fragments are appended.
                    argList.add(String.valueOf(code));
                    argList.add(userId);

                    // This builder gathers every optional fragment, the book filter first and then
                    // the date bounds, and all of it replaces a single token in the resource.
                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid = ? ");
                        argList.add(bookId);
                    }

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStart = null;
                    String dateEnd = null;
                    if (calendarType == 0) {
                        // Days back to Monday. DAY_OF_WEEK runs from 1 for Sunday to 7 for
                        // Saturday, so Monday (2) gives (2+5)%7 = 0, Wednesday (4) gives 2 and
                        // Sunday (1) gives 6, placing Sunday at the end of the week that began the
                        // Monday before.
                        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        start.add(Calendar.DATE, -offset);
                        dateStart = format.format(start.getTime());
                        // The upper bound is the next Monday and is exclusive, since the fragment
                        // compares with <.
                        start.add(Calendar.DATE, 7);
                        dateEnd = format.format(start.getTime());
                    } else if (calendarType == 1) {
                        // Month: from the 1st to the 1st of the next month, again exclusive at the
                        // upper end.
                        start.set(Calendar.DATE, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (calendarType == 2) {
                        // Year: month index 0 is January, so the range runs from 1 January to the
                        // following 1 January.
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (calendarType == 4) {
                        dateStart = format.format(start.getTime());
                        // One day is added because the upper bound is exclusive; a customEnd on
                        // the 10th yields a bound of the 11th, so bills dated the 10th are still
                        // counted.
                        end.add(Calendar.DATE, 1);
                        dateEnd = format.format(end.getTime());
                    }
                    // Only type 3 leaves the date fragment out. The two bounds are bound start
                    // first, after any book value already in the list.
                    if (calendarType != 3) {
                        // date() on both sides reduces each value to its day, so the comparison
                        // ignores any time text cbilldate may carry.
                        dateRange.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        argList.add(dateStart);
                        argList.add(dateEnd);
                    }
                    // String.replace accepts any CharSequence, so the builder is passed directly;
                    // an empty builder removes the token.
                    sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                    // Six columns: a first string, the amount, three strings passed through to
                    // IconChartItem, and a flag string that becomes true only when it equals "1".
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    List<IconChartItem> items = new ArrayList<>(lines.size());
                    // A first pass sums all amounts so the second can give each row its fraction:
                    // amounts 30 and 70 give 0.3 and 0.7.
                    double sum = 0;
                    for (Object[] line : lines) {
                        sum += (double) line[1];
                    }
                    for (Object[] line : lines) {
                        double amount = (double) line[1];
                        // The fraction is computed in double and narrowed to float for the chart
                        // item.
                        IconChartItem item = new IconChartItem((String) line[0],
                                amount,
                                (float) (amount / sum),
                                (String) line[2],
                                (String) line[3],
                                (String) line[4],
                                "1".equals(line[5]));
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    // Query failures are forwarded to onError without logging.
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book variant of loadCalendarEntriesByCode. segment selects the period with the same
     * numbering, and calendarType is the value bound first, where the sibling binds code; no book
     * filter is added.
     */
    @Override
    public Single<List<IconChartItem>> loadCalendarEntries(Context context, Calendar calendar,
                                                       int segment, int calendarType, @NonNull String userId, @Nullable Calendar customEnd) {
        final Context appContext = context.getApplicationContext();
        final Calendar start = Calendar.getInstance();
        // As in the sibling, segment 3 means no date limit, so the start copy is skipped and start
        // keeps the current time.
        if (segment != 3) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        final Calendar end = Calendar.getInstance();
        if (segment == 4 && customEnd != null) {
            end.setTimeInMillis(customEnd.getTimeInMillis());
        }
        return Single.create(new SingleOnSubscribe<List<IconChartItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<IconChartItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getShareBookBillTypeStatistics);
                    List<String> argList = new ArrayList<>();
                    // Bind order is calendarType, userId, then the two bounds when segment is not
                    // 3.
                    argList.add(String.valueOf(calendarType));
                    argList.add(userId);

                    // Holds only the date fragment in this variant; left empty for segment 3, it
                    // simply removes the token.
                    StringBuilder dateRange = new StringBuilder();

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStart = null;
                    String dateEnd = null;
                    if (segment == 0) {
                        // Same Monday offset as the sibling: (DAY_OF_WEEK + 5) % 7 days back, 0
                        // for a Monday and 6 for a Sunday.
                        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        start.add(Calendar.DATE, -offset);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.DATE, 7);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 1) {
                        start.set(Calendar.DATE, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 2) {
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 4) {
                        dateStart = format.format(start.getTime());
                        // The exclusive upper bound moves one day past customEnd so that day's
                        // bills are included.
                        end.add(Calendar.DATE, 1);
                        dateEnd = format.format(end.getTime());
                    }
                    if (segment != 3) {
                        dateRange.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        argList.add(dateStart);
                        argList.add(dateEnd);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    List<IconChartItem> items = new ArrayList<>(lines.size());
                    double sum = 0;
                    // Fractions are taken against the sum of every returned row, so across the
                    // list they add up to 1 whenever that sum is nonzero.
                    for (Object[] line : lines) {
                        sum += (double) line[1];
                    }
                    for (Object[] line : lines) {
                        double amount = (double) line[1];
                        IconChartItem item = new IconChartItem((String) line[0],
                                amount,
                                (float) (amount / sum),
                                (String) line[2],
                                (String) line[3],
                                (String) line[4],
                                "1".equals(line[5]));
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Per-category totals for a user and book between two dates, optionally limited to a
     * comma-separated list of bill ids; the literal "all" means no bill filter. Rows map to
     * IconChartItem with fractions exactly as in loadCalendarEntriesByCode.
     */
    @Override
    public Single<List<IconChartItem>> loadEntriesInRange(Context context, String userId, Date startDate, Date endDate, String filterTypes, String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<IconChartItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<IconChartItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                // The numeric pattern produces the same yyyy-MM-dd text as the CHINA-locale
                // formatters used elsewhere.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
                try {
                    String sql = appContext.getString(R.string.getBTStatistics);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING};
                    // The bill filter is spliced in as text, so the token is either removed or
                    // replaced with an IN clause.
                    if (filterTypes.equals("all")) {
                        sql = sql.replace("BILL_TYPE_VARIETY", "");
                    } else {
                        // Each id becomes a quoted literal: single quotes inside are doubled
                        // first, then every comma becomes quote-comma-quote, and the whole is
                        // wrapped in quotes. For example 101,102 becomes '101','102'.
                        String inList = "'" + filterTypes.replace("'", "''").replace(",", "','") + "'";
                        // These ids are written into the SQL text rather than bound, so the IN
                        // clause adds no bind values and the four arguments below keep their
                        // positions.
                        String inString = "and uc.ibillid in (" + inList + ")";
                        sql = sql.replace("BILL_TYPE_VARIETY", inString);
                    }
                    // Bind order is userId, bookId, the start day and the end day.
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types,
                            userId, bookId, format.format(startDate), format.format(endDate));
                    List<Object[]> lines = rawResults.getResults();
                    List<IconChartItem> items = new ArrayList<>(lines.size());
                    double sum = 0;
                    for (Object[] line : lines) {
                        sum += (double) line[1];
                    }
                    for (Object[] line : lines) {
                        double amount = (double) line[1];
                        IconChartItem item = new IconChartItem((String) line[0],
                                amount,
                                (float) (amount / sum),
                                (String) line[2],
                                (String) line[3],
                                (String) line[4],
                                "1".equals(line[5]));
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    // Logged with the resource name before being forwarded.
                    logger.error("getBTStatistics failed ->", e);
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Per-member totals for a bill type code over the same period choices as
     * loadCalendarEntriesByCode, optionally within one book, mapped to TextChartItem with each
     * row's fraction of the total.
     */
    @Override
    public Single<List<TextChartItem>> loadCalendarTotalsByCode(Context context, Calendar calendar, @android.support.annotation.IntRange(from = 0L, to = 4L) int segment, String userId, int code, @Nullable String bookId, @Nullable Calendar customEnd) {
        final Context appContext = context.getApplicationContext();
        final Calendar start = Calendar.getInstance();
        // Here a null calendar, rather than segment 3, decides whether start is copied; segment 3
        // still adds no date bounds, so start is then unused.
        if (calendar != null) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        final Calendar end = Calendar.getInstance();
        if (segment == 4 && customEnd != null) {
            end.setTimeInMillis(customEnd.getTimeInMillis());
        }
        return Single.create(new SingleOnSubscribe<List<TextChartItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<TextChartItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getMemberStatistics);
                    List<String> argList = new ArrayList<>();
                    // Bind order: code, userId, bookId when given, then the two date bounds.
                    argList.add(String.valueOf(code));
                    argList.add(userId);

                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid = ? ");
                        argList.add(bookId);
                    }

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStart = null;
                    String dateEnd = null;
                    if (segment == 0) {
                        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        start.add(Calendar.DATE, -offset);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.DATE, 7);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 1) {
                        start.set(Calendar.DATE, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 2) {
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 4) {
                        dateStart = format.format(start.getTime());
                        end.add(Calendar.DATE, 1);
                        dateEnd = format.format(end.getTime());
                    }
                    if (segment != 3) {
                        dateRange.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        argList.add(dateStart);
                        argList.add(dateEnd);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                    // Four columns: three strings and the amount last, so the sum and fractions
                    // read column 3.
                    DataType[] types = new DataType[]{DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.DOUBLE};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    List<TextChartItem> items = new ArrayList<>(lines.size());
                    // Summed first so each item's fraction can be computed: totals of 40 and 60
                    // give 0.4 and 0.6.
                    double sum = 0;
                    for (Object[] line : lines) {
                        sum += (double) line[3];
                    }
                    for (Object[] line : lines) {
                        double amount = (double) line[3];
                        // Column 0 goes first, and columns 1 and 2 after the amount and fraction,
                        // matching the order of the TextChartItem constructor.
                        TextChartItem item = new TextChartItem((String) line[0],
                                amount,
                                (float) (amount / sum),
                                (String) line[1],
                                (String) line[2]);
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    logger.error("getMemberStatistics failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book member totals: binds userId, calendarType and memberId first, then the bounds
     * chosen by segment, with the same week, month, year and custom rules as the other period
     * loaders; no book filter is added.
     */
    @Override
    public Single<List<TextChartItem>> loadCalendarTotals(Context context, Calendar calendar, String userId, @android.support.annotation.IntRange(from = 0L, to = 4L) int segment, int calendarType, @NonNull String memberId, @Nullable Calendar customEnd) {
        final Context appContext = context.getApplicationContext();
        final Calendar start = Calendar.getInstance();
        if (calendar != null) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        final Calendar end = Calendar.getInstance();
        if (segment == 4 && customEnd != null) {
            end.setTimeInMillis(customEnd.getTimeInMillis());
        }
        return Single.create(new SingleOnSubscribe<List<TextChartItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<TextChartItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getShareBookMemberStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(userId);
                    // calendarType comes second here, after userId, unlike the icon variant where
                    // it is bound first.
                    argList.add(String.valueOf(calendarType));
                    argList.add(memberId);

                    StringBuilder dateRange = new StringBuilder();

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStart = null;
                    String dateEnd = null;
                    if (segment == 0) {
                        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        start.add(Calendar.DATE, -offset);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.DATE, 7);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 1) {
                        start.set(Calendar.DATE, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 2) {
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        dateStart = format.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        dateEnd = format.format(start.getTime());
                    } else if (segment == 4) {
                        dateStart = format.format(start.getTime());
                        end.add(Calendar.DATE, 1);
                        dateEnd = format.format(end.getTime());
                    }
                    if (segment != 3) {
                        dateRange.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        argList.add(dateStart);
                        argList.add(dateEnd);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.DOUBLE};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    List<TextChartItem> items = new ArrayList<>(lines.size());
                    double sum = 0;
                    for (Object[] line : lines) {
                        sum += (double) line[3];
                    }
                    for (Object[] line : lines) {
                        double amount = (double) line[3];
                        TextChartItem item = new TextChartItem((String) line[0],
                                amount,
                                (float) (amount / sum),
                                (String) line[1],
                                (String) line[2]);
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    logger.error("getMemberStatistics failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }



    /**
     * Income and expense totals for a period, optionally split by member. The first query fills
     * the two totals; when withMember is set and a book is given, a second query reuses the same
     * fragment and bind values to list each member's two amounts.
     */
    @Override
    public Single<CategoryStats> loadCalendarSummary(Context context, Calendar calendar, @android.support.annotation.IntRange(from = 0L, to = 4L) int segment, String userId, @Nullable String bookId, @Nullable Calendar customEnd, boolean withMember) {
        final Context appContext = context.getApplicationContext();
        final Calendar start = Calendar.getInstance();
        if (calendar != null) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        final Calendar end = Calendar.getInstance();
        if (segment == 4 && customEnd != null) {
            end.setTimeInMillis(customEnd.getTimeInMillis());
        }
        return Single.create(new SingleOnSubscribe<CategoryStats>
                () {
            @Override
            public void subscribe(SingleEmitter<CategoryStats> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getInOutStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(userId);

                    StringBuilder dateRange = new StringBuilder();
                    // The book filter sits inside the same fragment as the dates and ahead of
                    // them, so its bind value precedes the bounds.
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid = ? ");
                        argList.add(bookId);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStart = null;
                    String dateEnd = null;
                    if (segment == 0) {
                        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        start.add(Calendar.DATE, -offset);
                        dateStart = sdf.format(start.getTime());
                        start.add(Calendar.DATE, 7);
                        dateEnd = sdf.format(start.getTime());
                    } else if (segment == 1) {
                        start.set(Calendar.DATE, 1);
                        dateStart = sdf.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        dateEnd = sdf.format(start.getTime());
                    } else if (segment == 2) {
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        dateStart = sdf.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        dateEnd = sdf.format(start.getTime());
                    } else if (segment == 4) {
                        dateStart = sdf.format(start.getTime());
                        end.add(Calendar.DATE, 1);
                        dateEnd = sdf.format(end.getTime());
                    }
                    if (segment != 3) {
                        dateRange.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        argList.add(dateStart);
                        argList.add(dateEnd);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                    // Two columns, amount first and flag second, the reverse of the double[]
                    // loaders earlier in this class.
                    DataType[] types = new DataType[]{DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    double[] results = new double[]{0, 0};
                    // Flag 0 fills the first total and flag 1 the second; rows with any other flag
                    // are ignored.
                    if (lines.size() != 0) {
                        for (Object[] line : lines) {
                            int inout = (int) line[1];
                            if (inout == 0) {
                                results[0] = (double) line[0];
                            } else if (inout == 1) {
                                results[1] = (double) line[0];
                            }
                        }
                    }

                    // Stays null unless the breakdown runs, so CategoryStats may receive a null
                    // item list.
                    List<CategoryStats.CategoryItem> items = null;
                    // The member query reuses dateRange and argList unchanged, so its resource
                    // must contain SEARCH_DATE_RANGE and the same leading userId question mark as
                    // the totals statement.
                    if (withMember && !TextUtils.isEmpty(bookId)) {
                        sql = appContext.getString(R.string.getInOutMemberAllStatistics);
                        sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                        // Rows come back as strings; columns 0 and 1 are parsed as doubles and
                        // columns 2 to 4 passed through unchanged.
                        GenericRawResults<String[]> rawRes = helper.getUserChargeDao().queryRaw(sql, argList.toArray(new String[argList.size()]));
                        List<String[]> rows = rawRes.getResults();
                        items = new ArrayList<>(rows.size());
                        for (String[] row : rows) {
                            double in = Double.valueOf(row[0]);
                            double out = Double.valueOf(row[1]);
                            CategoryStats.CategoryItem item = new CategoryStats.CategoryItem(row[2], row[3], row[4], in, out);
                            items.add(item);
                        }
                    }
                    // Totals are passed flag-0 first and flag-1 second, with the member list or
                    // null.
                    emitter.onSuccess(new CategoryStats(results[0], results[1], items));
                } catch (SQLException e) {
                    logger.error("getInOutStatistics failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book counterpart of loadCalendarSummary: no book filter, and withMember alone decides
     * whether the per-member query runs.
     */
    @Override
    public Single<CategoryStats> loadCalendarSummaryByKey(Context context, Calendar calendar, @android.support.annotation.IntRange(from = 0L, to = 4L) int segment, @NonNull String userId, @Nullable Calendar customEnd, boolean withMember) {
        final Context appContext = context.getApplicationContext();
        final Calendar start = Calendar.getInstance();
        if (calendar != null) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        final Calendar end = Calendar.getInstance();
        if (segment == 4 && customEnd != null) {
            end.setTimeInMillis(customEnd.getTimeInMillis());
        }
        return Single.create(new SingleOnSubscribe<CategoryStats>
                () {
            @Override
            public void subscribe(SingleEmitter<CategoryStats> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getShareBookInOutStatistics);
                    List<String> argList = new ArrayList<>();
                    // Only userId precedes the date bounds in this statement.
                    argList.add(userId);

                    StringBuilder dateRange = new StringBuilder();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStart = null;
                    String dateEnd = null;
                    if (segment == 0) {
                        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        start.add(Calendar.DATE, -offset);
                        dateStart = sdf.format(start.getTime());
                        start.add(Calendar.DATE, 7);
                        dateEnd = sdf.format(start.getTime());
                    } else if (segment == 1) {
                        start.set(Calendar.DATE, 1);
                        dateStart = sdf.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        dateEnd = sdf.format(start.getTime());
                    } else if (segment == 2) {
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        dateStart = sdf.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        dateEnd = sdf.format(start.getTime());
                    } else if (segment == 4) {
                        dateStart = sdf.format(start.getTime());
                        end.add(Calendar.DATE, 1);
                        dateEnd = sdf.format(end.getTime());
                    }
                    if (segment != 3) {
                        dateRange.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        argList.add(dateStart);
                        argList.add(dateEnd);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                    DataType[] types = new DataType[]{DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    double[] results = new double[]{0, 0};
                    if (lines.size() != 0) {
                        for (Object[] line : lines) {
                            int inout = (int) line[1];
                            if (inout == 0) {
                                results[0] = (double) line[0];
                            } else if (inout == 1) {
                                results[1] = (double) line[0];
                            }
                        }
                    }

                    List<CategoryStats.CategoryItem> items = null;
                    // The member breakdown reuses the totals query's fragment and bind values, so
                    // both resources must share their question-mark layout.
                    if (withMember) {
                        sql = appContext.getString(R.string.getShareBookMemberInOutStatistics);
                        sql = sql.replace("SEARCH_DATE_RANGE", dateRange);
                        GenericRawResults<String[]> rawRes = helper.getUserChargeDao().queryRaw(sql, argList.toArray(new String[argList.size()]));
                        List<String[]> rows = rawRes.getResults();
                        items = new ArrayList<>(rows.size());
                        for (String[] row : rows) {
                            double in = Double.valueOf(row[0]);
                            double out = Double.valueOf(row[1]);
                            CategoryStats.CategoryItem item = new CategoryStats.CategoryItem(row[2], row[3], row[4], in, out);
                            items.add(item);
                        }
                    }
                    emitter.onSuccess(new CategoryStats(results[0], results[1], items));
                } catch (SQLException e) {
                    // Errors reach onError without the logging the non-share version does.
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Sums a user's charges grouped by day, week or month (groupType 0, 1, 2), with optional
     * inclusive start and end dates, a bill id filter and a book filter, and maps each group to a
     * BillItem.
     */
    @Override
    public Single<List<BillItem>> queryDetails(Context context, int groupType, String userId, @Nullable String bookId, @Nullable Date startDate, @Nullable Date endDate, @Nullable String memo) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<BillItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getChargePeriodStatistics);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    List<String> args = new ArrayList<>(4);

                    String groupPattern;
                    args.add(userId);
                    // Group expressions: 0 groups by the stored bill date, 1 by the Monday of its
                    // week, 2 by the first of its month.
                    if (groupType == 0) {
                        groupPattern = "uc.cbilldate";
                    } else if (groupType == 1) {
                        // SQLite's 'weekday 0' moves forward to the next Sunday, or stays on a
                        // Sunday, and '-6 day' steps back to that week's Monday: a Wednesday maps
                        // to the Monday two days earlier, a Sunday to the Monday six days earlier.
                        groupPattern = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                    } else if (groupType == 2) {
                        groupPattern = "date(uc.cbilldate, 'start of month')";
                    } else {
                        // Any other groupType ends the Single with IllegalArgumentException before
                        // a query runs; the return keeps the method from continuing after that
                        // terminal event.
                        emitter.onError(new IllegalArgumentException("参数错误！"));
                        return;
                    }
                    // The bounds here compare the stored text directly and include both ends.
                    String dateStr = "";
                    if (startDate != null) {
                        dateStr += " AND uc.cbilldate >= ? ";
                        args.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateStr += " AND uc.cbilldate <= ? ";
                        args.add(format.format(endDate));
                    }

                    // memo is matched against uc.ibillid and appended after the dates, so its
                    // value follows theirs in the bind list.
                    if (!TextUtils.isEmpty(memo)) {
                        dateStr += " and uc.ibillid = ? ";
                        args.add(memo);
                    }

                    // The book filter fills its own token, but its value is appended last, so
                    // BOOKS_TYPE_SEARCH must come after SEARCH_DATE_RANGE in the resource.
                    String bookStr = "";
                    if (!TextUtils.isEmpty(bookId)) {
                        bookStr = " and uc.cbooksid = ? ";
                        args.add(bookId);
                    }
                    sql = sql.replace("GROUP_DATE_TYPE", groupPattern).replace("SEARCH_DATE_RANGE", dateStr).replace("BOOKS_TYPE_SEARCH", bookStr);
                    // Two amounts and the group key text, passed to BillItem in column order.
                    DataType[] types = new DataType[]{DataType.DOUBLE, DataType.DOUBLE, DataType.STRING};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, args.toArray(new String[args.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    List<BillItem> items = new ArrayList<>(lines.size());
                    for (Object[] line : lines) {
                        BillItem item = new BillItem((double) line[0], (double) line[1], (String) line[2]);
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    logger.error("getChargePeriodStatistics failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book version of queryDetails: same grouping and inclusive date bounds, a memo filter
     * on bt.cname instead of the bill id, and no book token at all.
     */
    @Override
    public Single<List<BillItem>> queryDetailsByDate(Context context, int groupType, String userId, @Nullable Date startDate, @Nullable Date endDate, @Nullable String memo) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<BillItem>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getShareBookChargePeriodStatistics);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    List<String> args = new ArrayList<>(4);

                    String groupPattern;
                    args.add(userId);
                    if (groupType == 0) {
                        groupPattern = "uc.cbilldate";
                    } else if (groupType == 1) {
                        groupPattern = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                    } else if (groupType == 2) {
                        groupPattern = "date(uc.cbilldate, 'start of month')";
                    } else {
                        emitter.onError(new IllegalArgumentException("参数错误！"));
                        return;
                    }
                    String dateStr = "";
                    if (startDate != null) {
                        dateStr += " AND uc.cbilldate >= ? ";
                        args.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateStr += " AND uc.cbilldate <= ? ";
                        args.add(format.format(endDate));
                    }
                    if (!TextUtils.isEmpty(memo)) {
                        // In this variant memo is compared with bt.cname.
                        dateStr += " and bt.cname = ? ";
                        args.add(memo);
                    }
                    sql = sql.replace("GROUP_DATE_TYPE", groupPattern).replace("SEARCH_DATE_RANGE", dateStr);
                    DataType[] types = new DataType[]{DataType.DOUBLE, DataType.DOUBLE, DataType.STRING};
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, args.toArray(new String[args.size()]));
                    List<Object[]> lines = rawResults.getResults();
                    List<BillItem> items = new ArrayList<>(lines.size());
                    for (Object[] line : lines) {
                        BillItem item = new BillItem((double) line[0], (double) line[1], (String) line[2]);
                        items.add(item);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    logger.error("getChargePeriodStatistics failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Lists a user's fund accounts with their balances, sorted by AccountItem's natural order,
     * then adds outstanding instalment money to each credit-type account.
     */
    @Override
    public Single<List<AccountItem>> loadCategories(Context context, String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AccountItem>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<AccountItem>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getUserFundAccountMoneys);
                    DataType[] types = new DataType[]{DataType.DOUBLE, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING};
                    // userId is bound twice; the statement uses it in two places.
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types, userId, userId);
                    List<Object[]> lines = rawResults.getResults();
                    List<AccountItem> items = new ArrayList<>(lines.size());
                    for (Object[] line : lines) {
                        // Column 0 is the balance and is passed sixth; column 6 is parsed to an
                        // Integer, with an empty value read as 0.
                        AccountItem item = new AccountItem((String) line[1], (String) line[2], (String) line[3],
                                (String) line[4], (String) line[5], (double) line[0],
                                Integer.valueOf(TextUtils.isEmpty((String) line[6]) ? "0" : (String) line[6]),
                                (String) line[7], (String) line[8],
                                (String) line[9]);
                        items.add(item);
                    }
                    // Sorting happens before the instalment adjustment, so the added amounts do
                    // not affect the order.
                    Collections.sort(items);

                    // One extra query per credit-type account, keyed by userId and that account's
                    // fund id.
                    sql = appContext.getString(R.string.getCreditInstalmentMoney);
                    for (AccountItem item : items) {
                        if (FundAccount.isCreditTypeAccount(item.getAccountType())) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            GenericRawResults<String[]> moneyResults = dbHelper.getUserChargeDao().queryRaw(sql, userId, item.getFundId());
                            // getFirstResult returns the first row; indexing it expects the query
                            // to return one row, whose value may be empty.
                            String instalmentMoney = moneyResults.getFirstResult()[0];
                            // An empty value leaves the balance as it is; otherwise the instalment
                            // is added, so 100 plus 25.5 gives 125.5.
                            if (!TextUtils.isEmpty(instalmentMoney)) {
                                double instalment = Double.valueOf(instalmentMoney);
                                item.setMoney(item.getMoney() + instalment);
                            }
                        }
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    logger.error("getUserFundAccountMoneys failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Balance of one account plus its instalment money, each read from the first column of a
     * single-row query. No SQLException is caught: subscribe declares Exception, so a failure ends
     * the Single through onError.
     */
    @Override
    public Single<Double> sumByKey(Context context, String userId, String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>
                () {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                String sql = appContext.getString(R.string.getFundAccountMoney);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                String balance = dbHelper.getUserChargeDao().queryRaw(sql, userId, bookId).getFirstResult()[0];
                sql = appContext.getString(R.string.getCreditInstalmentMoney);
                dbHelper = DBHelper.getInstance(appContext);
                String instalment = dbHelper.getUserChargeDao().queryRaw(sql, userId, bookId).getFirstResult()[0];
                // An empty balance yields 0 even if instalment money exists; an empty instalment
                // yields the balance alone; otherwise their sum, so "300" and "-50" give 250.
                if (TextUtils.isEmpty(balance)) {
                    emitter.onSuccess(0.0);
                } else if (TextUtils.isEmpty(instalment)) {
                    emitter.onSuccess(Double.valueOf(balance));
                } else {
                    emitter.onSuccess(Double.valueOf(balance) + Double.valueOf(instalment));
                }
            }
        });
    }

    /**
     * Returns the first column of every row from the used-image-names resource as strings.
     */
    @Override
    public Single<List<String>> loadBookNames(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                String sql = appContext.getString(R.string.getAllUsedImageNames);
                try {
                    // The statement has three question marks, each bound to the text 2.
                    String[] args = new String[]{String.valueOf(2),
                            String.valueOf(2),
                            String.valueOf(2)};
                    GenericRawResults<String[]> rawResults = helper.getUserChargeDao().queryRaw(sql, args);
                    List<String[]> lines = rawResults.getResults();
                    // No rows gives an empty list rather than an error.
                    if (lines == null || lines.size() == 0) {
                        emitter.onSuccess(new ArrayList<String>(0));
                        return;
                    }
                    List<String> items = new ArrayList<>(lines.size());
                    for (Object[] line : lines) {
                        items.add((String) line[0]);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Lists the first column of each row from the month-charged-days resource for the month given
     * by year and a 1-based month, optionally within one book.
     */
    @Override
    public Single<List<String>> loadNamesByPeriod(Context context, String userId, int year, int month, @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                Calendar calendar = Calendar.getInstance();
                // Calendar months start at 0, hence month - 1, so month 3 selects March. Day 1
                // makes the bound value that month's first day.
                calendar.set(year, month - 1, 1);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String targetDate = format.format(calendar.getTime());
                try {
                    String sql = appContext.getString(R.string.getMonthChargedDays);
                    // For a shared book the user filter is left out below, so the query is not
                    // limited to this user's own charges.
                    boolean isShareBook = !TextUtils.isEmpty(bookId) && helper.getShareBooksDao().idExists(bookId);
                    StringBuilder sb = new StringBuilder();
                    List<String> argList = new ArrayList<>(2);
                    // Bind order: the month's first day, bookId when given, then userId unless the
                    // book is shared.
                    argList.add(targetDate);
                    if (!TextUtils.isEmpty(bookId)) {
                        sb.append(" and uc.cbooksid=? ");
                        argList.add(bookId);
                    }
                    if (!isShareBook) {
                        sb.append(" AND uc.cuserid = ? ");
                        argList.add(userId);
                    }
                    sql = sql.replace("_BOOK_ID_", sb.toString());
                    GenericRawResults<String[]> rawResults = helper.getUserChargeDao().queryRaw(sql, argList.toArray(new String[argList.size()]));
                    List<String[]> lines = rawResults.getResults();
                    List<String> items = new ArrayList<>(lines.size());
                    for (Object[] line : lines) {
                        items.add((String) line[0]);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Charged days of a month across the books and members chosen on the report form;
     * buildQueryParams supplies the inline id lists and tomorrow's date.
     */
    @Override
    public Single<List<String>> loadNamesByBooksAndMembers(Context context, String userId, int year, int month,
                                                       List<AccountBook> books, List<FormMember> members) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month - 1, 1);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String targetDate = format.format(calendar.getTime());
                try {
                    String sql = appContext.getString(R.string.getForm2MonthChargedDays);
                    // Both dates are null, so the map holds only the four id lists and dn.
                    android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, null, null);
                    String dn = queryParams.get("dn");
                    // Id lists are spliced in as quoted text; an empty selection replaces its
                    // token with nothing.
                    sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"));

                    // The values userId, dn and the month's first day are bound twice in the same
                    // order; the statement takes that triple in two places.
                    GenericRawResults<String[]> rawResults = helper.getUserChargeDao().queryRaw(sql, userId, dn,
                            targetDate, userId, dn, targetDate);
                    List<String[]> lines = rawResults.getResults();
                    List<String> items = new ArrayList<>(lines.size());
                    for (Object[] line : lines) {
                        items.add((String) line[0]);
                    }
                    emitter.onSuccess(items);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Month-by-month statistics for one fund account, optionally within a book, as MonthTotalData
     * rows.
     */
    @Override
    public Single<List<MonthTotalData>> loadFundMonthTotals(Context context, FundAccount fundAccount
            , @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // Five columns: the month key, two amounts and two integers, passed to
                    // MonthTotalData in that order.
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                    String sql = appContext.getString(R.string.getFundAccountMonthStatistics);
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    GenericRawResults<Object[]> rawResults;
                    if (TextUtils.isEmpty(bookId)) {
                        // The raw query runs through the fund-account DAO; a raw statement does
                        // not depend on the DAO's entity type. Bind order is user id, fund id,
                        // then bookId when given.
                        rawResults = helper.getFundAccountDao().queryRaw(sql, types, new String[]{fundAccount.getUserId(), fundAccount.getFundId()});
                    } else {
                        rawResults = helper.getFundAccountDao().queryRaw(sql, types, new String[]{fundAccount.getUserId(), fundAccount.getFundId(), bookId});
                    }
                    List<Object[]> rows = rawResults.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Month statistics for a credit account, where each charge belongs to the bill month decided
     * by the account's bill day. A CASE expression labels each charge with the bill date it falls
     * under and replaces _MONTH_ in the resource.
     */
    @Override
    public Single<List<MonthTotalData>> loadCreditMonthTotals(Context context, CreditExtra creditExtra, @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                try {
                    String billDay;
                    // Single-digit days get a leading zero so the literal matches strftime('%d')
                    // output; as text, '9' would sort after '10', while '09' sorts before it.
                    if (creditExtra.getBillDate() < 10) {
                        billDay = "0" + creditExtra.getBillDate();
                    } else {
                        billDay = String.valueOf(creditExtra.getBillDate());
                    }
                    String sql;
                    // Types 0 and 2 follow getBillDateInBill: 1 puts a charge on the bill day into
                    // the current bill (<=), anything else into the next (<). Every other type
                    // uses <.
                    if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                        if (creditExtra.getBillDateInBill() == 1) {
                            // With bill day 10: a charge on the 5th is labelled the 10th of its
                            // own month, one on the 25th the 10th of the next month, and one on
                            // the 10th stays in its own month only under <=.
                            sql = "CASE WHEN strftime('%d', uc.cbilldate) <= _B_D_1_ "
                                    + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                    + "ELSE strftime ('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                    + "END";
                        } else {
                            sql = "CASE WHEN strftime('%d', uc.cbilldate) < _B_D_1_ "
                                    + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                    + "ELSE strftime('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                    + "END";
                        }

                    } else {
                        sql = "CASE WHEN strftime('%d', uc.cbilldate) < _B_D_1_ "
                                + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                + "ELSE strftime ('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                + "END";
                    }
                    // The first token becomes a quoted literal for the text comparison; the second
                    // is inserted bare inside the strftime pattern, so '%Y-%m-_B_D_2_' becomes
                    // '%Y-%m-10' for bill day 10.
                    sql = sql.replace("_B_D_1_", "'" + billDay + "'").replace("_B_D_2_", billDay);
                    // The resource is loaded only after the CASE text is ready, and the CASE text
                    // replaces _MONTH_ in it.
                    sql = appContext.getString(R.string.getCreditMonthStatistics).replace("_MONTH_", sql);
                    // The book filter is added last, so its value is bound after the user and
                    // account ids.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                    GenericRawResults<Object[]> rawResults;
                    String userId = creditExtra.getUserId();
                    String accountId = creditExtra.getFundAccount().getFundId();
                    if (TextUtils.isEmpty(bookId)) {
                        rawResults = DBHelper.getInstance(appContext).getFundAccountDao().queryRaw(sql, types,
                                new String[]{userId, accountId});
                    } else {
                        rawResults = DBHelper.getInstance(appContext).getFundAccountDao().queryRaw(sql, types,
                                new String[]{userId, accountId, bookId});
                    }
                    List<Object[]> rows = rawResults.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book month statistics for one account. Bind order is accountId, bookId, userId; any
     * exception, not only SQLException, is sent to onError.
     */
    @Override
    public Single<List<MonthTotalData>> loadMonthTotalsSimple(Context context, String bookId, String userId, String accountId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                String sql = appContext.getString(R.string.getShareBookFundMonthStatistics);
                DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                try {
                    GenericRawResults<Object[]> rawResults = DBHelper.getInstance(appContext)
                            .getFundAccountDao().queryRaw(sql, types, accountId, bookId, userId);
                    List<Object[]> rows = rawResults.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Daily statistics within the month of date for one fund account, optionally within a book, as
     * GroupSummary rows.
     */
    @Override
    public Single<List<GroupSummary>> loadFundSummaries(Context context, FundAccount fundAccount, String date, @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    // date must be yyyy-MM-dd text; a ParseException is caught by the broad catch
                    // and sent to onError.
                    calendar.setTime(format.parse(date));
                    // The bound value is the first of that month, so any day in the month gives
                    // the same result.
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());

                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    String sql = appContext.getString(R.string.getFundAccountMonthDayStatistics);
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    GenericRawResults<Object[]> rawResults;
                    if (TextUtils.isEmpty(bookId)) {
                        // Bind order is fund id, user id, bookId when given, then the month start.
                        rawResults = helper.getUserChargeDao().queryRaw(sql, types,
                                new String[]{fundAccount.getFundId(), fundAccount.getUserId(), start});
                    } else {
                        rawResults = helper.getUserChargeDao().queryRaw(sql, types,
                                new String[]{fundAccount.getFundId(), fundAccount.getUserId(), bookId, start});
                    }

                    List<Object[]> rows = rawResults.getResults();
                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book daily statistics within date's month, binding accountId, memberId, bookId and the
     * month start in that order.
     */
    @Override
    public Single<List<GroupSummary>> loadSummariesByCode(Context context, String date,
                                                      String memberId, String bookId, String accountId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());

                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    String sql = appContext.getString(R.string.getShareBookFundMonthDayStatistics);

                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql, types,
                            new String[]{accountId, memberId, bookId, start});
                    List<Object[]> rows = rawResults.getResults();
                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Daily statistics for a credit account using the same bill-day CASE expression as
     * loadCreditMonthTotals, spliced into the month-day resource. targetDate is bound as given
     * rather than normalised to a month start.
     */
    @Override
    public Single<List<GroupSummary>> loadCreditSummaries(Context context, CreditExtra creditExtra, String targetDate, @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                try {
                    String billDay;
                    // Same zero padding and same choice of <= or < as the month totals.
                    if (creditExtra.getBillDate() < 10) {
                        billDay = "0" + creditExtra.getBillDate();
                    } else {
                        billDay = String.valueOf(creditExtra.getBillDate());
                    }
                    String sql;
                    if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                        if (creditExtra.getBillDateInBill() == 1) {
                            sql = "CASE WHEN strftime('%d', uc.cbilldate) <= _B_D_1_ "
                                    + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                    + "ELSE strftime ('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                    + "END";
                        } else {
                            sql = "CASE WHEN strftime('%d', uc.cbilldate) < _B_D_1_ "
                                    + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                    + "ELSE strftime('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                    + "END";
                        }

                    } else {
                        sql = "CASE WHEN strftime('%d', uc.cbilldate) < _B_D_1_ "
                                + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                + "ELSE strftime ('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                + "END";
                    }
                    sql = sql.replace("_B_D_1_", "'" + billDay + "'").replace("_B_D_2_", billDay);
                    sql = appContext.getString(R.string.getCreditMonthDayStatistics).replace("_MONTH_", sql);
                    // bookId, when given, is bound after targetDate.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawResults;
                    if (TextUtils.isEmpty(bookId)) {
                        rawResults = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, types,
                                new String[]{creditExtra.getFundAccount().getFundId(), creditExtra.getUserId(), targetDate});
                    } else {
                        rawResults = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, types,
                                new String[]{creditExtra.getFundAccount().getFundId(), creditExtra.getUserId(), targetDate, bookId});
                    }
                    List<Object[]> rows = rawResults.getResults();
                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Throwable t) {
                    // Throwable is caught here, so errors as well as exceptions end the Single
                    // through onError.
                    emitter.onError(t);
                }
            }
        });
    }

    /**
     * Charge rows for one fund account in date's month, mapped through ChargeItemData's row
     * mapper, optionally within a book.
     */
    @Override
    public Single<List<ChargeItemData>> loadFundCharges(Context context, FundAccount fundAccount, String date, @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    // Normalised to the first of the month before binding; bind order is fund id,
                    // user id, bookId when given, month start.
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getFundAccountMonthLists);
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawResults;
                    if (TextUtils.isEmpty(bookId)) {
                        rawResults = helper.getUserChargeDao().queryRaw(sql, mapper,
                                fundAccount.getFundId(), fundAccount.getUserId(), start);
                    } else {
                        rawResults = helper.getUserChargeDao().queryRaw(sql, mapper,
                                fundAccount.getFundId(), fundAccount.getUserId(), bookId, start);
                    }
                    emitter.onSuccess(rawResults.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book charge rows for one account in date's month; bind order is userId, bookId,
     * accountId, month start.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByTriple(Context context, String date, String bookId, String accountId, String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getShareBookFundMonthLists);
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawResults;

                    rawResults = helper.getUserChargeDao().queryRaw(sql, mapper,
                            userId, bookId, accountId, start);

                    emitter.onSuccess(rawResults.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Charge rows for a credit account in the bill month named by targetDate, using the bill-day
     * CASE expression spliced into the month-list resource.
     */
    @Override
    public Single<List<ChargeItemData>> loadCreditCharges(Context context, CreditExtra creditExtra, String targetDate, @Nullable String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                try {
                    String billDay;
                    if (creditExtra.getBillDate() < 10) {
                        billDay = "0" + creditExtra.getBillDate();
                    } else {
                        billDay = String.valueOf(creditExtra.getBillDate());
                    }
                    String sql;
                    if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                        if (creditExtra.getBillDateInBill() == 1) {
                            sql = "CASE WHEN strftime('%d', uc.cbilldate) <= _B_D_1_ "
                                    + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                    + "ELSE strftime ('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                    + "END";
                        } else {
                            sql = "CASE WHEN strftime('%d', uc.cbilldate) < _B_D_1_ "
                                    + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                    + "ELSE strftime('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                    + "END";
                        }

                    } else {
                        sql = "CASE WHEN strftime('%d', uc.cbilldate) < _B_D_1_ "
                                + "THEN strftime('%Y-%m-_B_D_2_', uc.cbilldate) "
                                + "ELSE strftime ('%Y-%m-_B_D_2_', date(uc.cbilldate,'start of month', '+1 months')) "
                                + "END";
                    }
                    sql = sql.replace("_B_D_1_", "'" + billDay + "'").replace("_B_D_2_", billDay);
                    sql = appContext.getString(R.string.getCreditMonthLists).replace("_MONTH_", sql);
                    // Optional book filter, bound after targetDate.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawResults;
                    if (TextUtils.isEmpty(bookId)) {
                        rawResults = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, mapper,
                                creditExtra.getFundAccount().getFundId(), creditExtra.getUserId(), targetDate);
                    } else {
                        rawResults = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql
                                , mapper, creditExtra.getFundAccount().getFundId(),
                                creditExtra.getUserId(), targetDate, bookId);
                    }
                    emitter.onSuccess(rawResults.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Month statistics for one key and user, with optional year, book and date filters appended
     * into one EXTRA_RANGE_STR fragment.
     */
    @Override
    public Single<List<MonthTotalData>> loadMonthTotalsForKey(Context context, String userId, String key, int calendarType, @Nullable String bookId, @Nullable Date startDate, @Nullable Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getFormBillMonthStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(key);
                    argList.add(userId);

                    StringBuilder dateRange = new StringBuilder();
                    // calendarType doubles as a year: values from 1900 up filter to that year by
                    // comparing the start-of-year date, so a year Y binds the text Y-01-01;
                    // smaller values add no year filter.
                    if (calendarType >= 1900) {
                        dateRange.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        argList.add(calendarType + "-01-01");
                    }
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(bookId);
                    }

                    // Optional inclusive bounds, compared as yyyy-MM-dd text against cbilldate.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    // Fragments were appended in the same order as their values, which keeps
                    // question marks and bind values aligned.
                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book month statistics for an account and book. memberId is an int used as a year
     * filter, and userId is an optional filter on the charge's user, appended last.
     */
    @Override
    public Single<List<MonthTotalData>> loadMonthTotalsByAccount(Context context, String userId, String accountId, int memberId, String bookId, @Nullable Date startDate, @Nullable Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getShareBookFormBillMonthStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(accountId);
                    argList.add(bookId);

                    StringBuilder dateRange = new StringBuilder();
                    // memberId from 1900 up is treated as a year, as calendarType is in
                    // loadMonthTotalsForKey.
                    if (memberId >= 1900) {
                        dateRange.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        argList.add(memberId + "-01-01");
                    }

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    // The user filter is appended after the dates, so its value is bound last.
                    if (!TextUtils.isEmpty(userId)) {
                        dateRange.append(" and uc.cuserid = ? ");
                        argList.add(userId);
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Month statistics for an account and book with optional year, key, date and income/expense
     * filters.
     */
    @Override
    public Single<List<MonthTotalData>> loadMonthTotalsForKeyPaged(Context context, String bookId, String accountId, int calendarType,
                                                               @Nullable String key, @Nullable Date startDate, @Nullable Date endDate, int type) {

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getFormBillMemberMonthStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(accountId);
                    argList.add(bookId);

                    StringBuilder dateRange = new StringBuilder();
                    if (calendarType >= 1900) {
                        dateRange.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        argList.add(calendarType + "-01-01");
                    }
                    // key filters uc.cbooksid.
                    if (!TextUtils.isEmpty(key)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(key);
                    }

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    // type 0 selects bt.itype 1 and type 1 selects bt.itype 0; any other type adds
                    // no itype filter.
                    if (type == 0) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(1));
                    } else if (type == 1) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Share-book member month statistics for userId, with key as the year filter and optional
     * book, date and itype filters.
     */
    @Override
    public Single<List<MonthTotalData>> loadMonthTotalsByType(Context context, String userId, int key, @Nullable String bookId, @Nullable Date startDate, @Nullable Date endDate, int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<MonthTotalData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<MonthTotalData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getShareBookFormBillMemberMonthStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(userId);

                    StringBuilder dateRange = new StringBuilder();
                    if (key >= 1900) {
                        dateRange.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        argList.add(key + "-01-01");
                    }
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(bookId);
                    }

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    // Same mapping as the other paged loaders: type 0 binds itype 1, type 1 binds
                    // itype 0.
                    if (type == 0) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(1));
                    } else if (type == 1) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    List<MonthTotalData> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        MonthTotalData data = new MonthTotalData((String) row[0],
                                (double) row[1],
                                (double) row[2],
                                (int) row[3],
                                (int) row[4]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Daily statistics for an account and book within date's month, with optional key and
     * inclusive date filters.
     */
    @Override
    public Single<List<GroupSummary>> loadSummariesFiltered(Context context, String accountId, String bookId, String date, @Nullable String key, @Nullable Date startDate, @Nullable Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());

                    String sql = appContext.getString(R.string.getFormBillMonthDayStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(accountId);
                    argList.add(bookId);
                    // The month start is the third bind value, ahead of the optional fragments.
                    argList.add(start);

                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(key)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(key);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    // The rows already sit in the list, so the raw results are closed before they
                    // are mapped.
                    rawRes.close();

                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Share-book daily statistics within date's month; accountId filters uc.cbooksid and memberId
     * filters uc.cuserid, both optional.
     */
    @Override
    public Single<List<GroupSummary>> loadSummariesByAccount(Context context, String bookId, String memberId, String date, @Nullable String accountId, @Nullable Date startDate, @Nullable Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());

                    String sql = appContext.getString(R.string.getShareBookFormBillMonthDayStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(bookId);
                    argList.add(start);

                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(accountId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(accountId);
                    }

                    if (!TextUtils.isEmpty(memberId)) {
                        dateRange.append(" and uc.cuserid=? ");
                        argList.add(memberId);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    rawRes.close();

                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Daily statistics for a book and member within date's month, with optional key, dates and the
     * type-to-itype filter.
     */
    @Override
    public Single<List<GroupSummary>> loadSummariesFilteredPaged(Context context, String bookId, String memberId, String date, @Nullable String key, @Nullable Date startDate, @Nullable Date endDate, int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());

                    String sql = appContext.getString(R.string.getFormBillMemberMonthDayStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(bookId);
                    argList.add(memberId);
                    argList.add(start);

                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(key)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(key);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    if (type == 0) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(1));
                    } else if (type == 1) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    rawRes.close();

                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Share-book daily statistics within date's month, with optional book, member, date and itype
     * filters; the month start is the only fixed value.
     */
    @Override
    public Single<List<GroupSummary>> loadSummariesByRange(Context context, String memberId, String date, String bookId, @Nullable Date startDate, @Nullable Date endDate, int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<GroupSummary>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<GroupSummary>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());

                    String sql = appContext.getString(R.string.getShareBookFormBillMemberMonthDayStatistics);
                    List<String> argList = new ArrayList<>();
                    argList.add(start);

                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(bookId);
                    }

                    if (!TextUtils.isEmpty(memberId)) {
                        dateRange.append(" AND uc.cuserid = ? ");
                        argList.add(memberId);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    // The member filter is appended here a second time, after the dates; each
                    // append carries its own value, so question marks and values stay paired.
                    if (!TextUtils.isEmpty(memberId)) {
                        dateRange.append(" AND uc.cuserid = ? ");
                        argList.add(memberId);
                    }

                    if (type == 0) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(1));
                    } else if (type == 1) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    DataType[] types = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> rawRes = helper.getUserChargeDao().queryRaw(sql, types, argList.toArray(new String[argList.size()]));
                    List<Object[]> rows = rawRes.getResults();
                    rawRes.close();

                    List<GroupSummary> result = new ArrayList<>(rows.size());
                    for (Object[] row : rows) {
                        GroupSummary data = new GroupSummary((String) row[0],
                                (double) row[1],
                                (int) row[2]);
                        result.add(data);
                    }
                    emitter.onSuccess(result);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Charge rows for a book and member in date's month, with optional account and date filters,
     * mapped through ChargeItemData's row mapper.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByAccount(Context context, String bookId, String memberId, String date, @Nullable String accountId, @Nullable Date startDate, @Nullable Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());
                    List<String> argList = new ArrayList<>();
                    argList.add(bookId);
                    argList.add(memberId);
                    argList.add(start);

                    String sql = appContext.getString(R.string.getFormBillItemMonthList);
                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(accountId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(accountId);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }
                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawRes = helper.getUserChargeDao().queryRaw(sql, mapper, argList.toArray(new String[argList.size()]));
                    emitter.onSuccess(rawRes.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book charge rows for an account and member in date's month; accountId2 filters
     * uc.cbooksid and bookId filters uc.cuserid, both optional.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsFiltered(Context context, String memberId, String accountId, String bookId, String date, @Nullable String accountId2, @Nullable Date startDate, @Nullable Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());
                    List<String> argList = new ArrayList<>();
                    argList.add(accountId);
                    argList.add(memberId);
                    argList.add(start);

                    String sql = appContext.getString(R.string.getShareBookFormBillItemMonthList);
                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(accountId2)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(accountId2);
                    }

                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cuserid=? ");
                        argList.add(bookId);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }
                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawRes = helper.getUserChargeDao().queryRaw(sql, mapper, argList.toArray(new String[argList.size()]));
                    emitter.onSuccess(rawRes.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Charge rows for a book and member in date's month with optional account, dates and the
     * type-to-itype filter.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsPaged(Context context, String bookId, String memberId, String date,
                                                         @Nullable String accountId, @Nullable Date startDate, @Nullable Date endDate, int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());
                    List<String> argList = new ArrayList<>();
                    argList.add(bookId);
                    argList.add(memberId);
                    argList.add(start);

                    String sql = appContext.getString(R.string.getFormBillMemberItemMonthList);
                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(accountId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(accountId);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    if (type == 0) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(1));
                    } else if (type == 1) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawRes = helper.getUserChargeDao().queryRaw(sql, mapper, argList.toArray(new String[argList.size()]));
                    emitter.onSuccess(rawRes.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Share-book charge rows for key within date's month; bookId filters uc.cbooksid and
     * billItemId filters uc.cuserid.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByAccountPaged(Context context, String key, String billItemId, String date, @Nullable String bookId, @Nullable Date startDate, @Nullable Date endDate, int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    calendar.set(Calendar.DATE, 1);
                    String start = format.format(calendar.getTime());
                    List<String> argList = new ArrayList<>();
                    argList.add(key);
                    argList.add(start);

                    String sql = appContext.getString(R.string.getShareBookFormBillMemberItemMonthList);
                    StringBuilder dateRange = new StringBuilder();
                    if (!TextUtils.isEmpty(bookId)) {
                        dateRange.append(" and uc.cbooksid=? ");
                        argList.add(bookId);
                    }

                    if (!TextUtils.isEmpty(billItemId)) {
                        dateRange.append(" AND uc.cuserid = ? ");
                        argList.add(billItemId);
                    }

                    if (startDate != null) {
                        dateRange.append(" and uc.cbilldate >= ? ");
                        argList.add(format.format(startDate));
                    }
                    if (endDate != null) {
                        dateRange.append(" and uc.cbilldate <= ? ");
                        argList.add(format.format(endDate));
                    }

                    if (type == 0) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(1));
                    } else if (type == 1) {
                        dateRange.append(" and bt.itype = ? ");
                        argList.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", dateRange);
                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawRes = helper.getUserChargeDao().queryRaw(sql, mapper, argList.toArray(new String[argList.size()]));
                    emitter.onSuccess(rawRes.getResults());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Reads two amounts from the credit month bill resource, one over the month before startDate
     * up to startDate and one from startDate to endDate, returned in row order.
     */
    @Override
    public Single<double[]> loadAmountsInRange(Context context, String userId, Date startDate, Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) throws Exception {
                String sql = appContext.getString(R.string.getCreditMonthBill);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                // Calendar clamps the day: one month before the 31st lands on the 30th when the
                // previous month has 30 days.
                calendar.add(Calendar.MONTH, -1);
                String start = format.format(startDate);
                String earlier = format.format(calendar.getTime());
                String end = format.format(endDate);
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    // userId is bound twice, first with the month-earlier bound and startDate,
                    // then with startDate and endDate.
                    GenericRawResults<Object[]> rawResults = helper.getUserChargeDao().queryRaw(sql,
                            new DataType[]{DataType.DOUBLE}, new String[]{userId, earlier, start, userId,
                                    start, end});
                    List<Object[]> result = rawResults.getResults();
                    // Expects at least two rows with values; row 0 goes to slot 0 and row 1 to
                    // slot 1. An index or cast failure is caught and sent to onError.
                    double[] data = {(double) result.get(0)[0], (double) result.get(1)[0]};
                    emitter.onSuccess(data);
                } catch (Exception te) {
                    emitter.onError(te);
                }
            }
        });
    }

    /**
     * Searches a user's charges by keyword and orders them by caller-given columns, using the
     * share-book resource when bookId names a shared book.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsSorted(Context context, String userId, @Nullable String bookId, String search, List<android.support.v4.util.Pair<String, Boolean>> sorts) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>
                () {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {
                try {
                    boolean isShareBook = !TextUtils.isEmpty(bookId)
                            && DBHelper.getInstance(appContext).getShareBooksDao().idExists(bookId);
                    String sql;
                    List<String> args = new ArrayList<>();
                    // For a shared book userId leads the bind list; for other books it follows the
                    // keyword patterns.
                    if (isShareBook) {
                        args.add(userId);
                    }
                    // Trimmed and wrapped in % for a LIKE match anywhere: "  tea " becomes %tea%.
                    String keyword = search.trim();
                    args.add("%" + keyword + "%");
                    args.add("%" + keyword + "%");
                    // Shared books bind the pattern a third time and then bookId; other books bind
                    // userId and, when given, bookId through EXTRA_WHERE.
                    if (isShareBook) {
                        sql = appContext.getString(R.string.searchUserCharge_ShareBook);
                        args.add("%" + keyword + "%");
                        args.add(bookId);
                    } else {
                        sql = appContext.getString(R.string.searchUserCharge);
                        args.add(userId);
                        StringBuilder extraWhere = new StringBuilder();
                        if (!TextUtils.isEmpty(bookId)) {
                            extraWhere.append(" and uc.cbooksid = ? ");
                            args.add(bookId);
                        }
                        sql = sql.replace("EXTRA_WHERE", extraWhere);
                    }

                    List<android.support.v4.util.Pair<String, Boolean>> sortList = sorts;
                    // No sort list means newest bill date first, since false maps to desc.
                    if (sortList == null) {
                        sortList = new ArrayList<>();
                        sortList.add(new android.support.v4.util.Pair<>("cbilldate", false));
                    }
                    StringBuilder orderBy = new StringBuilder(" order by ");
                    // Column names go into the text as given, with spaces removed, and are not
                    // bound; a pair ("a b", true) becomes ab asc followed by a comma.
                    for (android.support.v4.util.Pair<String, Boolean> item : sortList) {
                        orderBy.append(item.first.replace(" ", ""))
                                .append(item.second ? " asc" : " desc")
                                .append(",");
                    }
                    // Drops the comma after the last key, so " order by cbilldate desc," becomes "
                    // order by cbilldate desc".
                    orderBy.deleteCharAt(orderBy.length() - 1);
                    sql += orderBy;

                    RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                    GenericRawResults<ChargeItemData> rawRes = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(
                            sql, mapper, args.toArray(new String[args.size()]));
                    emitter.onSuccess(rawRes.getResults());

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Sums a user's charges in one book between two dates through the budget resource, optionally
     * for a comma-separated list of bill ids.
     */
    @Override
    public Single<Double> sumByBooksType(Context context, String userId, BooksType booksType, Date startDate, Date endDate, String billCode) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String start = format.format(startDate);
                    String end = format.format(endDate);
                    DataType[] types = new DataType[]{DataType.DOUBLE};
                    Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                    String querySql = appContext.getString(R.string.getUserChargeInBudget);
                    if (!"all".equals(billCode)) {
                        // Same quoting as loadEntriesInRange: quotes doubled, commas turned into
                        // quote-comma-quote, ids written into the text rather than bound.
                        String inList = "'" + billCode.replace("'", "''").replace(",", "','") + "'";
                        String inString = "and uc.ibillid in (" + inList + " )";
                        querySql = querySql.replace("_BILL_IDS_", inString);
                    } else {
                        querySql = querySql.replace("_BILL_IDS_", "");
                    }
                    GenericRawResults<Object[]> rawResults = dao.queryRaw(querySql, types,
                            userId, booksType.getBooksId(), start, end);
                    List<Object[]> rows = rawResults.getResults();
                    double sum = 0.0;
                    // The loop keeps the last row's value, and with no rows the result stays 0.0.
                    for (Object[] row : rows) {
                        sum = (double) row[0];
                    }
                    emitter.onSuccess(sum);
                } catch (SQLException e) {
                    logger.error("getUserChargeInBudget failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Net amount for a user and book over a date range, out minus in, from the credit-period
     * resource when isCreditBook is set and from the instalment resource otherwise.
     */
    @Override
    public Single<Double> sumInRange(Context context, String userId, Date startDate, Date endDate, String bookId, final boolean isCreditBook) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>
                () {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                String sql = appContext.getString(isCreditBook ? R.string.getChargeInCreditBillPeriod :
                        R.string.getCreditBillInstallmentMoney);
                DataType[] types = new DataType[]{DataType.INTEGER, DataType.DOUBLE};
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    GenericRawResults<Object[]> rawResults = dbHelper.getUserChargeDao().queryRaw(sql,
                            types,
                            userId, bookId, format.format(startDate), format.format(endDate));
                    List<Object[]> rows = rawResults.getResults();
                    double out = 0, in = 0;
                    // Flag 0 is out and any other flag in; out 300 and in 120 give 180.
                    for (Object[] row : rows) {
                        if (((int) row[0]) == 0) {
                            out = (double) row[1];
                        } else {
                            in = (double) row[1];
                        }
                    }
                    emitter.onSuccess(out - in);
                } catch (SQLException e) {
                    logger.error("getChargeInCreditBillPeriod failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Three amounts for a credit account's bill period: the range from getCreditBillPeriod plus
     * the yyyy-MM month of date feed one statement whose rows fill the result in order.
     */
    @Override
    public Single<double[]> loadBalanceArray(Context context, String userId, FundAccount account, CreditExtra extra, Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {
                // Without credit details the result is three zeros and no query runs.
                if (extra == null) {
                    emitter.onSuccess(new double[3]);
                    return;
                }
                Date[] dates = getCreditBillPeriod(extra, date);
                Date startDate = dates[0];
                Date endDate = dates[1];
                String accountId = account.getFundId();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                String sql = appContext.getString(R.string.getRepayMoneyInCreditBillPeriod);
                try {
                    DataType[] types = new DataType[]{DataType.DOUBLE, DataType.DOUBLE};
                    // Twelve values in this order: userId, account, period start, period end,
                    // month, userId, account, month, userId, account, period start, period end.
                    GenericRawResults<Object[]> rawResults = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, types,
                            userId, accountId, sdf.format(startDate), sdf.format(endDate),
                            format.format(date), userId, accountId, format.format(date),
                            userId, accountId, sdf.format(startDate), sdf.format(endDate));
                    List<Object[]> data = rawResults.getResults();
                    // Expects three rows and takes column 0 of each in order.
                    emitter.onSuccess(new double[]{(double) data.get(0)[0], (double) data.get(1)[0], (double) data.get(2)[0]});
                } catch (SQLException e) {
                    logger.error("getRepayMoneyInCreditBillPeriod failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns {start, end} of the bill period that covers date's month, both days inclusive. Types
     * 0 and 2 use the bill day; other types run from one month before date to the day before it.
     */
    public Date[] getCreditBillPeriod(CreditExtra extra, Date date) {
        int billDate = extra.getBillDate();
        Calendar start = Calendar.getInstance();
        DateUtils.truncateToDay(start);
        Date startDate;
        Date endDate;
        // setTime replaces the whole instant, so the returned Dates keep date's time of day.
        start.setTime(date);
        // In this branch the period depends only on date's month: a date on the 5th and one on the
        // 20th of the same month give the same range.
        if (extra.getType() == 0 || extra.getType() == 2) {
            if (extra.getBillDateInBill() == 1) {
                // With the bill day counted in the bill, the period runs from the day after last
                // month's bill day up to this month's bill day. For example, bill day 10 and date
                // 2024-03-20 give 02-11 to 03-10.
                // A bill day past a month's end uses that month's last day.
                start.set(Calendar.DATE, Math.min(billDate, start.getActualMaximum(Calendar.DATE)));
                endDate = start.getTime();
                start.set(Calendar.DATE, 1);
                start.add(Calendar.MONTH, -1);
                // A bill day of 31 with a 30-day previous month clamps to the 30th, and the next
                // step makes the start the 1st of the current month.
                start.set(Calendar.DATE, Math.min(billDate, start.getActualMaximum(Calendar.DATE)));
                start.add(Calendar.DATE, 1);
                startDate = start.getTime();
            } else {
                // Bill day not counted in this bill: the period ends the day before this month's
                // bill day and starts on last month's bill day; with bill day 10, from the 10th of
                // last month to the 9th of this one.
                start.set(Calendar.DATE, Math.min(billDate, start.getActualMaximum(Calendar.DATE)));
                // With bill day 1 this step reaches the previous month's last day.
                start.add(Calendar.DATE, -1);
                endDate = start.getTime();
                start.set(Calendar.DATE, 1);
                start.add(Calendar.MONTH, -1);
                start.set(Calendar.DATE, Math.min(billDate, start.getActualMaximum(Calendar.DATE)));
                startDate = start.getTime();
            }
        } else {
            // Other types: from one month before date to the day before date, so the 15th gives
            // the 15th of the previous month through the 14th.
            start.setTime(date);
            start.add(Calendar.MONTH, -1);
            startDate = start.getTime();
            start.setTime(date);
            start.add(Calendar.DATE, -1);
            endDate = start.getTime();
        }
        return new Date[]{startDate, endDate};
    }

    /**
     * Counts distinct charges of a user in one book through QueryBuilder, testing charge type 6
     * for a shared book or 0 otherwise, alongside type 1, and excluding operatortype 2.
     */
    @Override
    public Single<Integer> countByKey(Context context, String userId, String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>
                () {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    boolean isShareBook = !TextUtils.isEmpty(bookId) && helper.getShareBooksDao().idExists(bookId);
                    QueryBuilder<UserCharge, String> builder = helper.getUserChargeDao().queryBuilder();
                    // The clauses are combined with ORMLite's infix or() and and() in the order
                    // written.
                    builder.distinct().where().eq("ichargetype", isShareBook ? 6 : 0)
                            .or().eq("ichargetype", 1)
                            .and().eq("cuserid", userId)
                            .and().eq("cbooksid", bookId)
                            .and().ne("operatortype", 2);
                    // countOf returns a long, narrowed to int for the Single.
                    emitter.onSuccess((int) builder.countOf());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Total income and expense for a user's book from a string-column query whose rows hold an
     * amount and a type.
     */
    @Override
    public Single<double[]> loadAmountsByKey(Context context, String userId, String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>
                () {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) throws Exception {
                String sql = appContext.getString(R.string.getBooksTotalInOutMoney);
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    // userId is bound twice, then bookId.
                    GenericRawResults<String[]> rawResults = helper.getUserChargeDao().queryRaw(sql
                            , userId, userId, bookId);
                    List<String[]> data = rawResults.getResults();
                    double[] inOutTotals = new double[2];
                    // No rows gives zeros. One row goes to slot 0 when its type is 0 and slot 1
                    // otherwise. Two or more rows are taken by position, row 0 into slot 0 and row
                    // 1 into slot 1, so that case relies on the query returning type 0 first.
                    if (data.isEmpty()) {
                        emitter.onSuccess(inOutTotals);
                    } else if (data.size() == 1) {
                        int type = Integer.valueOf(data.get(0)[1]);
                        if (type == 0) {
                            inOutTotals[0] = Double.valueOf(data.get(0)[0]);
                        } else {
                            inOutTotals[1] = Double.valueOf(data.get(0)[0]);
                        }
                        emitter.onSuccess(inOutTotals);
                    } else {
                        inOutTotals[0] = Double.valueOf(data.get(0)[0]);
                        inOutTotals[1] = Double.valueOf(data.get(1)[0]);
                        emitter.onSuccess(inOutTotals);
                    }
                } catch (SQLException e) {
                    logger.error("getBooksTotalInOutMoney failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Members taking part in the user's charges, from SampleDB when isCreditBook is set. The
     * user's own ids, userId and userId-0, collapse into one FormMember with id userId.
     */
    @Override
    public Single<List<FormMember>> loadMembers(Context context, boolean isCreditBook, String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FormMember>>() {
            @Override
            public void subscribe(SingleEmitter<List<FormMember>> emitter) throws Exception {
                String sql = appContext.getString(R.string.getForm2UserMembers);
                GenericRawResults<String[]> result = (isCreditBook ? SampleDB.getInstance(appContext) :
                        DBHelper.getInstance(appContext)).getMemberDao().queryRaw(sql, userId, userId);
                List<String[]> data = result.getResults();
                List<FormMember> members = new ArrayList<>(data.size());
                boolean hasMe = false;
                for (String[] m : data) {
                    // The first row matching either own id is kept and later ones skipped; rows u,
                    // u-0 and x give members u and x.
                    if (userId.equals(m[0]) || (userId + "-0").equals(m[0])) {
                        if (hasMe) continue;
                        // Column 1 becomes true only when it is "1"; columns 2 and 3 pass through.
                        members.add(new FormMember(userId, "1".equals(m[1]), m[2], m[3]));
                        hasMe = true;
                    } else {
                        members.add(new FormMember(m[0], "1".equals(m[1]), m[2], m[3]));
                    }
                }
                emitter.onSuccess(members);
            }
        });
    }

    /**
     * Members of one book from the share-book or normal-book resource, chosen by
     * book.isShareBook(), with the same own-id collapsing as loadMembers.
     */
    @Override
    public Single<ArrayList<FormMember>> loadMembersOfBook(Context context, String userId, AccountBook book) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ArrayList<FormMember>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<FormMember>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                String sql = book.isShareBook() ? appContext.getString(R.string.getForm2ShareBookMembers) :
                        appContext.getString(R.string.getForm2NormalBookMembers);
                // Bind order is the book id, then userId.
                GenericRawResults<String[]> result = dbHelper.getMemberDao().queryRaw(sql, book.getBooksId(), userId);
                List<String[]> data = result.getResults();
                ArrayList<FormMember> members = new ArrayList<>(data.size());
                boolean hasMe = false;
                for (String[] m : data) {
                    if (userId.equals(m[0]) || (userId + "-0").equals(m[0])) {
                        if (hasMe) continue;
                        members.add(new FormMember(userId, "1".equals(m[1]), m[2], m[3]));
                        hasMe = true;
                    } else {
                        members.add(new FormMember(m[0], "1".equals(m[1]), m[2], m[3]));
                    }
                }
                emitter.onSuccess(members);
            }
        });
    }

    /**
     * Books in which the user has charges: local books first in iorder, then shared books the user
     * belongs to, returned together as one AccountBook list.
     */
    @Override
    public Single<List<AccountBook>> loadBooks(Context context, boolean isCreditBook, String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AccountBook>>() {
            @Override
            public void subscribe(SingleEmitter<List<AccountBook>> emitter) throws Exception {
                // SampleDB is assignable to DBHelper and is used when isCreditBook is set; both
                // give the DAOs used here.
                DBHelper helper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                Dao<BooksType, String> localBooksDao = helper.getBooksTypeDao();
                Dao<ShareBooks, String> shareBooksDao = helper.getShareBooksDao();
                // Joins local books to the user's charges whose operatortype is not 2, skips books
                // whose own operatortype is 2 or whose iparenttype is -1, and groups by book so
                // each appears once.
                String userBooksSql = "select bk.* from bk_books_type bk inner join bk_user_charge uc on uc.operatortype != 2 " +
                        "and uc.cuserid = ? and bk.cbooksid = uc.cbooksid and bk.cuserid = uc.cuserid where bk.operatortype != 2 and " +
                        "bk.iparenttype != -1 group by bk.cbooksid order by bk.iorder asc";
                // bk.* returns every column the DAO's raw row mapper needs to build BooksType
                // objects.
                List<BooksType> localBooks = localBooksDao.queryRaw(userBooksSql, localBooksDao.getRawRowMapper(),
                        userId).getResults();

                // Shared books in which the user is a member with istate 0 and that have a charge
                // whose operatortype is not 2, one row per book, ordered by iorder.
                String shareBooksSql = "select sb.* from bk_share_books sb inner join bk_share_books_member sbm on " +
                        "sb.cbooksid = sbm.cbooksid and sbm.cmemberid = ? and sbm.istate = 0 " +
                        "inner join bk_user_charge uc on uc.operatortype != 2 and uc.cbooksid = sb.cbooksid " +
                        "group by sb.cbooksid order by sb.iorder";
                List<ShareBooks> users = shareBooksDao.queryRaw(shareBooksSql, shareBooksDao.getRawRowMapper(),
                        userId).getResults();
                // Both entity types are AccountBook, so the lists are concatenated directly, local
                // books first.
                List<AccountBook> books = new ArrayList<>(localBooks.size() + users.size());
                books.addAll(localBooks);
                books.addAll(users);
                emitter.onSuccess(books);
            }
        });
    }

    /**
     * Parsed date from the first-charge resource for the user, or empty when the returned value is
     * empty. When includeEmptyChargeBooks is false, rows with operatortype 2 are excluded.
     */
    @Override
    public Single<Optional<Date>> loadLatestDate(Context context, boolean isCreditBook, String userId, boolean includeEmptyChargeBooks) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) throws Exception {
                String sql = appContext.getString(R.string.getForm2UserFirstCharge);
                // __otherParams becomes the exclusion clause or nothing.
                if (!includeEmptyChargeBooks) {
                    sql = sql.replace("__otherParams", "AND operatortype != 2");
                } else {
                    sql = sql.replace("__otherParams", "");
                }
                DBHelper helper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                GenericRawResults<String[]> result = helper.getUserChargeDao().queryRaw(sql, userId, userId);
                // Indexing assumes a result row exists; an empty value, not a missing row, signals
                // that there is no date.
                String[] arr = result.getFirstResult();
                String date = arr[0];
                if (TextUtils.isEmpty(date)) {
                    emitter.onSuccess(Optional.empty());
                } else {
                    // Parsed with DateUtils' format; a ParseException ends the Single through
                    // onError since subscribe declares Exception.
                    emitter.onSuccess(Optional.of(DateUtils.getDateFormat().parse(date)));
                }
            }
        });
    }

    /**
     * Same first-charge date, limited to the selected books and members; binds userId and then dn
     * twice.
     */
    @Override
    public Single<Optional<Date>> loadDateRange(Context context, boolean isCreditBook, String userId, List<AccountBook> books, List<FormMember> members) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) throws Exception {
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, null, null);
                String dayNext = queryParams.get("dn");
                String sql = appContext.getString(R.string.getForm2UserFirstCharge_withParam);
                sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("local_member_str", queryParams.get("local_member_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("share_member_str", queryParams.get("share_member_str"));
                DBHelper helper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                GenericRawResults<String[]> result = helper.getUserChargeDao().queryRaw(sql, userId, dayNext, dayNext);
                String[] arr = result.getFirstResult();
                String date = arr[0];
                if (TextUtils.isEmpty(date)) {
                    emitter.onSuccess(Optional.empty());
                } else {
                    emitter.onSuccess(Optional.of(DateUtils.getDateFormat().parse(date)));
                }
            }
        });
    }


    /**
     * Income, expense and their difference for selected books and members between two dates,
     * returned as {in, out, out - in}.
     */
    @Override
    public Single<double[]> loadTotalsForRange(Context context, boolean isCreditBook, String userId, List<AccountBook> books, List<FormMember> members, Date startDate, Date endDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) throws Exception {
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                String sql = appContext.getString(R.string.getForm2InOutTotalSt);
                sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("local_member_str", queryParams.get("local_member_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("share_member_str", queryParams.get("share_member_str"));

                double in = 0;
                double out = 0;
                DBHelper dbHelper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                // Binds userId, dn, start, end, then dn, start, end again.
                GenericRawResults<String[]> result = dbHelper.getUserChargeDao().queryRaw(sql, userId, dateNext, dateStart, dateEnd, dateNext, dateStart, dateEnd);
                List<String[]> data = result.getResults();
                // Rows are summed per flag rather than overwritten: rows (50, 0), (20, 1), (30, 0)
                // give in 20, out 80 and a difference of 60.
                for (String[] item : data) {
                    double val = Double.valueOf(item[0]);
                    if (Integer.valueOf(item[1]) == 0) {
                        out += val;
                    } else {
                        in += val;
                    }
                }
                emitter.onSuccess(new double[]{in, out, out - in});
            }
        });
    }


    /**
     * Removes the last character of each non-empty builder, which is the trailing comma left by
     * the list building; an empty builder stays empty.
     */
    private void trimTrailingSeparators(StringBuilder... sbs) {
        for (StringBuilder sb : sbs) {
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
    }


    /**
     * Builds the shared inputs of the form report queries: quoted, comma-joined id lists for local
     * and shared books and for local and share members, optional ds and de bounds, and dn,
     * tomorrow's date. Every value is yyyy-MM-dd text or an id list ready for String.replace or
     * binding.
     */
    private android.support.v4.util.SimpleArrayMap<String, String> buildQueryParams(String userId, List<AccountBook> books, List<FormMember> members, Date startDate, Date endDate) {
        StringBuilder localBooks = new StringBuilder();
        StringBuilder shareBooks = new StringBuilder();
        if (books != null && books.size() > 0) {
            for (AccountBook book : books) {
                // ShareBooks instances go to the share list and every other AccountBook to the
                // local list; each id is quoted and followed by a comma.
                if (book instanceof ShareBooks) {
                    shareBooks.append("'").append(book.getBooksId()).append("',");
                } else {
                    localBooks.append("'").append(book.getBooksId()).append("',");
                }
            }
        }

        StringBuilder localMembers = new StringBuilder();
        StringBuilder shareMembers = new StringBuilder();
        if (members != null && members.size() > 0) {
            // the current user is listed as "<userId>-0" among local members and as "<userId>" among share members
            boolean hasMe = members.contains(new FormMember(userId, true, null, null));
            // contains relies on FormMember.equals matching the probe built from userId; when it
            // matches, both own ids are added once here.
            if (hasMe) {
                localMembers.append("'").append(userId).append("-0',");
                shareMembers.append("'").append(userId).append("',");
            }
            for (FormMember member : members) {
                // The own entry is skipped since it was added above. With userId u and members u
                // selected, m1 selected and s1 not selected, local becomes 'u-0','m1' and share
                // 'u','s1'.
                if (hasMe && member.memberName.equals(userId)) {
                    continue;
                }
                // selected decides the list: local members when true, share members otherwise.
                if (member.selected) {
                    localMembers.append("'").append(member.memberName).append("',");
                } else {
                    shareMembers.append("'").append(member.memberName).append("',");
                }
            }
        }
        // Removes each list's trailing comma so the text ends with the last quoted id.
        trimTrailingSeparators(localBooks, shareBooks, localMembers, shareMembers);

        android.support.v4.util.SimpleArrayMap<String, String> data = new android.support.v4.util.SimpleArrayMap<>(8);
        data.put("local_books_str", localBooks.toString());
        data.put("local_member_str", localMembers.toString());
        data.put("share_books_str", shareBooks.toString());
        data.put("share_member_str", shareMembers.toString());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // ds and de are put only when the dates are given; get returns null for an absent key.
        if (startDate != null) {
            data.put("ds", sdf.format(startDate));
        }
        if (endDate != null) {
            data.put("de", sdf.format(endDate));
        }

        // dn is always set from the current clock, one day ahead.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        data.put("dn", sdf.format(calendar.getTime()));
        return data;
    }


    /**
     * Pie-chart rows for selected books and members over a date range, per category when
     * viewByBills is set and per member otherwise. Each entry gets its ratio to the largest value
     * and its share of the total.
     */
    @Override
    public Single<List<ChartEntry>> loadReportRows(Context context, boolean isCreditBook, String userId, List<AccountBook> books,
                                               List<FormMember> members, Date startDate, Date endDate, int mainType, boolean viewByBills) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChartEntry>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChartEntry>> emitter) throws Exception {
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                DBHelper dbHelper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                if (viewByBills) {
                    String sql = appContext.getString(R.string.getForm2PieListData_Bill);
                    sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"));
                    // mainType 0 filters bt.itype 1 and mainType 1 filters bt.itype 0, written
                    // into the text; other values remove the token.
                    if (mainType == 0 || mainType == 1) {
                        sql = sql.replace("BT_TYPE_STR", "AND bt.itype=" + (mainType == 1 ? 0 : 1));
                    } else {
                        sql = sql.replace("BT_TYPE_STR", "");
                    }
                    // Binds userId, dn, start and end twice.
                    GenericRawResults<String[]> result = dbHelper.getUserChargeDao().queryRaw(sql, userId, dateNext, dateStart, dateEnd,
                            userId, dateNext, dateStart, dateEnd);
                    List<String[]> data = result.getResults();
                    List<ChartEntry> entries = new ArrayList<>(data.size());
                    double maxV = 0, totalV = 0;
                    if (data.size() > 0) {
                        for (Object[] item : data) {
                            // Column 1 is the amount; column 0 is parsed as the entry's int id and
                            // column 4 as a color through AppUtils.parseColor.
                            double amount = Double.valueOf((String) item[1]);
                            maxV = amount > maxV ? amount : maxV;
                            totalV += amount;
                            ChartEntry pieItem = new ChartEntry(Integer.valueOf((String) item[0]),
                                    (String) item[2], amount, (String) item[3], AppUtils.parseColor((String) item[4]));
                            entries.add(pieItem);
                        }
                        // Ratios come after the totals are known: amounts 20, 50 and 30 give
                        // ratios 0.4, 1 and 0.6 to the maximum and shares 0.2, 0.5 and 0.3.
                        for (ChartEntry item : entries) {
                            item.setExtraRatio((float) (item.getValue() / maxV));
                            item.setPercent((float) (item.getValue() / totalV));
                        }
                    }
                    emitter.onSuccess(entries);
                } else {

                    String sql = appContext.getString(R.string.getForm2PieListData_Member);
                    sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"));
                    if (mainType == 0 || mainType == 1) {
                        sql = sql.replace("BT_TYPE_STR", "AND bt.itype=" + (mainType == 1 ? 0 : 1));
                    } else {
                        sql = sql.replace("BT_TYPE_STR", "");
                    }
                    // The member resource binds userId three times, then dn, start, end, userId,
                    // dn, start, end.
                    GenericRawResults<String[]> result = dbHelper.getUserChargeDao().queryRaw(sql, userId, userId, userId, dateNext, dateStart,
                            dateEnd, userId, dateNext, dateStart, dateEnd);
                    List<String[]> data = result.getResults();
                    List<ChartEntry> items = new ArrayList<>(data.size());
                    double maxIn = 0, maxOut = 0, totalIn = 0, totalOut = 0;
                    if (data.size() > 0) {
                        for (Object[] item : data) {
                            // Columns 0 and 1 are the two amounts; running maxima and totals are
                            // kept for each side.
                            double in = Double.valueOf((String) item[0]);
                            double out = Double.valueOf((String) item[1]);
                            maxIn = in > maxIn ? in : maxIn;
                            maxOut = out > maxOut ? out : maxOut;
                            totalIn += in;
                            totalOut += out;

                            ChartEntry entry = new ChartEntry((String) item[2], (String) item[3],
                                    in, out, AppUtils.parseColor((String) item[4]), "1".equals(item[5]));
                            items.add(entry);
                        }
                        for (ChartEntry item : items) {
                            // Entries with a positive getDiscount() are scaled against the
                            // out-side maximum and total; the rest against the in side through
                            // getAmount().
                            if (item.getDiscount() > 0) {
                                item.setExtraRatio((float) (item.getDiscount() / maxOut));
                                item.setPercent((float) (item.getDiscount() / totalOut));
                            } else {
                                item.setExtraRatio((float) (item.getAmount() / maxIn));
                                item.setPercent((float) (item.getAmount() / totalIn));
                            }
                        }
                    }
                    emitter.onSuccess(items);
                }
            }
        });
    }


    /**
     * Curve data for selected books and members: per-period in/out records plus, per period, the
     * category or member entries behind them. stType picks the period and stCycle the member
     * ordering.
     */
    @Override
    public Single<BillSummary> loadReportTotals(Context context, boolean isCreditBook, String userId, List<AccountBook> books, List<FormMember> members,
                                            Date startDate, Date endDate, boolean viewByBills, int stType, int stCycle) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<BillSummary>() {
            @Override
            public void subscribe(SingleEmitter<BillSummary> emitter) throws Exception {
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                String groupPattern;
                // stType maps to the SQL group expression: 1 day, 2 week starting Monday, 3 month,
                // 4 year through strftime('%Y-01-01'). Other values throw, which reaches onError.
                switch (stType) {
                    case 1:
                        groupPattern = "uc.cbilldate";
                        break;
                    case 2:
                        groupPattern = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                        break;
                    case 3:
                        groupPattern = "date(uc.cbilldate, 'start of month')";
                        break;
                    case 4:
                        groupPattern = "strftime('%Y-01-01', uc.cbilldate)";
                        break;
                    default:
                        throw new IllegalArgumentException("unknown stCycle cycle!");
                }
                DBHelper dbHelper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                BillSummary summary = new BillSummary();
                if (viewByBills) {
                    String typeSql = appContext.getString(R.string.getForm2CurveListData_Type);
                    String billSql = appContext.getString(R.string.getForm2CurveListData_Type_item);
                    // Both statements get the same spliced lists and group expression, so their
                    // period keys agree.
                    typeSql = typeSql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"))
                            .replace("_group_str", groupPattern);
                    billSql = billSql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"))
                            .replace("_group_str", groupPattern);

                    GenericRawResults<String[]> result = dbHelper.getUserChargeDao().queryRaw(typeSql, userId, dateNext, dateStart, dateEnd,
                            userId, dateNext, dateStart, dateEnd);
                    List<String[]> data = result.getResults();
                    List<BillSummary.BillRecord> records = new ArrayList<>(data.size());
                    for (String[] item : data) {
                        // Column 2 is the period date text; the record id is stType followed by
                        // that text, the same key the group map uses below.
                        Date date = DateUtils.getDateFormat().parse(item[2]);
                        double in = Double.valueOf(item[0]);
                        double out = Double.valueOf(item[1]);
                        BillSummary.BillRecord record = new BillSummary.BillRecord(stType + item[2], date, in, out);
                        records.add(record);
                    }

                    result = dbHelper.getUserChargeDao().queryRaw(billSql, userId, dateNext, dateStart, dateEnd,
                            userId, dateNext, dateStart, dateEnd);
                    data = result.getResults();
                    // Insertion order keeps the groups in the order the query returns the periods.
                    LinkedHashMap<String, List<BillSummary.BillEntry>> billGroups = new LinkedHashMap<>();
                    String lastKey = null;
                    double lastInM = 0, lastOutM = 0, maxIn = 0, maxOut = 0;
                    // Rows of one period must arrive together: totals accumulate while the key
                    // stays the same and are written to the group's entries when a new key
                    // appears.
                    for (String[] item : data) {
                        String group = stType + item[5];
                        List<BillSummary.BillEntry> entries = billGroups.get(group);
                        if (entries == null) {
                            entries = new ArrayList<>();
                            billGroups.put(group, entries);
                            if (lastKey != null) {
                                // On a key change the finished group's entries get its totals:
                                // largest out, largest in, summed out and summed in, through the
                                // four setters shown.
                                for (BillSummary.BillEntry entry : billGroups.get(lastKey)) {
                                    entry.setBalanceTotal(maxOut);
                                    entry.setNetTotal(maxIn);
                                    entry.setExpenseTotal(lastOutM);
                                    entry.setIncomeTotal(lastInM);
                                }
                            }
                            lastKey = group;
                            // Counters restart for the new group.
                            maxIn = maxOut = lastInM = lastOutM = 0;
                        }

                        double amount = Double.valueOf(item[4]);
                        int inout = Integer.valueOf(item[0]);
                        // Flag 0 adds to out, any other flag to in. A period with out 30, out 50
                        // and in 20 ends with summed out 80, largest out 50, and 20 for both in
                        // values.
                        if (inout == 0) {
                            lastOutM += amount;
                            maxOut = amount > maxOut ? amount : maxOut;
                        } else {
                            lastInM += amount;
                            maxIn = amount > maxIn ? amount : maxIn;
                        }
                        BillSummary.BillEntry entry = new BillSummary.BillEntry(item[1], item[3], AppUtils.parseColor(item[2]), amount, inout);
                        entries.add(entry);
                    }
                    // The last group never sees a key change, so its totals are written after the
                    // loop.
                    if (lastKey != null) {
                        for (BillSummary.BillEntry entry : billGroups.get(lastKey)) {
                            entry.setBalanceTotal(maxOut);
                            entry.setNetTotal(maxIn);
                            entry.setExpenseTotal(lastOutM);
                            entry.setIncomeTotal(lastInM);
                        }
                    }
                    summary.setItems(records);
                    summary.setGroups(billGroups);
                } else {
                    String memberSql = appContext.getString(R.string.getForm2CurveListData_Member);
                    String detailSql = appContext.getString(R.string.getForm2CurveListData_Member_item);
                    memberSql = memberSql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"))
                            .replace("_group_str", groupPattern);
                    detailSql = detailSql.replace("local_books_str", queryParams.get("local_books_str"))
                            .replace("local_member_str", queryParams.get("local_member_str"))
                            .replace("share_books_str", queryParams.get("share_books_str"))
                            .replace("share_member_str", queryParams.get("share_member_str"))
                            .replace("_group_str", groupPattern);
                    // The ordering is appended with a leading comma, so the member-item resource
                    // must end in an ORDER BY clause. stCycle 0 sorts by out, 1 by in, 2 by
                    // absolute net, all descending; other values add nothing.
                    if (stCycle == 0) {
                        detailSql += ", sum(out_money) desc";
                    } else if (stCycle == 1) {
                        detailSql += ", sum(in_money) desc";
                    } else if (stCycle == 2) {
                        detailSql += ", abs(sum(in_money) - sum(out_money)) desc";
                    }
                    // Member statements bind userId three times, then dn, start, end, userId, dn,
                    // start, end.
                    GenericRawResults<String[]> result = dbHelper.getUserChargeDao().queryRaw(memberSql, userId, userId, userId, dateNext, dateStart,
                            dateEnd, userId, dateNext, dateStart, dateEnd);
                    List<String[]> data = result.getResults();
                    List<BillSummary.BillRecord> records = new ArrayList<>(data.size());
                    for (String[] item : data) {
                        Date date = DateUtils.getDateFormat().parse(item[2]);
                        double in = Double.valueOf(item[0]);
                        double out = Double.valueOf(item[1]);
                        // Member record ids append the member column to stType and date, giving
                        // one record per member and period.
                        String id = stType + item[2] + item[3];
                        BillSummary.BillRecord record = new BillSummary.BillRecord(id, date, in, out, item[3], item[4]);
                        records.add(record);
                    }

                    result = dbHelper.getUserChargeDao().queryRaw(detailSql, userId, userId, userId, dateNext, dateStart,
                            dateEnd, userId, dateNext, dateStart, dateEnd);
                    data = result.getResults();
                    LinkedHashMap<String, List<BillSummary.BillEntry>> MemberGroups = new LinkedHashMap<>();
                    for (String[] item : data) {
                        // Member entries are grouped by stType plus column 5 without totals; their
                        // two amounts come from columns 3 and 4.
                        String group = stType + item[5];
                        List<BillSummary.BillEntry> entries = MemberGroups.get(group);
                        if (entries == null) {
                            entries = new ArrayList<>();
                            MemberGroups.put(group, entries);
                        }
                        BillSummary.BillEntry entry = new BillSummary.BillEntry(item[0], item[2], AppUtils.parseColor(item[1]), Double.valueOf(item[3]), Double.valueOf(item[4]));
                        entries.add(entry);
                    }
                    summary.setItems(records);
                    summary.setGroups(MemberGroups);
                }
                emitter.onSuccess(summary);
            }
        });
    }


    /**
     * Charge rows for one member and bill code across selected books and members, from the
     * bill-flow resource.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsForMembers(Context context, boolean isCreditBook, String userId, ArrayList<AccountBook> books, ArrayList<FormMember> members,
                                                              Date startDate, Date endDate, int byCode, String memberId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) throws Exception {
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                String sql = appContext.getString(R.string.getForm2BillFlow_Bill);
                sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("local_member_str", queryParams.get("local_member_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("share_member_str", queryParams.get("share_member_str"));
                DBHelper dbHelper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                // Six values bound twice: userId, memberId, byCode, dn, start, end.
                GenericRawResults<ChargeItemData> rawRes = dbHelper.getUserChargeDao().queryRaw(sql, mapper,
                        userId, memberId, String.valueOf(byCode), dateNext, dateStart, dateEnd,
                        userId, memberId, String.valueOf(byCode), dateNext, dateStart, dateEnd);
                emitter.onSuccess(rawRes.getResults());
            }
        });
    }


    /**
     * Charge rows for one member across selected books with an optional income/expense filter:
     * inOutType 2 applies none, 0 filters bt.itype 1, any other value bt.itype 0.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsForBooks(Context context, boolean isCreditBook, String userId, ArrayList<AccountBook> books, Date startDate, Date endDate, String memberId, int inOutType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) throws Exception {
                // Members are null, so both member lists are empty; this resource has no member
                // tokens to replace.
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, null, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                String inOutSt = inOutType != 2 ? "AND bt.itype = " + (inOutType == 0 ? 1 : 0) : "";
                String sql = appContext.getString(R.string.getForm2BillFlow_Member);
                sql = sql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("_in_out_str", inOutSt);
                String otherUserAccountId;
                String memberAccountId;
                // The own member has two ids: userId-0 is bound in the first half and userId in
                // the second. Any other member id is bound unchanged in both.
                boolean isMe = memberId.equals(userId) || memberId.equals(userId + "-0");
                if (isMe) {
                    otherUserAccountId = userId + "-0";
                    memberAccountId = userId;
                } else {
                    otherUserAccountId = memberId;
                    memberAccountId = memberId;
                }
                DBHelper dbHelper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                GenericRawResults<ChargeItemData> rawRes = dbHelper.getUserChargeDao().queryRaw(sql, mapper, userId, otherUserAccountId, dateNext
                        , dateStart, dateEnd, userId, memberAccountId, dateNext, dateStart, dateEnd);
                emitter.onSuccess(rawRes.getResults());
            }
        });
    }


    /**
     * Curve detail for one member and code: a grand total, per-period records with their share of
     * it, and the member's charge rows grouped under the same period keys.
     */
    @Override
    public Single<ChargeGroup> loadSummaryReport(Context context, boolean isCreditBook, String userId, List<AccountBook> books, List<FormMember> members,
                                             Date startDate, Date endDate, int stType, int stCycle, String memberId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ChargeGroup>() {
            @Override
            public void subscribe(SingleEmitter<ChargeGroup> emitter) throws Exception {
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, books, members, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                String groupPattern;
                switch (stType) {
                    case 1:
                        groupPattern = "uc.cbilldate";
                        break;
                    case 2:
                        groupPattern = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                        break;
                    case 3:
                        groupPattern = "date(uc.cbilldate, 'start of month')";
                        break;
                    case 4:
                        groupPattern = "strftime('%Y-01-01', uc.cbilldate)";
                        break;
                    default:
                        throw new IllegalArgumentException("unknown stCycle cycle!");
                }
                ChargeGroup chargeGroup = new ChargeGroup();
                String countSql = appContext.getString(R.string.getForm2CurveDetailTotalMoney);
                String recordsSql = appContext.getString(R.string.getFormCurveDetailListData);
                String chargeSql = appContext.getString(R.string.getForm2BillFlow_Bill);

                countSql = countSql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("local_member_str", queryParams.get("local_member_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("share_member_str", queryParams.get("share_member_str"));
                recordsSql = recordsSql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("local_member_str", queryParams.get("local_member_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("share_member_str", queryParams.get("share_member_str"))
                        .replace("_group_str", groupPattern);
                chargeSql = chargeSql.replace("local_books_str", queryParams.get("local_books_str"))
                        .replace("local_member_str", queryParams.get("local_member_str"))
                        .replace("share_books_str", queryParams.get("share_books_str"))
                        .replace("share_member_str", queryParams.get("share_member_str"));
                DBHelper dbHelper = isCreditBook ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                // stCycle is bound as the code value in all three queries.
                String code = String.valueOf(stCycle);
                GenericRawResults<String[]> result = dbHelper.getUserChargeDao().queryRaw(countSql,
                        userId, code, dateNext, dateStart, dateEnd,
                        userId, code, dateNext, dateStart, dateEnd);
                // Expects one row whose first column parses as a number.
                double totalMoney = Double.valueOf(result.getFirstResult()[0]);
                result = dbHelper.getUserChargeDao().queryRaw(recordsSql, userId, code, memberId, dateNext, dateStart, dateEnd,
                        userId, code, memberId, dateNext, dateStart, dateEnd);
                List<String[]> data = result.getResults();
                // A zero total alongside records is reported through onError instead of computing
                // shares against zero.
                if (totalMoney == 0 && data.size() != 0) {
                    throw new RuntimeException("sql may be error!!!");
                }
                List<ChargeGroup.ChargeRecord> records = new ArrayList<>(data.size());
                for (String[] item : data) {
                    Date date = DateUtils.getDateFormat().parse(item[2]);
                    double totalI = Double.valueOf(item[0]);
                    double totalM = Double.valueOf(item[1]);
                    // Share of the grand total: 50 of 200 gives 0.25.
                    float percent = (float) (totalI / totalMoney);
                    ChargeGroup.ChargeRecord record = new ChargeGroup.ChargeRecord(stType + item[2], date, totalI, totalM, percent);
                    records.add(record);
                }

                RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                GenericRawResults<ChargeItemData> rawRes = dbHelper.getUserChargeDao().queryRaw(chargeSql, mapper,
                        userId, memberId, code, dateNext, dateStart, dateEnd,
                        userId, memberId, code, dateNext, dateStart, dateEnd);
                List<ChargeItemData> chargeItems = rawRes.getResults();


                LinkedHashMap<String, List<ChargeItemData>> billGroups = new LinkedHashMap<>();
                Calendar calendar = Calendar.getInstance();
                DateFormat format = DateUtils.getDateFormat();
                DateUtils.truncateToDay(calendar);
                // Each charge's date is moved to the start of its period, so its key, stType plus
                // the formatted date, matches the record ids as long as DateUtils' format prints
                // dates as the query returns them.
                for (ChargeItemData item : chargeItems) {
                    calendar.setTime(item.getDate());
                    alignCalendarToCurveType(calendar, stType);
                    String group = stType + format.format(calendar.getTime());
                    List<ChargeItemData> entries = billGroups.get(group);
                    if (entries == null) {
                        entries = new ArrayList<>();
                        billGroups.put(group, entries);
                    }
                    entries.add(item);
                }
                chargeGroup.setItems(records);
                chargeGroup.setGroupsByDate(billGroups);
                emitter.onSuccess(chargeGroup);
            }
        });
    }

    /**
     * Moves calendar to the start of the period its date falls in, matching the SQL group
     * expressions: 1 keeps the day, 2 goes to the Monday, 3 to the 1st of the month, 4 to 1
     * January; time fields are left unchanged.
     */
    private static void alignCalendarToCurveType(Calendar calendar, int stType) {
        switch (stType) {
            case 1:
                break;
            case 2:
                // back to the Monday of the week
                int offset = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                calendar.add(Calendar.DATE, -offset);
                break;
            case 3:
                calendar.set(Calendar.DATE, 1);
                break;
            case 4:
                calendar.set(calendar.get(Calendar.YEAR), 0, 1);
                break;
            default:
                // Unknown types throw; loadSummaryReport's own switch has already rejected them.
                throw new IllegalArgumentException("illegal curveStType");
        }
    }


    /**
     * Charge rows for one book between two dates, with flag bound into each half. The book id
     * fills the half for its kind, local or shared, and the other half receives an empty string.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItems(Context context, String userId, AccountBook book, Date startDate, Date endDate, int flag) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) throws Exception {
                // Only ds, de and dn are read from the map; the id lists are empty.
                android.support.v4.util.SimpleArrayMap<String, String> queryParams = buildQueryParams(userId, null, null, startDate, endDate);
                String dateStart = queryParams.get("ds");
                String dateEnd = queryParams.get("de");
                String dateNext = queryParams.get("dn");
                String sql = appContext.getString(R.string.getForm2BooksMonthCharges);

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                String userIdAccountId = book.isShareBook() ? "" : book.getBooksId();
                String bookId = book.isShareBook() ? book.getBooksId() : "";
                GenericRawResults<ChargeItemData> rawRes = dbHelper.getUserChargeDao().queryRaw(sql, mapper,
                        userId, String.valueOf(flag), dateNext, userIdAccountId, dateStart, dateEnd,
                        userId, String.valueOf(flag), dateNext, bookId, dateStart, dateEnd);
                emitter.onSuccess(rawRes.getResults());
            }
        });
    }

    /**
     * Charge rows from the fund normal-charges resource for userId and bookId.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByPair(Context context, String userId, String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                RawRowMapper<ChargeItemData> mapper = ChargeItemData.createRowMapper(appContext);
                GenericRawResults<ChargeItemData> rawRes = dbHelper.getUserChargeDao().queryRaw(
                        appContext.getString(R.string.getFundNormalCharges), mapper, userId, bookId);
                emitter.onSuccess(rawRes.getResults());
            }
        });
    }

    /**
     * Count from the matching count resource, parsed from the first column of its first row.
     */
    @Override
    public Single<Integer> countByPair(Context context, String userId, String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                GenericRawResults<String[]> rawRes = dbHelper.getUserChargeDao().queryRaw(
                        appContext.getString(R.string.getFundNormalChargesCount), userId, bookId);
                int count = Integer.valueOf(rawRes.getFirstResult()[0]);
                emitter.onSuccess(count);
            }
        });
    }


    /**
     * Sums column 0 of rows whose column 1 is accountId and whose column 2 lies between start and
     * end inclusive. The comparison is on text, which for yyyy-MM-dd follows the calendar, so
     * "0000-00-00" as start takes every row up to end. Null or empty data gives 0.
     */
    private double sumAmountsBetween(String start, String end, String accountId, List<String[]> data) {
        double net = 0;
        if (data == null || data.size() == 0) {
            return net;
        }
        for (String[] val : data) {
            if (val[1].equals(accountId) && val[2].compareTo(start) >= 0 && val[2].compareTo(end) <= 0) {
                net += Double.valueOf(val[0]);
            }
        }
        return net;
    }


    /**
     * Income and payment per period across a user's fund accounts, carrying balances forward:
     * opening balances before startDate, then one query per day, week, month or year up to the
     * earlier of endDate and now, newest period first.
     */
    @Override
    public Single<List<DateRange>> loadRecordsInRange(Context context, String userId, Date startDate, Date endDate, int cycleType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<DateRange>>() {
            @Override
            public void subscribe(SingleEmitter<List<DateRange>> emitter) throws Exception {
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                String sql = appContext.getString(R.string.getFundRepaymentPoundageMoney);
                DateFormat format = DateUtils.getDateFormat();
                // Rows read once here are later subtracted per account from each period's balances
                // through sumAmountsBetween.
                GenericRawResults<String[]> rawRes = dao.queryRaw(sql, userId);
                List<String[]> pounds = rawRes.getResults();
                sql = appContext.getString(R.string.getFundDateRangeMoney);
                Calendar cursor = Calendar.getInstance();
                cursor.setTime(startDate);
                // base is the day before startDate; balances up to it seed monthData.
                cursor.add(Calendar.DATE, -1);
                String base = format.format(cursor.getTime());
                // userId, "0" and base are bound twice, then userId once more.
                rawRes = dao.queryRaw(sql, userId, "0", base, userId, "0", base, userId);
                List<String[]> data = rawRes.getResults();
                Map<String, Double> monthData = new HashMap<>();
                for (String[] item : data) {
                    String accountId = item[1];
                    // An empty balance counts as 0, and every subtracted row dated up to base is
                    // removed from the opening balance.
                    double curBalance = !TextUtils.isEmpty(item[0]) ? Double.valueOf(item[0]) : 0;
                    double pound = sumAmountsBetween("0000-00-00", base, accountId, pounds);
                    curBalance -= pound;
                    monthData.put(accountId, curBalance);
                }

                cursor.setTime(startDate);
                // Truncated so the loop's comparison with maxTime works from midnight.
                DateUtils.truncateToDay(cursor);
                switch (cycleType) {
                    case 1:
                        break;
                    case 2:
                        // Unary minus binds before %, but Java's remainder keeps the dividend's
                        // sign, so this equals -((x + 5) % 7): a Wednesday (4) gives -2, back to
                        // Monday.
                        cursor.add(Calendar.DATE, -(cursor.get(Calendar.DAY_OF_WEEK) + 5) % 7);
                        break;
                    case 3:
                        cursor.set(Calendar.DATE, 1);
                        break;
                    case 4:
                        cursor.set(Calendar.DATE, 1);
                        cursor.set(Calendar.MONTH, Calendar.JANUARY);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown stCycle cycle!");
                }

                // for these bill types a negative amount counts as outgoing money
                Set<String> types = new HashSet<>();
                types.add("3");
                types.add("6");
                types.add("23");
                types.add("24");
                types.add("11");
                types.add("16");

                // The loop never runs past the current time, even when endDate lies later.
                long maxTime = Math.min(endDate.getTime(), System.currentTimeMillis());
                List<DateRange> sums = new ArrayList<>();
                while (cursor.getTimeInMillis() <= maxTime) {
                    // The first period is clipped to start on startDate; later ones start at the
                    // cursor.
                    String periodStart = format.format(cursor.getTimeInMillis() > startDate.getTime() ? cursor.getTime() : startDate);
                    String periodEnd;
                    switch (cycleType) {
                        case 1:
                            // Daily periods end on their start; the step after the switch moves to
                            // the next day.
                            periodEnd = periodStart;
                            break;
                        case 2:
                            // cursor is moved to the last day of the period and then, below, to the
                            // first day of the next one. This advance is what ends the loop.
                            cursor.add(Calendar.DATE, 6);
                            periodEnd = format.format(cursor.getTime());
                            break;
                        case 3:
                            // Month: to the 1st of next month and back a day, so periodEnd is this
                            // month's last day and the step after the switch lands on the next
                            // 1st.
                            cursor.add(Calendar.MONTH, 1);
                            cursor.add(Calendar.DATE, -1);
                            periodEnd = format.format(cursor.getTime());
                            break;
                        case 4:
                            // Year: likewise to 31 December, then to 1 January of the next year.
                            cursor.add(Calendar.YEAR, 1);
                            cursor.add(Calendar.DATE, -1);
                            periodEnd = format.format(cursor.getTime());
                            break;
                        // Not reached, since the first switch already threw for other cycle types.
                        default:
                            return;
                    }
                    cursor.add(Calendar.DATE, 1);

                    double income = 0;
                    double payment = 0;
                    // Period query: userId, start, end twice, then userId.
                    rawRes = dao.queryRaw(sql, userId, periodStart, periodEnd, userId, periodStart, periodEnd, userId);
                    List<String[]> curData = rawRes.getResults();

                    for (String[] item : curData) {
                        String accountId = item[1];
                        String flag = item[2];
                        // Column 3 of "0" marks a row whose value is taken as is; otherwise the
                        // stored running balance is added.
                        boolean isInit = "0".equals(item[3]);
                        // Column 0 minus this account's subtracted rows inside the period.
                        double bal = Double.valueOf(item[0]) - sumAmountsBetween(periodStart, periodEnd, accountId, pounds);
                        if (!isInit && monthData.containsKey(accountId)) {
                            bal += monthData.get(accountId);
                        }
                        // The new balance is carried into the next period for this account.
                        monthData.put(accountId, bal);

                        // For the listed types positive balances count as income and negative ones
                        // as payment; for any other type the whole balance counts as income.
                        if (types.contains(flag)) {
                            if (bal > 0) {
                                income += bal;
                            } else {
                                payment += bal;
                            }
                        } else {
                            income += bal;
                        }
                    }
                    // Payment is summed as a negative number and stored as its absolute value.
                    sums.add(new DateRange(format.parse(periodStart), format.parse(periodEnd), income, Math.abs(payment)));
                }
                // Built oldest first, returned newest first.
                Collections.reverse(sums);
                emitter.onSuccess(sums);
            }
        });
    }


    /**
     * The earliest bill date among a user's charges with operatortype not 2, or empty when there
     * are none.
     */
    @Override
    public Single<Optional<Date>> loadEarliestDate(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Date>> emitter) throws Exception {
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                builder.selectColumns("cbilldate");
                // and(2) joins the two clauses registered just before it with AND.
                builder.where().eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .and(2);
                // Ascending order makes the first row the earliest.
                builder.orderBy("cbilldate", true);
                UserCharge charge = builder.queryForFirst();
                if (charge == null) {
                    emitter.onSuccess(Optional.empty());
                } else {
                    emitter.onSuccess(Optional.of(charge.getDate()));
                }
            }
        });
    }


    /**
     * One bill's charges for a month with the names of the members on each, falling back to the
     * user's own member name, or a fixed literal, where none are listed. includeCheck limits rows
     * to ireorganizetype not 0.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsFlagged(Context context, String userId, String billId, String date, boolean includeCheck) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) throws Exception {
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                // The user's own member id is userId with -0 appended.
                String selfMemberId = userId + "-0";
                String sql = appContext.getString(R.string.getMonthAnalyseCharges);
                sql = includeCheck ? sql.replace("__moreQuery__", " AND uc.ireorganizetype != 0 ") :
                        sql.replace("__moreQuery__", " ");
                // Bind order: billId, date, userId, the own member id.
                GenericRawResults<ChargeItemData> rawRes = dao.queryRaw(sql, ChargeItemData.createRowMapper(appContext),
                        billId, date, userId, selfMemberId);
                List<ChargeItemData> result = rawRes.getResults();


                sql = appContext.getString(R.string.getMonthAnalyseCharges_members);
                // The first bound value is the separator literal passed to the member-names
                // statement; its rows map a charge id to that charge's names.
                GenericRawResults<String[]> info = dao.queryRaw(sql, "，", billId, date, userId);
                Map<String, String> mem = new HashMap<>();
                // Iterating the raw results reads them row by row; a repeated charge id keeps the
                // last names.
                for (String[] i : info) {
                    mem.put(i[0], i[1]);
                }
                Dao<Member, String> memberDao = DBHelper.getInstance(appContext).getMemberDao();
                Member me = memberDao.queryForId(selfMemberId);
                // Fallback name when the own member is missing or has an empty name.
                String myName = (me == null || TextUtils.isEmpty(me.getName())) ? "我" : me.getName();
                for (ChargeItemData item : result) {
                    String memo = mem.get(item.getChargeId());
                    if (TextUtils.isEmpty(memo)) {
                        memo = myName;
                    }
                    item.setMemberNames(memo);
                }
                emitter.onSuccess(result);
            }
        });
    }



    /**
     * Analysed charges for a bill and month, with selectIndex bound as text after userId.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByCode(Context context, String userId, String billId, String date, int selectIndex) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) throws Exception {
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                String sql = appContext.getString(R.string.getMonthAnalysedCharges);
                GenericRawResults<ChargeItemData> rawRes = dao.queryRaw(sql,
                        ChargeItemData.createRowMapper(appContext), billId, date, userId, String.valueOf(selectIndex));
                emitter.onSuccess(rawRes.getResults());
            }
        });
    }

    /**
     * Amounts per code for a bill and month, plus two totals under reserved negative keys: -2 for
     * type 0 and -1 for type 1.
     */
    @Override
    public Single<SparseArray<Double>> loadAmountMapByKey(Context context, String userId, String billId, String date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<SparseArray<Double>>() {
            @Override
            public void subscribe(SingleEmitter<SparseArray<Double>> emitter) throws Exception {
                String selfMemberId = userId + "-0";
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                GenericRawResults<String[]> rawRes;
                String sql = appContext.getString(R.string.getMonthAnalyseResult);
                // Both queries bind billId, date, userId, userId and the own member id.
                rawRes = dao.queryRaw(sql, billId, date, userId, userId, selfMemberId);
                GenericRawResults<String[]> rawRes2;
                sql = appContext.getString(R.string.getMonthAnalyseResultTotal);
                rawRes2 = dao.queryRaw(sql, billId, date, userId, userId, selfMemberId);

                SparseArray<Double> result = new SparseArray<>(8);
                // A code of -1 or -2 from the first query would be replaced by the totals written
                // after it.
                for (String[] row : rawRes) {
                    Integer code = Integer.valueOf(row[0]);
                    Double money = Double.valueOf(row[1]);
                    result.put(code, money);
                }
                for (String[] row : rawRes2) {
                    int type = Integer.valueOf(row[0]);
                    Double money = Double.valueOf(row[1]);
                    if (type == 0) {
                        result.put(-2, money);
                    } else if (type == 1) {
                        result.put(-1, money);
                    }
                }
                emitter.onSuccess(result);
            }
        });
    }

    /**
     * Compares counts of rows flagged 0 and 1 for a bill and month: -1 when both are 0, -2 when
     * only flag 1 rows exist, 0 when only flag 0 rows exist, 1 when both exist.
     */
    @Override
    public Single<Integer> countByTriple(Context context, String userId, String billId, String date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                String sql = appContext.getString(R.string.getMonthAnalysedDataCount);
                String selfMemberId = userId + "-0";
                int older = 0;
                int newer = 0;
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                GenericRawResults<String[]> rawRes = dao.queryRaw(sql, userId, billId, date, selfMemberId);
                for (String[] row : rawRes.getResults()) {
                    if ("0".equals(row[0])) {
                        newer = Integer.valueOf(row[1]);
                    } else if ("1".equals(row[0])) {
                        older = Integer.valueOf(row[1]);
                    }
                }
                // older == 0 && older == newer is the case where both counts are zero.
                if (older == 0 && older == newer) {
                    emitter.onSuccess(-1);
                } else if (newer == 0) {
                    emitter.onSuccess(-2);
                } else if (older == 0) {
                    emitter.onSuccess(0);
                } else {
                    emitter.onSuccess(1);
                }
            }
        });
    }

    /**
     * Share of flag 1 rows among all rows for a bill and month, rounded to two places; -1 when
     * there are no rows.
     */
    @Override
    public Single<Float> averageByKey(Context context, String userId, String billId, String date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Float>() {
            @Override
            public void subscribe(SingleEmitter<Float> emitter) throws Exception {
                String sql = appContext.getString(R.string.getMonthAnalysedDataCount);
                String selfMemberId = userId + "-0";
                int older = 0;
                int newer = 0;
                Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                GenericRawResults<String[]> rawRes = dao.queryRaw(sql, userId, billId, date, selfMemberId);
                for (String[] row : rawRes.getResults()) {
                    if ("0".equals(row[0])) {
                        newer = Integer.valueOf(row[1]);
                    } else if ("1".equals(row[0])) {
                        older = Integer.valueOf(row[1]);
                    }
                }
                if (older == 0 && older == newer) {
                    emitter.onSuccess(-1F);
                } else {
                    // Rounded half-up at two decimals: older 1 and newer 7 give 0.125, exact as a
                    // float, so 0.13; older 1 and newer 2 give 0.33.
                    float rate = (float) older / (older + newer);
                    emitter.onSuccess(new BigDecimal(rate).setScale(2, RoundingMode.HALF_UP).floatValue());
                }
            }
        });
    }


    /**
     * Same four codes as countByTriple, for the user's own records between two yyyy-MM-dd dates.
     */
    @Override
    public Single<Integer> getDateRangeAnalyseChargeCount(Context context, final String userId, final String start, final String end) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                // counts[1] plays the older role and counts[0] the newer one, as the flag 1 and
                // flag 0 rows do in countByTriple.
                int[] counts = countAnalysedInRange(appContext, userId, start, end);
                int older = counts[1];
                int newer = counts[0];
                if (older == 0 && newer == 0) {
                    emitter.onSuccess(-1);
                } else if (newer == 0) {
                    emitter.onSuccess(-2);
                } else if (older == 0) {
                    emitter.onSuccess(0);
                } else {
                    emitter.onSuccess(1);
                }
            }
        });
    }

    /**
     * Share of counts[1] over the date range, rounded to two places, or -1 when both counts are
     * zero.
     */
    @Override
    public Single<Float> getDateRangeAnalysedPercent(Context context, final String userId, final String start, final String end) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Float>() {
            @Override
            public void subscribe(SingleEmitter<Float> emitter) throws Exception {
                int[] counts = countAnalysedInRange(appContext, userId, start, end);
                if (counts[0] == 0 && counts[1] == 0) {
                    emitter.onSuccess(-1F);
                } else {
                    float rate = (float) counts[1] / (counts[0] + counts[1]);
                    emitter.onSuccess(new BigDecimal(rate).setScale(2, RoundingMode.HALF_UP).floatValue());
                }
            }
        });
    }

    /** {not yet sorted, sorted} counts of the user's own records between two yyyy-MM-dd dates. */
    private static int[] countAnalysedInRange(Context appContext, String userId, String start, String end) throws SQLException {
        // Counts the user's charges with operatortype not 2 and an ibillid of at least four
        // characters, dated from start to end inclusive, that have a member charge for the own
        // member id; column 0 is 0 when ireorganizetype is 0, else 1.
        String sql = "select case when uc.ireorganizetype = 0 then 0 else 1 end, count(1) from bk_user_charge uc"
                + " where uc.operatortype != 2 and length(uc.ibillid) >= 4 and uc.cuserid = ?"
                + " and date(uc.cbilldate) >= date(?) and date(uc.cbilldate) <= date(?) and exists (select 1 from"
                + " bk_member_charge mc where mc.ichargeid = uc.ichargeid and mc.cmemberid = ? and mc.operatortype != 2)"
                + " group by 1";
        int[] counts = new int[2];
        Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
        // The own member id, userId-0, is bound last.
        for (String[] row : dao.queryRaw(sql, userId, start, end, userId + "-0").getResults()) {
            // Each row writes its group's count and a missing group leaves 0: rows ("0", 3) and
            // ("1", 5) give {3, 5}. A SQLException propagates to the caller's subscribe and ends
            // the Single through onError.
            counts["0".equals(row[0]) ? 0 : 1] = Integer.valueOf(row[1]);
        }
        return counts;
    }
}
