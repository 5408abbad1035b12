/*
 * Mutable name, value and count for one group header.
 */
package com.lormevio.accounting.data;

public class GroupSummary {
        private String name;
        private double value;
        private int count;

    /**
     * Empty form used by ChargeListItem.buildItems, which adds the header first and sets name,
     * value and count once the day's run ends.
     */
    public GroupSummary() {
    }

    public GroupSummary(String name, double value, int count) {
        this.name = name;
        this.value = value;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
