package com.lormevio.accounting.data.expense;

import android.content.Context;

import com.lormevio.accounting.util.DateUtils;
import com.j256.ormlite.dao.RawRowMapper;

import java.text.ParseException;
import java.util.Date;

/**
 * One reimbursement charge as the expense queries return it, filled by column name.
 */
public class EChargeItemData implements ExpenseItem {
    private String id;
    private String chargeId;
    private String itemId;
    private double money;
    public String memo;
    private int type;
    private int state;
    private Date date;
    public double extraMoney;
    public int imageCount;
    public String color;
    public String projectName;
    public String name;
    public String imageUrl;
    public String iconName;
    public String icon;
    public int reimburseState;
    public int receiveState;

    public static RawRowMapper<EChargeItemData> getRowMapper(Context context) {
        return new RawRowMapper<EChargeItemData>() {
            @Override
            public EChargeItemData mapRow(String[] columnNames, String[] resultColumns) {
                EChargeItemData data = new EChargeItemData();
                // Columns are matched by name, not position, so a query may return them in any
                // order and add extras; unknown names are ignored.
                for (int i = 0; i < columnNames.length; i++) {
                    data.set(columnNames[i], resultColumns[i]);
                }
                return data;
            }
        };
    }

    private void set(String column, String value) {
        // A null cell leaves the field at its default (null, 0 or 0.0).
        if (value == null) return;
        // Matching ignores case, so "iMoney" and "imoney" both fill money.
        switch (column.toLowerCase()) {
            case "ecid": id = value; break;
            case "ichargeid": chargeId = value; break;
            case "ibillid": itemId = value; break;
            case "imoney": money = Double.parseDouble(value); break;
            case "memo": case "cmemo": memo = value; break;
            // Integer columns go through parseDouble so a value stored as "1.0" still reads; the
            // cast drops any fraction. A non-numeric value throws NumberFormatException out of
            // mapRow.
            case "itype": type = (int) Double.parseDouble(value); break;
            // iend fills both state and reimburseState.
            case "iend": state = (int) Double.parseDouble(value); reimburseState = state; break;
            case "ireceive": receiveState = (int) Double.parseDouble(value); break;
            case "extramoney": extraMoney = Double.parseDouble(value); break;
            case "imagecount": imageCount = (int) Double.parseDouble(value); break;
            case "ccolor": color = value; break;
            case "projectname": projectName = value; break;
            case "cname": name = value; break;
            case "cimgurl": imageUrl = value; break;
            // cicoin fills both iconName and icon.
            case "cicoin": iconName = value; icon = value; break;
            case "paydate":
                try {
                    date = DateUtils.getDateFormat().parse(value);
                } catch (ParseException e) {
                    // An unreadable paydate leaves date null instead of failing the whole row.
                    date = null;
                }
                break;
            default: break;
        }
    }

    public String getId() {
        return id;
    }

    public String getChargeId() {
        return chargeId;
    }

    /**
     * The bill type id of the charge.
     */
    public String getItemId() {
        return itemId;
    }

    public double getMoney() {
        return money;
    }

    public double getExtraMoney() {
        return extraMoney;
    }

    public String getMemo() {
        return memo;
    }

    public int getType() {
        return type;
    }

    /**
     * 1 when the charge is reimbursed (finished).
     */
    public int getState() {
        return state;
    }

    public Date getDate() {
        return date;
    }
}
