package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/** Answer of the remind check. */
@JsonObject
public class RemindData {
}
