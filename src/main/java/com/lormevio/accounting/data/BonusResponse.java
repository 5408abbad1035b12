/*
 * Models a JSON bonus reply bound through jsoniter annotations. The outer object wraps one nested
 * BonusDto, which holds a status code and three float amounts: bonus, total bonus and balance. All
 * of these values are reached through plain getters and setters, with no checking.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class BonusResponse {
    // field name is the JSON key
    private BonusDto getBonusDto;

    public BonusDto getBonusDto() {
        return getBonusDto;
    }

    /**
     * Stores into the getBonusDto field, which is the field getBonusDto() returns.
     */
    public void setBonusDto(BonusDto bonusDto) {
        this.getBonusDto = bonusDto;
    }

    @JsonObject
    public static class BonusDto{
        /**
         * The status code is kept as received, and nothing in this class interprets its values.
         */
        private int status;
        private float bonus;
        private float totalBonus;
        private float balance;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public float getBonus() {
            return bonus;
        }

        public void setBonus(float bonus) {
            this.bonus = bonus;
        }

        public float getTotalBonus() {
            return totalBonus;
        }

        public void setTotalBonus(float totalBonus) {
            this.totalBonus = totalBonus;
        }

        public float getBalance() {
            return balance;
        }

        public void setBalance(float balance) {
            this.balance = balance;
        }
    }
}
