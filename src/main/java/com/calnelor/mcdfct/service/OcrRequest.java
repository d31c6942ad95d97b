package com.calnelor.mcdfct.service;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Outside this package, instances come only from the builder because the all-args constructor is
 * package-private; an unset scene defaults to 0.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class OcrRequest {
   /**
    * table title
    */
   private String title;
   /**
    * table nick or group key/name
    */
   private String group;
   /**
    * scene code
    */
   private int scene;

   /**
    * file content
    */
   private String file;

   /**
    * file suffix
    */
   private String fileSuffix;

   /**
    * reserved
    */
   private String reserved;
   /**
    * customer no
    */
   private String customerNo;
   /**
    * serialNo of request
    */
   private String serialNo;

   /**
    * callback url
    */
   private String callbackUrl;


}
