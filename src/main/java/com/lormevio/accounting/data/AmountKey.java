/*
 * Key object that treats two amount entries as equal when their names match and their amount and
 * rate each differ by less than EPSILON; unit and note take no part in equality or hashing.
 */
package com.lormevio.accounting.data;

public class AmountKey {
    private static final double EPSILON = 0.0001;

    public final double amount;
    public final double rate;
    public final String name;
    public final String unit;
    public String note;

    public AmountKey(double amount, double rate, String name, String unit) {
        this.amount = amount;
        this.rate = rate;
        this.name = name;
        this.unit = unit;
    }

    @Override
    public int hashCode() {
        // Hash is built from the name only, so amounts and rates inside EPSILON hash alike.
        return String.valueOf(name).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AmountKey))
            return false;

        AmountKey that = (AmountKey) o;
        // Example: amounts 10.00001 and 10.00005 differ by 0.00004, which is below 0.0001, so they
        // count as equal.
        return Math.abs(amount - that.amount) < EPSILON
                && Math.abs(rate - that.rate) < EPSILON
                && name.equals(that.name);
    }
}
