package com.lormevio.accounting;

public class Config {

    public static final boolean DEBUG = AppConfig.DEBUG;
}
