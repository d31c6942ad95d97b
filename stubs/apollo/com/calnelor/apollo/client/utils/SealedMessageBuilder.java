/*
 * Stand-in for the platform's client library (com.calnelor.apollo), which no registry serves:
 * builds the receipt that answers a received message.
 */
package com.calnelor.apollo.client.utils;

import com.calnelor.apollo.msg.SealedMessage;

public class SealedMessageBuilder {

    /**
     * A "receipt" message naming the sender, the request it answers and the outcome; text is the
     * payload.
     */
    public static SealedMessage buildReceiptMessage(String userId, SealedMessage received, boolean success, String text) {
        SealedMessage receipt = new SealedMessage();
        SealedMessage.Header header = new SealedMessage.Header();
        header.setRequestName("receipt");
        header.getOthers().put("userId", userId);
        header.getOthers().put("receiptFor", received.getHeader().getRequestName());
        header.getOthers().put("success", success);
        receipt.setHeader(header);
        SealedMessage.Payload payload = new SealedMessage.Payload();
        payload.setObj(text);
        receipt.setPayload(payload);
        return receipt;
    }
}
