package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/** The gold (bean) history of the account tree. */
@JsonObject
public class GoldDetailData {
}
