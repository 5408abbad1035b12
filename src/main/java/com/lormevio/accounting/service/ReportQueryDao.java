/*
 * Declares the report and statistics queries as an RxJava interface: every method takes an Android
 * Context first and returns a Single, so callers get each result by subscribing, and a
 * subscription ends in one success value or one error. Parameters marked @Nullable may be passed
 * as null, while unannotated ones carry no such promise. Date windows come as java.util.Date pairs
 * and calendar views as Calendar plus a theme limited to 0 to 4. Results that may be absent are
 * wrapped in Optional, because an RxJava 2 Single cannot emit null.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import io.reactivex.Single;

import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.DateRange;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.data.TextChartItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 统计报表查询相关 DAO 接口。
 */
public interface ReportQueryDao {
    /**
     * A Single cannot emit null, so a successful subscription always hands over a non-null list,
     * and subscribers need no null check on it.
     */
    Single<List<String>> loadBookNames(Context context);

    /**
     * Only the Context, queryMode and rangeStr are required; owner, both time bounds and
     * chargeType may each be null.
     */
    Single<List<com.lormevio.accounting.data.BillItem>> queryDetails(Context context, int queryMode, String rangeStr,
            @Nullable String owner, @Nullable java.util.Date startTime, @Nullable java.util.Date endTime,
            @Nullable String chargeType);

    /**
     * Works like queryDetails but is selected by dateQueryType and dateTimeStr and has no owner
     * parameter; the time bounds and chargeType may still be null.
     */
    Single<List<com.lormevio.accounting.data.BillItem>> queryDetailsByDate(Context context, int dateQueryType, String dateTimeStr,
            @Nullable java.util.Date startTime, @Nullable java.util.Date endTime, @Nullable String chargeType);
    /**
     * The CreditExtra must be given while chargeCode may be null; loadFundMonthTotals takes the
     * same shape with a FundAccount instead.
     */
    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadCreditMonthTotals(Context context, com.lormevio.accounting.db.CreditExtra creditExtra, @Nullable String chargeCode);

    /**
     * dateType is a plain String, so the compiler does not check which values are accepted; the
     * same holds for loadFundSummaries, loadCreditCharges and loadFundCharges.
     */
    Single<List<com.lormevio.accounting.data.GroupSummary>> loadCreditSummaries(Context context, com.lormevio.accounting.db.CreditExtra creditExtra, String dateType, @Nullable String chargeCode);

    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadFundMonthTotals(Context context, com.lormevio.accounting.db.FundAccount fund, @Nullable String chargeCode);

    Single<List<com.lormevio.accounting.data.GroupSummary>> loadFundSummaries(Context context, com.lormevio.accounting.db.FundAccount fund, String dateType, @Nullable String chargeCode);

    Single<List<com.lormevio.accounting.data.account.AccountItem>> loadCategories(Context context, String userId);

    /**
     * year and month are plain ints with no range annotation, so the signature does not say
     * whether month counts from 0 as in Calendar or from 1; bookId may be null.
     */
    Single<List<String>> loadNamesByPeriod(Context context, String userId, int year, int month, @Nullable String bookId);

    /**
     * Takes books and members as List, whereas loadChargeItemsForMembers requires ArrayList.
     */
    Single<List<String>> loadNamesByBooksAndMembers(Context context, String userId, int year, int month, List<AccountBook> books, List<FormMember> members);

    /**
     * key and type are two separate int selectors; bookId and both date bounds may be null.
     */
    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadMonthTotalsByType(Context context, String userId, int key, @Nullable String bookId,
                                                                     @Nullable Date startDate, @Nullable Date endDate, int type);

    /**
     * Returns ArrayList rather than List, so the result can be handed to code that needs an
     * ArrayList without copying.
     */
    Single<ArrayList<FormMember>> loadMembersOfBook(Context context, String userId, AccountBook book);

    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItems(Context context, String userId, AccountBook book,
                                                            Date startDate, Date endDate, int flag);

