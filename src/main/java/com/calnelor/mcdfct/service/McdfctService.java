/*
 * Declares service operations for OCR, invoice, PDF and OFD verification and uploads, each taking
 * and returning a fastjson JSONObject.
 */
package com.calnelor.mcdfct.service;

import com.alibaba.fastjson.JSONObject;

public interface McdfctService {

    JSONObject ocrUpload(JSONObject jsonObject);

    JSONObject ocrResult(JSONObject jsonObject);

    JSONObject invoiceVerifyUpload(JSONObject jsonObject);

    JSONObject pdfVerification(JSONObject jsonObject);

    JSONObject upload(JSONObject jsonObject);

    JSONObject ofdFileVerify(JSONObject jsonObject);
}
