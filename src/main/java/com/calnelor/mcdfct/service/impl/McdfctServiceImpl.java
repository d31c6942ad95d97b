/*
 * Forwards invoice-related requests to a remote platform whose address, credentials, action names,
 * customer number and temp directory come from ApolloApiSetting, and returns each reply parsed
 * into a JSONObject. Two ways of sending are used. ocrUpload, ocrResult and pdfVerification build
 * their own DefaultHttpClient request: one shared URL, an action header that selects the
 * operation, and a serialNo header made of a timestamp plus five random digits.
 * invoiceVerifyUpload, upload and ofdFileVerify pass an action, a JSON body and a serial number to
 * PostHandle.pushData instead. ocrUpload writes the base64 upload to a temp file, checks its
 * extension and shrinks images above 800 KB before sending them gzip-encoded. ocrResult flattens
 * the first recognition result into a fixed set of 21 keys.
 */
package com.calnelor.mcdfct.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.mcdfct.paramSetting.ApolloApiSetting;
import com.calnelor.mcdfct.post.PostHandle;
import com.calnelor.mcdfct.service.McdfctService;
import com.calnelor.mcdfct.service.OcrRequest;
import com.calnelor.mcdfct.utils.DateUtils;
import com.calnelor.mcdfct.utils.Tools;
import com.calnelor.mcdfct.utils.ZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import jodd.io.FileUtil;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.tasks.UnsupportedFormatException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only fields are the logger and two injected collaborators, so concurrent
 * calls share no per-request state.
 */
@Service
public class McdfctServiceImpl implements McdfctService {

    private static final Logger log = LoggerFactory.getLogger(McdfctServiceImpl.class);

    /**
     * Sends requests for invoiceVerifyUpload, upload and ofdFileVerify; pushData takes the action
     * name, the JSON body text and a serial number, and returns the reply text.
     */
    @Autowired
    private PostHandle postHandle;

    /**
     * Supplies the platform URL, the Authentication value, one action name per operation, the temp
     * file directory, the default customer number and the tenant id used as the OCR group.
     */
    @Autowired
    private ApolloApiSetting apolloApiSetting;

