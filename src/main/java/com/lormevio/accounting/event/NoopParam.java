package com.lormevio.accounting.event;

/**
 * 空对象
 */

public class NoopParam {


}
