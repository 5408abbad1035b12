/*
 * Wraps one CreditExtra record with an optional CreditRepayment and mutable repayment figures: a
 * paid flag, principal, interest and period counts. Only the credit is set at construction;
 * everything else stays null, false or 0 until its setter runs.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;

public class CreditItem {
    private CreditExtra credit;
    private CreditRepayment repayment;
    private boolean paid;
    /**
     * Principal and interest are returned as stored, without the rounding LoanItem applies on
     * read.
     */
    private double principal;
    private double interest;
    /**
     * The three period counts are set independently. Nothing here keeps paidPeriods plus
     * remainingPeriods equal to totalPeriods, so callers must set all three together.
     */
    private int totalPeriods;
    private int paidPeriods;
    private int remainingPeriods;


    public CreditItem(CreditExtra credit) {
        this.credit = credit;
    }

    public CreditExtra getCredit() {
        return credit;
    }

    public void setCredit(CreditExtra credit) {
        this.credit = credit;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public void setRepayment(CreditRepayment repayment) {
        this.repayment = repayment;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public double getPrincipal() {
        return principal;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public int getTotalPeriods() {
        return totalPeriods;
    }

    public void setTotalPeriods(int totalPeriods) {
        this.totalPeriods = totalPeriods;
    }

    public int getPaidPeriods() {
        return paidPeriods;
    }

    public void setPaidPeriods(int paidPeriods) {
        this.paidPeriods = paidPeriods;
    }

    public int getRemainingPeriods() {
        return remainingPeriods;
    }

    public void setRemainingPeriods(int remainingPeriods) {
        this.remainingPeriods = remainingPeriods;
    }
}
