/*
 * Starts the Spring application with async support and without datasource auto-configuration, and
 * builds one MCFactory client from ApolloSetting's user id, host and port. The factory gets the
 * shared ApolloResultListener, so pushed messages reach that listener from startup.
 */
package com.calnelor.mcdfct;

import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.mcdfct.exception.RRException;
import com.calnelor.mcdfct.listener.ApolloResultListener;
import com.calnelor.mcdfct.paramSetting.ApolloSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.context.request.RequestContextListener;

@EnableAsync
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
public class McdfctApplication {

	@Autowired
	private ApolloSetting apolloSetting;

	public static void main(String[] args) {
		SpringApplication.run(McdfctApplication.class, args);
	}
	@Bean
	public RequestContextListener requestContextListener() {
		return new RequestContextListener();
	}
	@Bean
	public MCFactory mcFactory(){
		MCFactory mcFactory = null;
		try {
			mcFactory = MCFactory.getInstance(apolloSetting.getClientUserId(),apolloSetting.getHost(), apolloSetting.getPort());
			// The first getInstance call builds the listener, which fetches
			// verifyResultBackListener through SpringContextUtil, so that bean must already be
			// obtainable here.
			mcFactory.registerListener(ApolloResultListener.getInstance());
		} catch (Exception e) {
			// Any failure stops bean creation with an RRException tagged with this class and
			// method name.
			String className = getClass().getName();
			String method = Thread.currentThread().getStackTrace()[1].getMethodName();
			throw new RRException(className+method+",bean初始化失败,",e);
		}
		return mcFactory;
	}

}
