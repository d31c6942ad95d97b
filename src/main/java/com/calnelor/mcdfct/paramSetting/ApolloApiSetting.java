package com.calnelor.mcdfct.paramSetting;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "calnelor.apollo-api")
public class ApolloApiSetting {

	private String url;

	private String authentication;

	private String tenantCode;
	
	private String tenantId;

	private String uiaSign;

	private String customerNo;

	private String filePath;

	private String ocrUpload;

	private String ocrResult;

	private String invoiceVerifyUpload;

	private String pdfVerification;

	private String ofdVerification;
	
	private String ofdFileVerify;

	/**
	 * Both targets receive the same payload. Their URLs bind from the calnelor.apollo-api
	 * properties, and customerNo must be set for the listener's match.
	 */
	private String fct_url;

	private String sit_fct_url;
}