    /**
     * Reads fileEncode, fileSuffix and seriNo, sends the file for recognition and returns the
     * platform reply. Every refusal built here carries code "-1" and status "-1".
     */
    @Override
    public JSONObject ocrUpload(JSONObject requestParam) {
        String resultParam = "";
        String fileUrl = null;
        File file = null;
        // Size in whole kilobytes, from integer division of the byte length.
        long fsize = 0;
        JSONObject result = new JSONObject();
        try {
            String fileBase64 = requestParam.getString("fileEncode");
            String fileSuffix = requestParam.getString("fileSuffix");
            // Used only in log lines and in the request body's serialNo; the HTTP serialNo header
            // is generated separately below.
            String serialNo = requestParam.getString("seriNo");
            //将base64文件写入指定临时目录
            String filePath = apolloApiSetting.getFilePath();
            // The suffix is appended as given, with no dot added, so it must bring its own dot:
            // ".png" gives "<uuid>.png", while "png" gives a name with no dot, an empty extension
            // and the format refusal below.
            String fileName = UUID.randomUUID() + fileSuffix;
            //文件名只能是临时目录下的单个文件名
            if(!fileName.equals(new File(fileName).getName())){
                // A suffix holding a path separator, such as "/x.png", makes getName return only
                // the last part, so the names differ and the request is refused before anything is
                // written; fileUrl is still null here, so the finally block has nothing to delete.
                result.put("code","-1");
                result.put("message","文件格式不支持");
                result.put("status","-1");
                resultParam = JSON.toJSONString(result);
                return JSONObject.parseObject(resultParam);
            }
            // Decodes the base64 text into a file under the configured directory; the path it
            // returns is used for every later step.
            File convertedFile = ZipHelper.convertBase64ToFile(fileBase64, filePath, fileName);
            fileUrl = convertedFile.getPath();
            // The extension is taken from the written path after its last dot and compared
            // case-insensitively, so ".PNG" passes.
            String fileExtension = StringUtils.substringAfterLast(fileUrl, ".");
            //验证文件类型
            if(!"jpg".equalsIgnoreCase(fileExtension) && !"jpeg".equalsIgnoreCase(fileExtension)
                    && !"png".equalsIgnoreCase(fileExtension) && !"pdf".equalsIgnoreCase(fileExtension)){
                // The file has already been written at this point; returning from inside the try
                // still runs the finally block, which deletes it.
                result.put("code","-1");
                result.put("message","文件格式不支持");
                result.put("status","-1");
                resultParam = JSON.toJSONString(result);
                return JSONObject.parseObject(resultParam);
            }
            //创建httpClient
            HttpClient httpClient = new DefaultHttpClient();
            //创建httppost
            HttpPost httpPost = new HttpPost(apolloApiSetting.getUrl());
            // Every direct call in this class posts to the same URL; this header names the OCR
            // upload operation on it.
            httpPost.setHeader("Authentication", apolloApiSetting.getAuthentication());
            httpPost.setHeader("action", apolloApiSetting.getOcrUpload());
            httpPost.setHeader("Accept-Encoding", "gzip, deflate, br");
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("tenant-id","mcdonalds");
            httpPost.setHeader("rpcType","http");
            // Fourteen digits of local time down to the second, followed by
            // Math.random()*90000+10000 cast to int, which always falls between 10000 and 99999.
            httpPost.setHeader("serialNo", DateUtils.format(new Date(), "yyyyMMddHHmmss") + (int)(Math.random()*90000+10000));
            //文件大小
            file = new File(fileUrl);
            log.info("============upload file info======================");
            // Integer division means any file under 1024 bytes measures 0 and gets the zero-size
            // refusal, even when it is not empty.
            fsize = file.length() / 1024;
            if(fsize == 0){
                result.put("code","-1");
                result.put("message","文件大小0");
                result.put("status","-1");
                resultParam = JSON.toJSONString(result);
                return JSONObject.parseObject(resultParam);
            }
            // Each pass scales both dimensions to 75%, writes at quality 0.8 over the same path
            // and measures again. For example, a 1200 KB image is shrunk and re-read; if it still
            // measures over 800 KB, another pass runs. A file already at 800 KB or less never
            // enters the compression branch.
            do{
                try {
                    //压缩
                    if(fsize > 800){
                        log.info("图片压缩：requestId={} >> {}", serialNo, fsize);
                        Thumbnails.of(fileUrl)
                                .scale(0.75)
                                .outputQuality(0.8f)
                                .toFile(fileUrl);
                        //再次获取压缩大小
                        file = new File(fileUrl);
                        fsize = file.length() / 1024;
                    }
                }catch (UnsupportedFormatException exception){
                    // Input that Thumbnails can't read raises UnsupportedFormatException and gets
                    // the recognition-failed refusal. Other IOExceptions from compression skip
                    // this catch and reach the outer one.
                    log.error("单票识别失败", exception);
                    result.put("code","-1");
                    result.put("message","识别失败");
                    result.put("status","-1");
                    resultParam = JSON.toJSONString(result);
                    return JSONObject.parseObject(resultParam);
                }


            }while(fsize > 800);

            // file and fsize describe the last measured version of the file, which is the
            // compressed one if any pass ran.
            log.info("单票识别发起  图片名称：{}  >> requestId={} , {}", file.getName(), serialNo, fsize);


            //设置参数
            OcrRequest ocrRequest = OcrRequest.builder()
                    .title("麦当劳")
                    .callbackUrl("")
                    .scene(4)
                    .customerNo(apolloApiSetting.getCustomerNo())
                    .serialNo(serialNo)
                    .group(apolloApiSetting.getTenantId())
                    .file(ZipHelper.getFile64AndGzip(fileUrl))
                    .fileSuffix(fileSuffix)
                    .build();
            // The body is the OcrRequest above serialized by fastjson: an empty callbackUrl, scene
            // 4, the tenant id as group and the final file as gzip-compressed base64. It is sent
            // as UTF-8.
            httpPost.setEntity(new StringEntity(JSON.toJSONString(ocrRequest), "utf-8"));
            // 响应对象
            HttpResponse response = httpClient.execute(httpPost);
            // The whole reply body is read into a string before the connection manager is shut
            // down. A new client is created on every call, so shutting it down ends all of its
            // connections.
            resultParam = EntityUtils.toString(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            // The reply is parsed in the next step; a body that isn't JSON throws there, and the
            // catch replaces the reply with the failure refusal.
            log.info("单票识别返回：requestId={} >> {}", serialNo, resultParam);
            //删除临时文件
            if(resultParam != null && Tools.notEmpty(JSON.parseObject(resultParam).getString("code"))){
                // Deletes the file early when the reply has a non-empty code; the finally block
                // deletes it on every other path.
                FileUtil.deleteFile(fileUrl);
            }
        } catch (Exception e) {
            // Reached by any failure in the try, including reply parsing. The platform's answer is
            // then replaced by the recognition-failed refusal.
            log.error("单票识别请求平台失败", e);
            result.put("code","-1");
            result.put("message","识别失败");
            result.put("status","-1");
            resultParam = JSON.toJSONString(result);
            String errorMessage = e.getMessage();
            //压缩
            if(StringUtils.contains(errorMessage,"413 Request Entity Too Large")){
                // If the exception message mentions an HTTP 413 reply, the file gets one more
                // in-place compression pass; the refusal is returned either way.
                try {
                    Thumbnails.of(fileUrl)
                            .scale(0.75)
                            .outputQuality(0.8f)
                            .toFile(fileUrl);
                } catch (IOException ioException) {
                    log.error("单票识别请求平台失败 压缩", ioException);
                }
            }
        } finally {
            // Runs after every return in the try once the file is written, and after the catch, so
            // no path after writing leaves the file behind.
            if(fileUrl != null){
                new File(fileUrl).delete();
            }
        }

        // After a caught exception resultParam holds the refusal built in the catch.
        return JSONObject.parseObject(resultParam);
    }

    /**
     * Asks the platform for the recognition result of requestParam's taskId. On code "1" it
     * returns code, message and a result object with 21 fixed keys. Otherwise it passes on the
     * platform's code and message, or builds a "-1" network-error answer.
     */
    @Override
    public JSONObject ocrResult(JSONObject requestParam) {
        String resultParam = "";
        try {
            log.info("【***************PNG，PDF，JPG文件识别结果查询请求报文***************】" + requestParam);
            HttpClient httpClient = new DefaultHttpClient();
            // Same URL as the upload; the action header below selects the result query.
            HttpGet httpGet = new HttpGet(apolloApiSetting.getUrl());
            httpGet.setHeader("Authentication", apolloApiSetting.getAuthentication());
            httpGet.setHeader("action", apolloApiSetting.getOcrResult());
            httpGet.setHeader("Accept-Encoding", "deflate");
            httpGet.setHeader("Content-Type", "application/json");
            httpGet.setHeader("rpcType","http");
            httpGet.setHeader("serialNo", DateUtils.format(new Date(), "yyyyMMddHHmmss") + (int)(Math.random()*90000 + 10000));
            httpGet.setHeader("tenant-id","mcdonalds");
            // Builds a one-element JSON array by string concatenation: taskId "abc" becomes
            // ["abc"], and a missing taskId becomes ["null"].
            httpGet.setHeader("taskIds", "[\"" + requestParam.getString("taskId") + "\"]");
            //响应对象
            HttpResponse response = httpClient.execute(httpGet);
            String platformResultParam = EntityUtils.toString(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            log.info("【***************PNG，PDF，JPG文件识别结果查询请求平台返回报文***************】" + platformResultParam);
            JSONObject jsonObject = new JSONObject();
            if(platformResultParam != null){
                // The platform's code and message are copied unchanged into the reply on every
                // non-null path.
                String code = JSONObject.parseObject(platformResultParam).getString("code");
                String message = JSONObject.parseObject(platformResultParam).getString("message");
                JSONObject paramObject = new JSONObject();
                // Only code "1" reads recognition data; any other code returns an empty result
                // object.
                if("1".equals(code)){
                    // Only element 0 of the result array is read. An empty array throws, and the
                    // catch below answers the network failure form.
                    JSONArray result = JSON.parseArray(JSON.parseObject(platformResultParam).get("result").toString());
                    //存在识别结果
                    if(result.getJSONObject(0).containsKey("discernResult")){
                        // discernResult is held as text and parsed again for each key. Each
                        // present key is copied as a string, and each missing key becomes "".
                        String discernResult = result.getJSONObject(0).getString("discernResult");
                        // 发票号码
                        if(JSONObject.parseObject(discernResult).containsKey("invoiceNo")){
                            paramObject.put("invoiceNo", JSONObject.parseObject(discernResult).getString("invoiceNo"));
                        }else{
                            paramObject.put("invoiceNo", "");
                        }
                        // 发票代码
                        if(JSONObject.parseObject(discernResult).containsKey("invoiceCode")){
                            paramObject.put("invoiceCode", JSONObject.parseObject(discernResult).getString("invoiceCode"));
                        }else{
                            paramObject.put("invoiceCode", "");
                        }
                        // 开票日期
                        if(JSONObject.parseObject(discernResult).containsKey("invoiceTime")){
                            // Several keys are renamed on the way out: invoiceTime becomes
                            // paperDrewDate, and totalAmount, totalAmountTaxNum and totalTax
                            // become amountWithoutTax, amountWithTax and taxAmount below.
                            paramObject.put("paperDrewDate", JSONObject.parseObject(discernResult).getString("invoiceTime"));
                        }else{
                            paramObject.put("paperDrewDate", "");
                        }
                        // 不含税总金额（元）
                        if(JSONObject.parseObject(discernResult).containsKey("totalAmount")){
                            // Follows the in-code label: totalAmount is read as the pre-tax total.
                            paramObject.put("amountWithoutTax", JSONObject.parseObject(discernResult).getString("totalAmount"));
                        }else{
                            paramObject.put("amountWithoutTax", "");
                        }
                        // 含税总金额（元）
                        if(JSONObject.parseObject(discernResult).containsKey("totalAmountTaxNum")){
                            // totalAmountTaxNum is read as the tax-inclusive total.
                            paramObject.put("amountWithTax", JSONObject.parseObject(discernResult).getString("totalAmountTaxNum"));
                        }else{
                            paramObject.put("amountWithTax", "");
                        }
                        // 校验码
                        if(JSONObject.parseObject(discernResult).containsKey("checkCode")){
                            paramObject.put("checkCode", JSONObject.parseObject(discernResult).getString("checkCode"));
                        }else{
                            paramObject.put("checkCode", "");
                        }
                        // 税额（元）
                        if(JSONObject.parseObject(discernResult).containsKey("totalTax")){
                            // totalTax is read as the tax amount.
                            paramObject.put("taxAmount", JSONObject.parseObject(discernResult).getString("totalTax"));
                        }else{
                            paramObject.put("taxAmount", "");
                        }
                        // 购买方名称
                        if(JSONObject.parseObject(discernResult).containsKey("purchaserName")){
                            paramObject.put("purchaserName", JSONObject.parseObject(discernResult).getString("purchaserName"));
                        }else{
                            paramObject.put("purchaserName", "");
                        }
                        // 购买方代码/统一社会信用代码/纳税人识别号
                        if(JSONObject.parseObject(discernResult).containsKey("purchaserTaxNo")){
                            paramObject.put("purchaserTaxNo", JSONObject.parseObject(discernResult).getString("purchaserTaxNo"));
                        }else{
                            paramObject.put("purchaserTaxNo", "");
                        }
                        // 购买方地址
                        if(JSONObject.parseObject(discernResult).containsKey("purchaserAddr")){
                            paramObject.put("purchaserAddr", JSONObject.parseObject(discernResult).getString("purchaserAddr"));
                        }else{
                            paramObject.put("purchaserAddr", "");
                        }
                        // 购买方电话
                        if(JSONObject.parseObject(discernResult).containsKey("purchaserTel")){
                            paramObject.put("purchaserTel", JSONObject.parseObject(discernResult).getString("purchaserTel"));
                        }else{
                            paramObject.put("purchaserTel", "");
                        }
                        // 购买方开户行名称
                        if(JSONObject.parseObject(discernResult).containsKey("purchaserBank")){
                            paramObject.put("purchaserBank", JSONObject.parseObject(discernResult).getString("purchaserBank"));
                        }else{
                            paramObject.put("purchaserBank", "");
                        }
                        // 购买方银行账号
                        if(JSONObject.parseObject(discernResult).containsKey("purchaserBankNo")){
                            paramObject.put("purchaserBankNo", JSONObject.parseObject(discernResult).getString("purchaserBankNo"));
                        }else{
                            paramObject.put("purchaserBankNo", "");
                        }
                        // 销售方名称
                        if(JSONObject.parseObject(discernResult).containsKey("sellerName")){
                            paramObject.put("sellerName", JSONObject.parseObject(discernResult).getString("sellerName"));
                        }else{
                            paramObject.put("sellerName", "");
                        }
                        // 销售方代码/统一社会信用代码/纳税人识别号
                        if(JSONObject.parseObject(discernResult).containsKey("sellerTaxNo")){
                            paramObject.put("sellerTaxNo", JSONObject.parseObject(discernResult).getString("sellerTaxNo"));
                        }else{
                            paramObject.put("sellerTaxNo", "");
                        }
                        // 销售方地址
                        if(JSONObject.parseObject(discernResult).containsKey("sellerAddr")){
                            paramObject.put("sellerAddr", JSONObject.parseObject(discernResult).getString("sellerAddr"));
                        }else{
                            paramObject.put("sellerAddr", "");
                        }
                        // 销售方电话
                        if(JSONObject.parseObject(discernResult).containsKey("sellerTel")){
                            paramObject.put("sellerTel", JSONObject.parseObject(discernResult).getString("sellerTel"));
                        }else{
                            paramObject.put("sellerTel", "");
                        }
                        // 销售方开户行名称
                        if(JSONObject.parseObject(discernResult).containsKey("sellerBank")){
                            paramObject.put("sellerBank", JSONObject.parseObject(discernResult).getString("sellerBank"));
                        }else{
                            paramObject.put("sellerBank", "");
                        }
                        // 销售方银行账号
                        if(JSONObject.parseObject(discernResult).containsKey("sellerBankNo")){
                            paramObject.put("sellerBankNo", JSONObject.parseObject(discernResult).getString("sellerBankNo"));
                        }else{
                            paramObject.put("sellerBankNo", "");
                        }
                        if(JSONObject.parseObject(discernResult).containsKey("invoiceCodeP")){
                            paramObject.put("invoiceCodeP", JSONObject.parseObject(discernResult).getString("invoiceCodeP"));
                        }else{
                            paramObject.put("invoiceCodeP", "");
                        }
                        if(JSONObject.parseObject(discernResult).containsKey("invoiceNoP")){
                            paramObject.put("invoiceNoP", JSONObject.parseObject(discernResult).getString("invoiceNoP"));
                        }else{
                            paramObject.put("invoiceNoP", "");
                        }
                    }else{
                        // With no discernResult, the same 21 keys are filled with "", so on code
                        // "1" a caller always sees one key set whether or not recognition produced
                        // data.
                        paramObject.put("invoiceNo", "");
                        paramObject.put("invoiceCode", "");
                        paramObject.put("paperDrewDate", "");
                        paramObject.put("amountWithoutTax", "");
                        paramObject.put("amountWithTax", "");
                        paramObject.put("checkCode", "");
                        paramObject.put("taxAmount", "");

                        paramObject.put("purchaserName", "");
                        paramObject.put("purchaserTaxNo", "");
                        paramObject.put("purchaserAddr", "");
                        paramObject.put("purchaserTel", "");
                        paramObject.put("purchaserBank", "");
                        paramObject.put("purchaserBankNo", "");

                        paramObject.put("sellerName", "");
                        paramObject.put("sellerTaxNo", "");
                        paramObject.put("sellerAddr", "");
                        paramObject.put("sellerTel", "");
                        paramObject.put("sellerBank", "");
                        paramObject.put("sellerBankNo", "");
                        paramObject.put("invoiceCodeP", "");
                        paramObject.put("invoiceNoP", "");
                    }
                    jsonObject.put("code",code);
                    jsonObject.put("message",message);
                    jsonObject.put("result",paramObject);
                    
                    resultParam = jsonObject.toJSONString();
                }else {
                    // The result is an empty JSON object here, not the empty string that the
                    // network-error branches use.
                    jsonObject.put("code",code);
                    jsonObject.put("message",message);
                    jsonObject.put("result", paramObject);
                    resultParam = jsonObject.toJSONString();
                }
            } else {
                // The key set matches the catch below: code "-1", a network-error message and
                // result "" as a string rather than an object.
                jsonObject.put("code","-1");
                jsonObject.put("message","接口网络异常");
                jsonObject.put("result","");
                resultParam = jsonObject.toJSONString();
            }

            log.info("【***************PNG，PDF，JPG文件识别结果查询请求DMZ返回报文***************】" + resultParam);
        } catch (Exception e) {
            // Catches every failure in the try, including a non-JSON body, a missing result field
            // and an empty result array, and answers with the same network-error form.
            e.printStackTrace();
            log.error("【***************PNG，PDF，JPG文件识别结果查询请求接口异常***************】" + e.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code","-1");
            jsonObject.put("message","接口网络异常");
            jsonObject.put("result","");
            resultParam = jsonObject.toJSONString();
        }

        return JSONObject.parseObject(resultParam);
    }

    /**
     * Fills in a default customerNo on the caller's own requestParam, then forwards all of it
     * through pushData under the verification action.
     */
    @Override
    public JSONObject invoiceVerifyUpload(JSONObject requestParam) {
        String resultParam ="";

        try {
            //有发票号码时以其作为流水号，否则按时间生成
            String serialNo = "";
            // A non-empty invoiceNo becomes the serial number; otherwise the same
            // timestamp-plus-five-random-digits form is built.
            if(!Tools.isEmpty(requestParam.getString("invoiceNo"))){
                serialNo =  requestParam.getString("invoiceNo");
            }else{
                serialNo = DateUtils.format(new Date(), "yyyyMMddHHmmss") + (int)(Math.random()*90000+10000);
            }
            //客户号
            if(Tools.isEmpty(requestParam.getString("customerNo"))){
                // Changes the caller's object, so the caller sees the default customerNo after the
                // call returns.
                requestParam.put("customerNo",apolloApiSetting.getCustomerNo());//客户号
            }
            //参数
            if(requestParam.containsKey("customerNo")){
                // getString turns any value type into text, so a numeric customerNo is stored back
                // and sent as a string.
                requestParam.put("customerNo", requestParam.getString("customerNo"));
            }else{
                requestParam.put("customerNo", apolloApiSetting.getCustomerNo());
            }
            log.info("【***************发票验真请求报文***************】" + requestParam);
            // JSONObject.toString yields the JSON text of the whole request, including any fields
            // this method never reads.
            resultParam =  postHandle.pushData(apolloApiSetting.getInvoiceVerifyUpload(), requestParam.toString(), serialNo);
            log.info("【***************发票验真请求返回报文***************】" + resultParam);
        } catch (Exception e) {
            // No refusal is built on failure: resultParam keeps whatever it held when the
            // exception occurred, and that text is parsed at return.
            e.printStackTrace();
            log.error("【***************发票验真请求接口异常***************】" + e.getMessage());
        }
        return JSONObject.parseObject(resultParam);
    }

    /**
     * Builds a new body that keeps only customerNo, pdfEncode and a fixed tenantCode, posts it
     * directly under the PDF-verification action and returns the reply.
     */
    @Override
    public JSONObject pdfVerification(JSONObject requestParam) {
        log.info("【***************PFD验签请求报文***************】" + requestParam);
        String requestJson = "";
        String resultParam = "";
        try {
            //创建参数对象
            JSONObject jsonObject = new JSONObject();

            // This fills the default into the caller's object; only the new body below is sent.
            if(Tools.isEmpty(requestParam.getString("customerNo"))){
                requestParam.put("customerNo",apolloApiSetting.getCustomerNo());//客户号
            }
            //参数
            if(requestParam.containsKey("customerNo")){
                jsonObject.put("customerNo", requestParam.getString("customerNo"));
            }else{
                jsonObject.put("customerNo", apolloApiSetting.getCustomerNo());
            }
            if(requestParam.containsKey("pdfEncode")){
                jsonObject.put("pdfEncode", requestParam.getString("pdfEncode"));
                // The estimated size is only logged and never checked against any limit. A
                // pdfEncode shorter than ten characters makes base64FileSize throw
                // StringIndexOutOfBoundsException, which the IOException catch below does not
                // handle.
                double fileSize = base64FileSize(requestParam.getString("pdfEncode"));
                log.info("【***************计算base64字符串 文件大小***************】" + fileSize);
            }
            if(requestParam.containsKey("tenantCode")){
                // The key only has to be present; whatever value the caller sent is replaced by a
                // fixed tenant code.
                jsonObject.put("tenantCode", "mcdonalds");
            }
            requestJson = jsonObject.toJSONString();
            //创建httpClient
            HttpClient httpClient = new DefaultHttpClient();
            //创建httppost
            HttpPost httpPost = new HttpPost(apolloApiSetting.getUrl());
            httpPost.setHeader("Authentication", apolloApiSetting.getAuthentication());
            httpPost.setHeader("action", apolloApiSetting.getPdfVerification());
            httpPost.setHeader("Accept-Encoding", "deflate");
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("tenant-id","mcdonalds");
            httpPost.setHeader("rpcType","http");
            httpPost.setHeader("serialNo", DateUtils.format(new Date(), "yyyyMMddHHmmss") + (int)(Math.random()*90000+10000));
            //设置参数
            httpPost.setEntity(new StringEntity(requestJson,"utf-8"));
            // 响应对象
            HttpResponse response = httpClient.execute(httpPost);
            resultParam = EntityUtils.toString(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            log.info("【***************PDF验签返回报文***************】" + resultParam);
        } catch (IOException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code","-1");
            jsonObject.put("message","接口网络异常");
            resultParam = jsonObject.toJSONString();
        }

        return JSONObject.parseObject(resultParam);
    }

    /**
     * Dispatches on type: only "1" is forwarded, under the OFD verification action. Any other type
     * is logged, and the initial empty string is parsed at return.
     */
    @Override
    public JSONObject upload(JSONObject requestParam) {
        String resultParam = "";
        try {
            //操作类型
            String type = requestParam.getString("type");
            //请求号
            String requestNo = requestParam.getString("requestNo");
            log.info("【***************【操作类型】{}****【请求号】{}***************】",type, requestNo);
            if("1".equals(type)){// OFD识别验签上传
                // The whole request, including type and requestNo, is sent as the body, and
                // requestNo serves as the serial number.
                resultParam = postHandle.pushData(apolloApiSetting.getOfdVerification(), requestParam.toJSONString(), requestNo);
                log.info("【识别验签请求号】++"+requestNo+"【***************OFD识别验签上传返回报文:***************】 " + resultParam);
            }
            else {
                log.info("【***************未识别该类型***************】 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // resultParam is logged as it stood when the exception occurred, which may still be
            // empty.
            log.error("【***************OFD接口请求异常情况同步返回***************】={}", resultParam, e);
        }
        return JSONObject.parseObject(resultParam);
    }


    /**
     * Same flow as invoiceVerifyUpload under the OFD file-verification action: it fills a default
     * customerNo on the caller's object and forwards the rest, but the serial number is always
     * generated from the time.
     */
    @Override
    public JSONObject ofdFileVerify(JSONObject requestParam) {
        String resultParam = "";

        try {
            log.info("【***************ofd文件接口验真请求报文***************】" + requestParam);
            //客户号
            if(Tools.isEmpty(requestParam.getString("customerNo"))){
                requestParam.put("customerNo",apolloApiSetting.getCustomerNo());
            }
            //参数
            if(requestParam.containsKey("customerNo")){
                // getString stores the customer number back as text, whatever its type.
                requestParam.put("customerNo", requestParam.getString("customerNo"));
            }else{
                requestParam.put("customerNo", apolloApiSetting.getCustomerNo());
            }
            


            // The serial number is the timestamp followed by five random digits between 10000 and
            // 99999.
            resultParam =  postHandle.pushData(apolloApiSetting.getOfdFileVerify(), requestParam.toString(), DateUtils.format(new Date(), "yyyyMMddHHmmss") + (int)(Math.random()*90000+10000));
            log.info("【***************ofd文件接口验真请求返回报文***************】" + resultParam);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("【***************ofd文件接口验真请求接口异常***************】" + e.getMessage());
        }
        return JSONObject.parseObject(resultParam);
    }


    //根据base64字符串长度估算文件大小（字节）
    public static double base64FileSize(String base64String){
        // The string must hold at least ten characters, since the last ten are read below; fewer
        // make substring throw.
        int length = base64String.length();

        String tail = base64String.substring(length - 10);
        int equalIndex = tail.indexOf("=");
        // Only an "=" found after tail position 0 shortens the length, by the count of characters
        // from the first "=" to the end. A single trailing "=" sits at index 9 and removes one
        // character.
        if(equalIndex > 0){
            length = length - (10 - equalIndex);
        }
        // Four base64 characters carry three bytes, so subtracting a quarter of the length leaves
        // the decoded size. For a 100-character string whose tail holds "==" at tail positions 8
        // and 9, length becomes 98 and the result is 98 - 24.5 = 73.5 bytes.
        return length - (length / 8.0)* 2;
    }
}
