/*
 * Wraps a billing response code and a readable message. A null or blank message is replaced by the
 * code's description, and any other message gets it appended, as in "timeout (response: ...)".
 * Only code 0 counts as success.
 */
package com.lannora.billing.google;

import billing.iab.MessageSource;

// Result of IAB operation
class IabResult implements MessageSource {
    int responseCode;
    
    String message;

	IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        if (message == null || message.trim().length() == 0)
            this.message = BillingHelper.getResponseDescription(responseCode);
        else
            this.message = message + " (response: " + BillingHelper.getResponseDescription(responseCode) + ")";
    }
    @Override
    public String getMessage() { return message; }
    public int getResponse() { return responseCode; }
    public boolean isSuccess() { return responseCode == 0; }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
