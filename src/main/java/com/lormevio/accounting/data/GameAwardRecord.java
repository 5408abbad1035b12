/*
 * Holds one game award record bound from JSON through jsoniter annotations. It carries project and
 * game ids, a date and an award time as raw strings, an int money amount, a game name, two float
 * bonus amounts, an int status and an int award. Nothing here parses or validates these values.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class GameAwardRecord {

    private String projId;
    private String gameId;
    /**
     * The date and awardtime strings are stored as given and are not converted to Date.
     */
    private String date;
    private int money;
    private String awardtime;
    private String gameName;
    /**
     * The bonus and myBonus fields are floats, while money and award are ints.
     */
    private float bonus;
    private float myBonus;
    private int status;
    private int award;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getProjId() {
        return projId;
    }

    public void setProjId(String projId) {
        this.projId = projId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getAwardtime() {
        return awardtime;
    }

    public void setAwardtime(String awardtime) {
        this.awardtime = awardtime;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public float getBonus() {
        return bonus;
    }

    /**
     * The int parameter widens to the float field, so passing 5 makes getBonus return 5.0.
     */
    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public float getMyBonus() {
        return myBonus;
    }

    /**
     * Like setBonus, this setter takes an int that widens to the float myBonus, so passing 3 reads
     * back as 3.0.
     */
    public void setMyBonus(int myBonus) {
        this.myBonus = myBonus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAward() {
        return award;
    }

    public void setAward(int award) {
        this.award = award;
    }
}
