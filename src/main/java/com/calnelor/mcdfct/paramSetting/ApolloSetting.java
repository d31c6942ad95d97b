package com.calnelor.mcdfct.paramSetting;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Message center connection: the client's user id and the center's host and port.
 */
@Data
@Component
@ConfigurationProperties(prefix = "calnelor.apollo")
public class ApolloSetting {

	private String clientUserId;

	private String host;

	private int port;
}
