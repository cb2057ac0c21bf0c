/*
 * Carries one purchase request and its outcome on the same object. The product, whether it recurs
 * and the order number have getters only, while response and responseErrorType also have setters,
 * so the billing result is written back onto the request itself.
 */
package com.elrivan.bstage.browser.ui.webview.model;

import androidx.annotation.Keep;

/** An in-app purchase that the page asks for (`iap`), and, once billing answers, its result. */
@Keep
public class IAPItem {
    private Boolean recurring;
    private String iapProductId;
    private String orderNumber;
    private Boolean response;
    private String responseErrorType;

    public Boolean getRecurring() { return recurring; }
    public String getIapProductId() { return iapProductId; }
    public String getOrderNumber() { return orderNumber; }
    public Boolean getResponse() { return response; }
    public void setResponse(Boolean response) { this.response = response; }
    public String getResponseErrorType() { return responseErrorType; }
    public void setResponseErrorType(String responseErrorType) { this.responseErrorType = responseErrorType; }
}
