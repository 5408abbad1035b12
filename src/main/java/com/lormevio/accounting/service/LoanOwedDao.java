package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.data.LoanItem;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 借出借入的底层操作接口。
 */
public interface LoanOwedDao {

    /**
     * 借出借入
     */
    Single<List<LoanItem>> queryLoanSummaries(
            Context context, String bookId, String userId, int isEnd,int type,int limit,int offset);

    /**
     * Loads one loan by ID. Optional is empty when none exists.
     */
    Single<Optional<LoanOwed>> findLoan(Context context, String loanId);

    /**
     * Lists the loans tied to a target ID and a fund account.
     */
    Single<List<LoanOwed>> listLoansByAccount(Context context, String userId, FundAccount fundAccount);

    /**
     * Finds the charge that belongs to a loan. Optional is empty when the loan has no charge.
     */
    Single<Optional<UserCharge>> findLoanCharge(Context context, LoanOwed loanOwed);

    /**
     * Lists every charge linked to a loan.
     */
    Single<List<UserCharge>> listLoanCharges(Context context, LoanOwed loan);

    /**
     * Deletes every loan of the user. Unlike the other such methods it declares no SQLException.
     */
    int deleteAllLoans(Context context, String userId);

    /**
     * Imports raw loans into the given book and reports success as a boolean. Like the other
     * import methods it runs synchronously.
     */
    boolean importLoans(Context context, Iterator<LoanOwed.Raw> loanIter, long oldVersion, long newVersion);

    /**
     * Loads raw loans of a book for export, using the timestamp as the export point.
     */
    List<LoanOwed.Raw> loadRawLoans(Context context, String userId, long version) throws SQLException;

    /**
     * 查询该 bookId 是否存在该借出借入款项
     * @param userId 查询的账本 ID
     * @param remindId 借出借入款项名称
     * @return 查询到的借出借入款项
     */
    Single<Optional<LoanOwed>> findLoanByKey(Context context, String userId, String remindId);

    /**
     * 删除借款的本金变更流水，并修改债务金额
     */
    Single<Integer> deletePrincipalChange(Context context, UserCharge originChange, LoanOwed loanOwed);

    /**
     * 删除借款的变更流水，并修改债务金额
     * @param changeCharge 要删除的变更流水
     */
    Single<Integer> deleteLoanChange(Context context, UserCharge changeCharge);

    /**
     * Adds a loan with its charges, remind and images and emits the affected row count.
     */
    Single<Integer> addLoan(Context context, LoanOwed loanOwed, List<UserImages> userImages);

    /**
     * Updates an existing change charge of a loan (a repayment or an addition) with a new fund
     * account, date, amount, interest and memo, and adjusts the loan amount.
     */
    Single<Integer> updateLoanChange(Context context, UserCharge loanCharge, FundAccount targetFund, Date writeDate, double money, double interest, String memo);

    /**
     * Adds an additional amount to a loan from a fund account on a bill date.
     */
    Single<Integer> addAdditionalLoan(Context context, LoanOwed loanOwed, FundAccount targetFund, Date writeDate, double money, String memo);

    /**
     * Settles a loan and records the settlement under the given charge ID.
     */
    Single<Integer> settleLoanRecord(Context context, LoanOwed loanOwed, FundAccount fundAccount, Date date, double principal, double interest, String memo);

    /**
     * Modifies a loan, with a principal change and its images, and emits the affected row count.
     */
    Single<Integer> modifyLoan(Context context, LoanOwed loanOwed, double principal, List<UserImages> tempImages);

    /**
     * Ends a loan with its closing charges and emits the affected row count.
     */
    Single<Integer> endLoan(Context context, LoanOwed loanOwed, double loanMoney, double interest);

    /**
     * Soft-deletes a loan with its remind and charges and emits the affected row count.
     */
    Single<Integer> deleteLoanRecord(Context context, LoanOwed loanOwed);

    /**
     * Reopens an ended loan, undoing its closing charges, and emits the affected row count.
     */
    Single<Integer> reopenLoan(Context context, LoanOwed loanOwed);

    /**
     * Sums loan amounts for a book, type and date range. The dates are passed as strings, so their
     * format has to match what the implementation expects.
     */
    Single<Double[]> sumLoanAmounts(Context context, String bookId, String iType, String isEnd, String userId);


}