    Single<Double> sumByBooksType(Context context, String userId, BooksType booksType, Date startDate,
                                  Date endDate, String billCode);

    /**
     * A FundAccount and a CreditExtra are both taken along with one date; the signature fixes no
     * length or index meaning for the returned array, so callers should check its length before
     * indexing.
     */
    Single<double[]> loadBalanceArray(Context context, String userId, FundAccount account,
                                      CreditExtra extra, Date date);

    /**
     * bookId may be null; the returned array has no length fixed by the signature.
     */
    Single<double[]> loadTotalsArray(Context context, String userId, @Nullable String bookId);

    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadMonthTotalsForKey(Context context, String userId, String key, int calendarType,
                                                                  @Nullable String bookId, @Nullable Date startDate, @Nullable Date endDate);

    /**
     * The first String is bookId here, whereas loadMonthTotalsForKey starts with userId, so
     * positional String arguments must not be swapped between the two.
     */
    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadMonthTotalsForKeyPaged(Context context, String bookId, String accountId, int calendarType,
                                                                  @Nullable String key, @Nullable Date startDate, @Nullable Date endDate, int type);

    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadMonthTotalsSimple(Context context, String bookId, String userId, String accountId);

    /**
     * date is passed as a String and selectIndex as an int, so neither format nor range is checked
     * by the compiler.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsByCode(Context context, String userId, String billId, String date, int selectIndex);

    Single<List<com.lormevio.accounting.data.GroupSummary>> loadSummariesByCode(Context context, String date, String memberId, String bookId, String accountId);

    /**
     * accountId is required while accountId2 and both date bounds may be null; two String ids of
     * the same kind sit in the list, so argument order matters.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsFiltered(Context context, String memberId, String accountId, String bookId,
                           String date, @Nullable String accountId2, @Nullable Date startDate, @Nullable Date endDate);

    Single<List<com.lormevio.accounting.data.GroupSummary>> loadSummariesFiltered(Context context, String accountId, String bookId, String date,
                               @Nullable String key, @Nullable Date startDate, @Nullable Date endDate);

    Single<List<com.lormevio.accounting.data.GroupSummary>> loadSummariesFilteredPaged(Context context, String bookId, String memberId, String date,
                               @Nullable String key, @Nullable Date startDate, @Nullable Date endDate, int type);

    Single<List<com.lormevio.accounting.data.GroupSummary>> loadSummariesByRange(Context context, String memberId, String date, String bookId,
                               @Nullable Date startDate, @Nullable Date endDate, int type);

    /**
     * Pair here is android.support.v4.util.Pair, not android.util.Pair, so callers must build the
     * sort list with the support-library type.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsSorted(Context context, String userId, @Nullable String bookId, String search,
                                   List<android.support.v4.util.Pair<String, Boolean>> sorts);

    /**
     * includeCheck is a boolean switch alongside userId, billId and the String date.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsFlagged(Context context, String userId, String billId, String date, boolean includeCheck);

    /**
     * bookId may be null while the Date has no annotation.
     */
    Single<double[]> loadAmountsArray(Context context, String userId, @Nullable String bookId, Date date);

    Single<double[]> loadAmountsOnDate(Context context, String userId, Date date);

    /**
     * userId, date and bookId may all be null; days is an unannotated int.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsByDate(Context context, @Nullable String userId, @Nullable Date date,
                                                                  int days, @Nullable String bookId);

    Single<double[]> loadAmountsByDateAndKey(Context context, @NonNull String userId, Date date, @Nullable String bookId);

    Single<double[]> loadAmountsInRange(Context context, String userId, Date startDate, Date endDate);

    /**
     * cycleType is an int selector and results come back as DateRange items.
     */
    Single<List<DateRange>> loadRecordsInRange(Context context, String userId, Date startDate, Date endDate,
            int cycleType);

