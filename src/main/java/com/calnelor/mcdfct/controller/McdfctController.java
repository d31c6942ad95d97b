/*
 * Exposes REST endpoints under /api for OCR, invoice verification, PDF verification and OFD upload
 * and verification. Each handler passes the parsed JSON request body straight to McdfctService and
 * returns the service's JSONObject as the response. The controller adds no validation, mapping or
 * error handling of its own.
 */
package com.calnelor.mcdfct.controller;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.mcdfct.service.McdfctService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api")
public class McdfctController {
    private static final Logger log = LoggerFactory.getLogger(McdfctController.class);
    @Autowired
    public McdfctService mcdfctService;

    /**
     * No HTTP method is restricted, so any verb with a JSON body reaches the service.
     */
    @RequestMapping(value = "/ocr/upload")
    @ResponseBody
    public JSONObject ocrUpload(@RequestBody JSONObject requestParam){
        return mcdfctService.ocrUpload(requestParam);
    }

    @RequestMapping(value = "/ocr/result")
    @ResponseBody
    public JSONObject ocrResult(@RequestBody JSONObject requestParam){
        return mcdfctService.ocrResult(requestParam);
    }

    /**
     * Starts an invoice verification request; this class does not deliver any result back.
     */
    @RequestMapping(value = "/invoiceVerify/upload")
    @ResponseBody
    public JSONObject invoiceVerifyUpload(@RequestBody JSONObject requestParam){
        return mcdfctService.invoiceVerifyUpload(requestParam);
    }

    @RequestMapping(value = "/pdf/verification")
    @ResponseBody
    public JSONObject pdfVerification(@RequestBody JSONObject requestParam){
        return mcdfctService.pdfVerification(requestParam);
    }

    /**
     * The handler is named upload but maps to the OFD upload path and calls the service's plain
     * upload method.
     */
    @RequestMapping(value = "/ofd/upload")
    @ResponseBody
    public JSONObject upload(@RequestBody JSONObject requestParam){
        return mcdfctService.upload(requestParam);
    }



    /**
     * Passes the body to ofdFileVerify, a separate call from the OFD upload above.
     */
    @RequestMapping(value = "/ofdFileVerify/upload")
    @ResponseBody
    public JSONObject ofdFileVerify(@RequestBody JSONObject requestParam){
        return mcdfctService.ofdFileVerify(requestParam);
    }








}
