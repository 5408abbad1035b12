package com.lormevio.accounting.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 金额的数字过滤
 */
public class DecimalInputFilter implements InputFilter {

    private static final int DECIMAL_DIGITS = 2;

    private static final String ZERO_STRING = "0";

    private static final String DECIMAL_POINT = ".";

    //出示正则表达式
    Pattern pattern;

    private int maxValue = 1000000000;

    public DecimalInputFilter() {
        pattern = Pattern.compile("([0-9]|\\.)*");
    }

    public DecimalInputFilter(int maxV) {
        this();
        maxValue = maxV;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String strSource = source.toString();
        String strDest = dest.toString();
        if (TextUtils.isEmpty(strSource)) {
            return "";
        }
        Matcher matcher = pattern.matcher(source);
        //已经存在小数点的情况下，只能输入数字
        if (strDest.contains(DECIMAL_POINT)) {
            //判断是否是数字
            if (!matcher.matches()) {
                return "";
            } else { //首先判断小数点，对于没有小数点的情况，输入小数点的数量不做限制
                if (DECIMAL_POINT.equals(strSource)) {
                    return "";
                }
                //已输入的小数点的情况
                int index = strDest.indexOf(DECIMAL_POINT);
                int len = dend - index;
                if (len > DECIMAL_DIGITS) {
                    return dest.subSequence(dstart, dend);
                }
            }
        } else {//没有小数点
            //判断是否是数字
            if (!matcher.matches()) {
                return "";
            } else { //首先判断小数点，要确保数字只有一个小数点，并且不能位于最前面
                if (DECIMAL_POINT.equals(source)) {
                    if (TextUtils.isEmpty(strDest)) {
                        return "";
                    }
                }
                //已输入的是0的情况
                if (ZERO_STRING.equals(strDest) && !DECIMAL_POINT.equals(strSource)) {
                    return "";
                }
            }
        }

        double d;
        try {
            d = Double.parseDouble(strDest + strSource);
        } catch (NumberFormatException e) {
            return dest.subSequence(dstart, dend);
        }
        if (d > maxValue) {
            return dest.subSequence(dstart, dend);
        }

        return strSource;
    }

}
