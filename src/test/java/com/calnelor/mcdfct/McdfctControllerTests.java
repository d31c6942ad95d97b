/*
 * Calls each /api endpoint through the running server. It checks the requests the fake platform
 * records (action header, serial number, customer default and body) and what the service answers
 * back. Helpers post a JSON body and undo the gzip and base64 that OCR uploads go through. Replies
 * queued before a call decide the platform's answer; otherwise it answers DEFAULT_REPLY.
 */
package com.calnelor.mcdfct;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.mcdfct.post.PostHandle;
import com.calnelor.mcdfct.service.impl.McdfctServiceImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The /api endpoints, each through the controller to the platform that the test plays.
 */
class McdfctControllerTests extends ServiceTestSupport {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private PostHandle postHandle;

    private JSONObject call(String path, JSONObject body) {
        return rest.postForObject("/api" + path, body, JSONObject.class);
    }

    /**
     * Reverses the upload encoding by base64-decoding the body's file field and gunzipping it,
     * which gives back the bytes the client sent.
     */
    private static byte[] sentFile(Request request) throws Exception {
        byte[] gzipped = Base64.getDecoder().decode(JSONObject.parseObject(request.body()).getString("file"));
        return new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes();
    }

    /**
     * Builds the request form the endpoint takes: the file as base64, the suffix with its dot, and
     * the serial number under seriNo.
     */
    private static JSONObject ocrUploadBody(byte[] file, String suffix) {
        JSONObject body = new JSONObject();
        body.put("fileEncode", Base64.getEncoder().encodeToString(file));
        body.put("fileSuffix", suffix);
        body.put("seriNo", "S1");
        return body;
    }

    @Test
    void ocrUploadSendsTheFileGzippedAndAnswersThePlatformReply() throws Exception {
        // 2048 bytes become 2732 base64 characters with one padding sign, so base64FileSize gives
        // 2731 × 0.75 = 2048.25, above the lower limit.
        byte[] file = new byte[2048];
        new Random(1).nextBytes(file);
        replies.add(new Reply(200, "{\"code\":\"1\",\"result\":{\"taskId\":\"T1\"}}"));

        JSONObject answer = call("/ocr/upload", ocrUploadBody(file, ".jpg"));

        Request request = nextRequest();
        assertThat(request.header("action")).isEqualTo("ocr-upload");
        JSONObject sent = JSONObject.parseObject(request.body());
        // The platform gets serialNo taken from seriNo, the default customer MCD since none is
        // sent, and the exact file bytes.
        assertThat(sent.getString("serialNo")).isEqualTo("S1");
        assertThat(sent.getString("customerNo")).isEqualTo("MCD");
        assertThat(sentFile(request)).isEqualTo(file);
        assertThat(answer.getJSONObject("result").getString("taskId")).isEqualTo("T1");
        // No .jpg file is left in the configured file-path after the upload.
        assertThat(filePath.toFile().list()).noneMatch(name -> name.endsWith(".jpg"));
    }

    @Test
    void ocrUploadRefusesOtherTypesAndFilesUnderOneKilobyte() {
        // A .txt suffix is not accepted, so the service answers -1 without calling the platform.
        JSONObject wrongType = call("/ocr/upload", ocrUploadBody(new byte[2048], ".txt"));
        assertThat(wrongType).containsEntry("code", "-1").containsEntry("status", "-1").containsEntry("message", "文件格式不支持");
        // 1000 bytes encode to 1336 characters with two padding signs, so the size is 1334 × 0.75
        // = 1000.5, under 1024.
        JSONObject tooSmall = call("/ocr/upload", ocrUploadBody(new byte[1000], ".png"));
        assertThat(tooSmall).containsEntry("code", "-1").containsEntry("message", "文件大小0");
        assertThat(requests).isEmpty();
    }

    @Test
    void ocrUploadShrinksAnImageOver800KilobytesBeforeSending() throws Exception {
        // Random pixels leave PNG nothing to compress, so an 800 × 800 RGB image exceeds 800 KB;
        // the assertion below checks that premise.
        BufferedImage image = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(2);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 800; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertThat(png.size()).isGreaterThan(800 * 1024);

        call("/ocr/upload", ocrUploadBody(png.toByteArray(), ".png"));

        // The service scales the image down rather than refusing it: the sent bytes fit within 800
        // KB and the width drops.
        byte[] sent = sentFile(nextRequest());
        assertThat(sent.length).isLessThanOrEqualTo(800 * 1024);
        assertThat(ImageIO.read(new ByteArrayInputStream(sent)).getWidth()).isLessThan(800);
    }

    @Test
    void ocrResultFlattensTheFirstInvoiceIntoFixedKeys() throws Exception {
        // discernResult sits inside the reply as a JSON string, because toJSONString on a String
        // quotes and escapes it.
        String discernResult = "{\"invoiceNo\":\"N1\",\"invoiceTime\":\"20260101\",\"totalAmount\":\"100\","
                + "\"totalAmountTaxNum\":\"113\",\"totalTax\":\"13\"}";
        replies.add(new Reply(200, "{\"code\":\"1\",\"message\":\"ok\",\"result\":[{\"discernStatus\":\"1\",\"discernResult\":"
                + JSONObject.toJSONString(discernResult) + "}]}"));

        JSONObject result = call("/ocr/result", JSONObject.parseObject("{\"taskId\":\"T1\"}")).getJSONObject("result");

        Request request = nextRequest();
        assertThat(request.method()).isEqualTo("GET");
        assertThat(request.header("action")).isEqualTo("ocr-result");
        // The task id travels on a GET, in a header, as a JSON array.
        assertThat(request.header("taskIds")).isEqualTo("[\"T1\"]");
        // Keys are renamed, for example invoiceTime to paperDrewDate and totalTax to taxAmount,
        // and keys the platform did not send come back as empty strings.
        assertThat(result).containsEntry("invoiceNo", "N1").containsEntry("paperDrewDate", "20260101")
                .containsEntry("amountWithoutTax", "100").containsEntry("amountWithTax", "113")
                .containsEntry("taxAmount", "13").containsEntry("invoiceCode", "").containsEntry("sellerName", "");
    }

