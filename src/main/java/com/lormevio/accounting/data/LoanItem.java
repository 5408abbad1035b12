/*
 * Pairs a LoanOwed record with one period's number, principal and interest; the amounts are stored
 * raw and rounded only when read.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.AppUtils;

public class LoanItem {
    LoanOwed loan;
    /**
     * The fields are package-private, so code in this package can set them without the setters.
     */
    int period;
    double principal;
    double interest;

    public LoanItem(LoanOwed loan) {
        this.loan = loan;
    }

    public void setLoan(LoanOwed loan) {
        this.loan = loan;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public LoanOwed getLoan() {
        return loan;
    }

    public int getPeriod() {
        return period;
    }

    public double getPrincipal() {
        // Returns AppUtils.roundHalfUp(2, principal) rather than the field itself; the field keeps
        // the raw value.
        return AppUtils.roundHalfUp(2, principal);
    }

    public double getInterest() {
        return AppUtils.roundHalfUp(2, interest);
    }
}
