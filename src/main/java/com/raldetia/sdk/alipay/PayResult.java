/*
 * Copies the resultStatus and result entries out of the payV2 answer once, when constructed; the
 * getters only return these copies.
 */
package com.raldetia.sdk.alipay;

import java.util.Map;

/**
 * The answer map of Alipay's PayTask.payV2.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
