package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Wish;

/**
 * A wish with the money saved for it so far.
 */
public class WishData {
    private final Wish wish;
    private final double money;

    public WishData(Wish wish, double money) {
        this.wish = wish;
        this.money = money;
    }

    public Wish getWish() {
        return wish;
    }

    public double getMoney() {
        return money;
    }

    /**
     * getMoney, getSavedMoney and getSaveMoney all return the same amount, which is fixed at
     * construction.
     */
    public double getSavedMoney() {
        return money;
    }

    public double getSaveMoney() {
        return money;
    }
}
