/*
 * Stand-in for the platform's client library (com.calnelor.apollo), which no registry serves:
 * the message exchanged with the message center, a header and a payload.
 */
package com.calnelor.apollo.msg;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SealedMessage {

    private Header header;

    private Payload payload;

    @Data
    public static class Header {
        /** the queue that the message is for, or "receipt" */
        private String requestName;
        private Map<String, Object> others = new HashMap<>();
    }

    @Data
    public static class Payload {
        private Object obj;
    }
}
