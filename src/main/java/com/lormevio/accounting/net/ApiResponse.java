package com.lormevio.accounting.net;

import com.lormevio.accounting.data.JsonObject;

/**
 * The server's answer: {"code": 1 for success, "desc": message, "results": payload}.
 */
@JsonObject
public class ApiResponse<T> {
    /**
     * A code of 1 means success. Any other value, including a missing code, is a failure.
     */
    private int code;
    private String desc;
    private T results;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public T getResults() {
        return results;
    }

    public void setResults(T results) {
        this.results = results;
    }

    public boolean isSuccess() {
        return code == 1;
    }

    /**
     * The methods below are aliases: isResultOk and isOk for isSuccess, getResult and getData for
     * results, and getMessage and getMsg for desc. They must stay in step.
     */
    public boolean isResultOk() {
        return isSuccess();
    }

    public boolean isOk() {
        return isSuccess();
    }

    public T getResult() {
        return results;
    }

    public T getData() {
        return results;
    }

    public String getMessage() {
        return desc;
    }

    public String getMsg() {
        return desc;
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", desc='" + desc + "', results=" + results + '}';
    }
}