    @Test
    void ocrResultPassesOnAFailedQuery() {
        // Code 0 from the platform is passed through with its message and an empty result object.
        replies.add(new Reply(200, "{\"code\":\"0\",\"message\":\"no task\"}"));
        JSONObject answer = call("/ocr/result", JSONObject.parseObject("{\"taskId\":\"T2\"}"));
        assertThat(answer).containsEntry("code", "0").containsEntry("message", "no task");
        assertThat(answer.getJSONObject("result")).isEmpty();
    }

    @Test
    void invoiceVerifyUsesTheInvoiceNumberAsSerialAndFillsTheCustomer() throws Exception {
        JSONObject answer = call("/invoiceVerify/upload", JSONObject.parseObject("{\"invoiceNo\":\"12345678\"}"));
        Request request = nextRequest();
        assertThat(request.header("action")).isEqualTo("invoice-verify-upload");
        // The invoice number doubles as the serialNo header, and the missing customer is filled
        // with MCD.
        assertThat(request.header("serialNo")).isEqualTo("12345678");
        assertThat(JSONObject.parseObject(request.body())).containsEntry("customerNo", "MCD");
        assertThat(answer).containsEntry("code", "1");

        call("/invoiceVerify/upload", JSONObject.parseObject("{\"customerNo\":\"C9\"}"));
        request = nextRequest();
        // Without an invoice number the serial is a generated 19-digit number, and a customer that
        // is given is kept.
        assertThat(request.header("serialNo")).matches("\\d{19}");
        assertThat(JSONObject.parseObject(request.body())).containsEntry("customerNo", "C9");
    }

    @Test
    void pdfVerificationSendsOnlyItsThreeKeysWithTheFixedTenant() throws Exception {
        JSONObject answer = call("/pdf/verification",
                JSONObject.parseObject("{\"customerNo\":\"C1\",\"pdfEncode\":\"JVBERi0xLjQKJcfsj6IK\",\"tenantCode\":\"t\",\"extra\":1}"));
        Request request = nextRequest();
        assertThat(request.header("action")).isEqualTo("pdf-verification");
        // Any other key, here extra, is dropped, and the sent tenantCode is replaced by a fixed
        // one.
        assertThat(JSONObject.parseObject(request.body())).containsOnlyKeys("customerNo", "pdfEncode", "tenantCode")
                .containsEntry("customerNo", "C1").containsEntry("tenantCode", "mcdonalds");
        assertThat(answer).containsEntry("code", "1");
    }

    @Test
    void ofdUploadForwardsTypeOneOnly() throws Exception {
        JSONObject answer = call("/ofd/upload", JSONObject.parseObject("{\"type\":\"1\",\"requestNo\":\"R1\",\"ofd\":\"x\"}"));
        Request request = nextRequest();
        assertThat(request.header("action")).isEqualTo("ofd-verification");
        // requestNo becomes the serialNo header, and the body goes through unchanged.
        assertThat(request.header("serialNo")).isEqualTo("R1");
        assertThat(JSONObject.parseObject(request.body())).containsEntry("ofd", "x");
        assertThat(answer).containsEntry("code", "1");

        // Type 2 makes the call yield null, and no request reaches the platform.
        assertThat(call("/ofd/upload", JSONObject.parseObject("{\"type\":\"2\",\"requestNo\":\"R2\"}"))).isNull();
        assertThat(requests).isEmpty();
    }

    @Test
    void ofdFileVerifyFillsTheCustomer() throws Exception {
        // A customerNo holding only a blank is treated as missing and replaced by MCD.
        JSONObject answer = call("/ofdFileVerify/upload", JSONObject.parseObject("{\"customerNo\":\" \",\"invoiceNo\":\"1\"}"));
        Request request = nextRequest();
        assertThat(request.header("action")).isEqualTo("ofd-file-verify");
        assertThat(JSONObject.parseObject(request.body())).containsEntry("customerNo", "MCD");
        assertThat(answer).containsEntry("code", "1");
    }

    @Test
    void pushDataRetriesAfterAFailedPost() throws Exception {
        replies.add(new Reply(502, "busy"));
        // The 502 is used up by the first post; the retry gets DEFAULT_REPLY, which pushData
        // returns.
        assertThat(postHandle.pushData("ofd-file-verify", "{}", "S7")).isEqualTo(DEFAULT_REPLY);
        // Both attempts carry the same serialNo.
        assertThat(nextRequest().header("serialNo")).isEqualTo("S7");
        assertThat(nextRequest().header("serialNo")).isEqualTo("S7");
    }

    @Test
    void base64FileSizeDropsPaddingAndAQuarter() {
        // Padding is removed before scaling by 3/4: 98 characters × 0.75 = 73.5, while 100
        // unpadded characters give 75.0.
        assertThat(McdfctServiceImpl.base64FileSize("A".repeat(98) + "==")).isEqualTo(73.5);
        assertThat(McdfctServiceImpl.base64FileSize("A".repeat(100))).isEqualTo(75.0);
    }
}
