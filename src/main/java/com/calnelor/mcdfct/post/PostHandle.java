/*
 * Sends a JSON request body to an HTTP endpoint through an HttpClientFactory built from the
 * injected ApolloApiSetting URL and authentication, and retries when the call throws. The factory
 * and the header map are built again on every attempt, and a fixed failure reply stays the result
 * until a post returns.
 */
package com.calnelor.mcdfct.post;

import com.calnelor.apollo.client.http.HttpClientFactory;
import com.calnelor.mcdfct.paramSetting.ApolloApiSetting;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PostHandle {
    private static final Logger log = LoggerFactory.getLogger(PostHandle.class);

    @Autowired
    private ApolloApiSetting apolloApiSetting;

    /**
     * Posts req to action with fixed headers, making at most 5 attempts. Each failure waits 5 s,
     * so if every attempt fails, a code "-1" reply is returned after about 25 s of sleeping.
     */
    public String  pushData(String action, String req , String serialNo){
        // This fallback stays the result unless a post call returns without throwing.
        String resp = "{\"code\":\"-1\",\"message\":\"接口网络异常\"}";
        int num = 0 ;
        do {
            HttpClientFactory httpClientFactory = HttpClientFactory.getHttpClientFactory(apolloApiSetting.getUrl(),apolloApiSetting.getAuthentication());
            if (httpClientFactory == null){
                log.error("HttpClientFactory 获取失败，请检查配置");
            }
            try {
                Map<String,String> headerMap = new HashMap<>();
                headerMap.put("uiaSign",apolloApiSetting.getUiaSign());
                headerMap.put("rpcType","http");
                headerMap.put("tenant-id","mcdonalds");
                headerMap.put("Accept-Encoding", "deflate");
                headerMap.put("Content-Type","application/json;charset=UTF-8");
                // serialNo is passed through unchanged as a header, so each attempt carries the
                // same value the caller supplied.
                headerMap.put("serialNo",serialNo);
                resp = httpClientFactory.post(action,headerMap,req,"");
                // Setting the counter to 5 ends the loop on the first success, so a success on
                // attempt 3 returns at once.
                num = 5 ;
            }catch (Exception e){
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException interruptedException) {
                    // An interruption is only printed; the counter still increments and the
                    // retries go on.
                    interruptedException.printStackTrace();
                }
                ++num ;
                log.error("调用请求代理异常：",e);
            }
        }while (num < 5);

        return resp;
    }
}
