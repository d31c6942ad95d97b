/*
 * Drives the running service from the message center side. A test pushes a JSON line over the
 * socket, and the service forwards the verification payload over HTTP to the two FCT paths of the
 * fake platform. It then writes one receipt line per target back, which lands in received. Queued
 * replies decide each forward's status and body, and with none queued the fake answers 200.
 * Requests and receipts are read from FIFO queues in the order the service produces them.
 */
package com.calnelor.mcdfct;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.mcdfct.listener.ApolloResultListener;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Start-up, and the verification results that the message center pushes.
 */
class McdfctApplicationTests extends ServiceTestSupport {

    @Autowired
    private MCFactory mcFactory;

    /**
     * Builds a pushed message with requestName and customerNo in the header, and payload.obj as a
     * JSON string that itself holds invoiceNo, so the forwarded body is that inner string.
     */
    static String verifyResultBack(String requestName, String customerNo, String invoiceNo) {
        return "{\"header\":{\"requestName\":\"" + requestName + "\",\"others\":{\"customerNo\":\"" + customerNo
                + "\"}},\"payload\":{\"obj\":\"{\\\"invoiceNo\\\":\\\"" + invoiceNo + "\\\"}\"}}";
    }

    /**
     * Waits up to 10 seconds for the next receipt line and parses it.
     */
    static JSONObject nextReceipt() throws InterruptedException {
        return JSONObject.parseObject(received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void startConnectsToTheMessageCenter() {
        assertThat(mcFactory).isNotNull();
        assertThat(client).isNotNull();
        assertThat(client.isConnected()).isTrue();
    }

    @Test
    void verifyResultBackIsPostedToBothTargetsWithAReceiptForEach() throws Exception {
        // Replies are taken in arrival order, so the first forward gets fct-reply and the second
        // gets sit-reply.
        replies.add(new Reply(200, "fct-reply"));
        replies.add(new Reply(200, "sit-reply"));
        push(verifyResultBack("verifyResultBack", "FCT", "12345678"));

        Request fct = nextRequest();
        Request sit = nextRequest();
        assertThat(List.of(fct.path(), sit.path())).containsExactly("/fct", "/fct-sit");
        assertThat(fct.body()).isEqualTo("{\"invoiceNo\":\"12345678\"}");
        assertThat(sit.body()).isEqualTo(fct.body());

        JSONObject first = nextReceipt();
        JSONObject second = nextReceipt();
        assertThat(first.getJSONObject("header").getJSONObject("others").getBoolean("success")).isTrue();
        assertThat(first.getJSONObject("header").getJSONObject("others").getString("receiptFor")).isEqualTo("verifyResultBack");
        assertThat(first.getJSONObject("payload").getString("obj")).startsWith("FCT").endsWith("fct-reply");
        assertThat(second.getJSONObject("header").getJSONObject("others").getBoolean("success")).isTrue();
        assertThat(second.getJSONObject("payload").getString("obj")).startsWith("FCT_SIT").endsWith("sit-reply");
    }

    @Test
    void aTargetThatFailsGetsAFailureReceiptAndTheOtherIsStillPosted() throws Exception {
        // Only the first forward fails; the second finds the queue empty and gets the default 200
        // reply.
        replies.add(new Reply(500, "down"));
        push(verifyResultBack("verifyResultBack", "FCT", "1"));

        assertThat(nextRequest().path()).isEqualTo("/fct");
        assertThat(nextRequest().path()).isEqualTo("/fct-sit");
        JSONObject first = nextReceipt();
        assertThat(first.getJSONObject("header").getJSONObject("others").getBoolean("success")).isFalse();
        // The 500 reply yields a receipt with success false and the fixed failure text after the
        // target name.
        assertThat(first.getJSONObject("payload").getString("obj")).startsWith("FCT收到验真结果反馈为空");
        assertThat(nextReceipt().getJSONObject("header").getJSONObject("others").getBoolean("success")).isTrue();
    }

    @Test
    void onlyVerifyResultBackForFctOrTheConfiguredCustomerIsForwarded() throws Exception {
        // An empty message is refused by calling the listener directly, without the socket.
        assertThat(ApolloResultListener.getInstance().onMessage(new SealedMessage())).isFalse();
        push(verifyResultBack("verifyResultBack", "OTHER", "other"));
        push(verifyResultBack("unknownQueue", "FCT", "unknown"));
        push(verifyResultBack("verifyResultBack", "mcd", "configured"));

        // Pushes are handled in order, so if either earlier message were forwarded, its requests
        // would come first; both bodies holding "configured" shows that only the third message
        // went out.
        List<String> bodies = Stream.of(nextRequest(), nextRequest()).map(Request::body).collect(Collectors.toList());
        assertThat(bodies).allMatch(body -> body.contains("configured"));
        assertThat(nextReceipt()).isNotNull();
        assertThat(nextReceipt()).isNotNull();
        // Nothing more arrives within a second, so the two filtered messages produced neither a
        // request nor a receipt.
        assertThat(requests.poll(1, TimeUnit.SECONDS)).isNull();
        assertThat(received.poll(1, TimeUnit.SECONDS)).isNull();
    }
}