    Single<List<IconChartItem>> loadEntriesInRange(Context context, String userId, Date startDate, Date endDate,
            String filterTypes, String bookId);

    Single<Double> sumInRange(Context context, String userId, Date startDate, Date endDate, String bookId,
            boolean isCreditBook);

    Single<List<IconChartItem>> loadCalendarEntries(Context context, Calendar curDate, @IntRange(from = 0L, to = 4L) int theme,
                                          int accountType, @NonNull String bookType, @Nullable Calendar date);

    /**
     * code and enlargedCal may be null; theme carries the same 0 to 4 lint range as the other
     * calendar queries.
     */
    Single<List<IconChartItem>> loadCalendarEntriesByCode(Context context, Calendar curDate, @IntRange(from = 0L, to = 4L) int theme,
                                                String userId, int accountType, @Nullable String code, @Nullable Calendar enlargedCal);

    /**
     * currencyId and date may be null, while bookType has no annotation here, unlike
     * loadCalendarSummaryByKey.
     */
    Single<CategoryStats> loadCalendarSummary(Context context, Calendar curDate, @IntRange(from = 0L, to = 4L) int theme, String bookType,
                              @Nullable String currencyId, @Nullable Calendar date, boolean includeExtra);

    Single<CategoryStats> loadCalendarSummaryByKey(Context context, Calendar selCal, @IntRange(from = 0L, to = 4L) int theme, @NonNull String bookType,
                                         @Nullable Calendar currentDate, boolean includeExtra);

    Single<List<TextChartItem>> loadCalendarTotals(Context context, Calendar date, String curBookType,
                                @IntRange(from = 0L, to = 4L) int theme, int queryType, @NonNull String bookCurID,
                                @Nullable Calendar bookDate);

    Single<List<FormMember>> loadMembers(Context context, boolean isCreditBook, String userId);

    /**
     * books and members must be ArrayList; byCode is an int and memberId a String.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsForMembers(Context context, boolean isCreditBook, String userId, ArrayList<AccountBook> books,
                                                              ArrayList<FormMember> members, Date startDate, Date endDate,
                                                              int byCode, String memberId);

    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsForBooks(Context context, boolean isCreditBook, String userId, ArrayList<AccountBook> books,
                                                             Date startDate, Date endDate, String memberId,
                                                             int inOutType);

    /**
     * An empty Optional stands for no date, since the Single cannot emit null.
     */
    Single<Optional<Date>> loadDateRange(Context context, boolean isCreditBook, String userId,
                                                   List<AccountBook> books, List<FormMember> members);

    Single<double[]> loadTotalsForRange(Context context, boolean isCreditBook, String userId,
                                                     List<AccountBook> books, List<FormMember> members,
                                                     Date startDate, Date endDate);

    /**
     * stType and stCycle are plain ints, with nothing in the signature limiting their range.
     */
    Single<com.lormevio.accounting.data.ChargeGroup> loadSummaryReport(Context context, boolean isCreditBook, String userId,
                                              List<AccountBook> books, List<FormMember> members, Date startDate,
                                              Date endDate, int stType, int stCycle, String memberId);

    /**
     * viewByBills is a boolean switch and mainType an int selector.
     */
    Single<List<com.lormevio.accounting.data.ChartEntry>> loadReportRows(Context context, boolean isCreditBook, String userId,
                                    List<AccountBook> books, List<FormMember> members, Date startDate, Date endDate,
                                    int mainType, boolean viewByBills);

    /**
     * Takes the same books, members, date window and stType, stCycle pair as loadSummaryReport,
     * plus viewByBills.
     */
    Single<BillSummary> loadReportTotals(Context context, boolean isCreditBook, String userId,
                                                             List<AccountBook> books, List<FormMember> members, Date startDate,
                                                             Date endDate, boolean viewByBills, int stType, int stCycle);

