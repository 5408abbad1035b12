package com.lormevio.accounting;

public class FeatureSwitch {

    public static boolean shareEnabled = true;
}