    /**
     * includeEmptyChargeBooks is a boolean switch; the result is an Optional, so an absent date
     * arrives as empty, not null.
     */
    Single<Optional<Date>> loadLatestDate(Context context, boolean isCreditBook, String userId,
                                                        boolean includeEmptyChargeBooks);
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadCreditCharges(Context context, com.lormevio.accounting.db.CreditExtra creditExtra, String dateType, @Nullable String chargeCode);

    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadFundCharges(Context context, com.lormevio.accounting.db.FundAccount fundAccount, String dateType, @Nullable String chargeCode);

    /**
     * Like loadLatestDate, an absent date arrives as an empty Optional.
     */
    Single<Optional<Date>> loadEarliestDate(Context context, String userId);

    Single<Double> sumByKey(Context context, String userId, String bookId);

    Single<List<com.lormevio.accounting.data.MonthTotalData>> loadMonthTotalsByAccount(Context context, String userId, String accountId, int memberId,
            String bookId, @Nullable Date startDate, @Nullable Date endDate);

    /**
     * SparseArray maps int keys to Double without boxing the keys; get(int) on a key that is not
     * present returns null, so lookups need a null check.
     */
    Single<SparseArray<Double>> loadAmountMapByKey(Context context, String userId, String billId, String date);

    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsByTriple(Context context, String date, String bookId, String accountId,
            String userId);

    Single<List<com.lormevio.accounting.data.GroupSummary>> loadSummariesByAccount(Context context, String bookId, String memberId, String date,
            @Nullable String accountId, @Nullable Date startDate, @Nullable Date endDate);

    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsPaged(Context context, String bookId, String memberId, String date,
                               @Nullable String accountId, @Nullable Date startDate, @Nullable Date endDate, int type);

    Single<List<ChargeItemData>> loadChargeItemsByDateAndKey(Context context, @NonNull String userId, Date date,
            @Nullable String bookId);

    /**
     * Takes the same arguments as loadCalendarEntriesByCode but emits TextChartItem rows.
     */
    Single<List<TextChartItem>> loadCalendarTotalsByCode(Context context, Calendar curDate,
            @IntRange(from = 0L, to = 4L) int theme, String userId, int accountType, @Nullable String code,
            @Nullable Calendar enlargedCal);

    Single<List<AccountBook>> loadBooks(Context context, boolean isCreditBook, String userId);

    Single<Integer> countByKey(Context context, String userId, String bookId);

    /**
     * countByTriple, loadAmountMapByKey and averageByKey take the same userId, billId and date, so
     * one set of arguments serves all three.
     */
    Single<Integer> countByTriple(Context context, String userId, String billId, String date);

    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsByAccount(Context context, String bookId, String memberId, String date,
                               @Nullable String accountId, @Nullable Date startDate, @Nullable Date endDate);

    /**
     * The first String after the Context is named key here, unlike the bookId-first signatures
     * around it, so argument order must follow this declaration.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsByAccountPaged(Context context, String key, String billItemId, String date,
                               @Nullable String bookId, @Nullable Date startDate, @Nullable Date endDate, int type);

    Single<double[]> loadAmountsByKey(Context context, String userId, String bookId);

    Single<Float> averageByKey(Context context, String userId, String billId, String date);

    /**
     * The user's records between two yyyy-MM-dd dates, as the year summary page asks: -1 none, -2 none left to
     * sort, 0 none sorted, 1 some of both.
     */
    Single<Integer> getDateRangeAnalyseChargeCount(Context context, String userId, String start, String end);

    /** The share of the user's records between two yyyy-MM-dd dates that are sorted, two decimals; -1 with none. */
    Single<Float> getDateRangeAnalysedPercent(Context context, String userId, String start, String end);

    /**
     * loadChargeItemsByPair and countByPair take the same userId and bookId.
     */
    Single<List<com.lormevio.accounting.data.ChargeItemData>> loadChargeItemsByPair(Context context, String userId, String bookId);

    Single<Integer> countByPair(Context context, String userId, String bookId);
}
