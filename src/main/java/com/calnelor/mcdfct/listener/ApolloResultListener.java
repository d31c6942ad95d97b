/*
 * Receives messages pushed through the Apollo client, checks that the header, payload and request
 * name are present, and dispatches by request name. Only verifyResultBack has a route, which goes
 * to the Spring-managed VerifyResultBackListener. Other names and incomplete messages are logged
 * and dropped. One shared instance is built lazily with double-checked locking.
 */
package com.calnelor.mcdfct.listener;

import com.calnelor.apollo.client.netty.IMessageListener;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.utils.JacksonUtil;
import com.calnelor.mcdfct.configuration.SpringContextUtil;
import com.calnelor.mcdfct.constant.QueueNames;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APOLLO监听器类，处理APOLLO推送过来的消息
 */
public class ApolloResultListener implements IMessageListener {
	private static final Logger log = LoggerFactory.getLogger(ApolloResultListener.class);
	//实时查验结果反馈
	private VerifyResultBackListener verifyResultBackListener = (VerifyResultBackListener) SpringContextUtil.getBean("verifyResultBackListener");

	/**
	 * volatile lets the unlocked null check in getInstance see a fully built instance, not a
	 * partly constructed one.
	 */
	private static volatile ApolloResultListener apolloResultListener;
	public static ApolloResultListener getInstance() {
		if (null == apolloResultListener) {
			synchronized (ApolloResultListener.class) {
				if (null == apolloResultListener) {
					apolloResultListener = new ApolloResultListener();
				}
			}
		}
		return apolloResultListener;
	}

	@Override
	public boolean onMessage(SealedMessage sealedMessage) {
		if(sealedMessage == null || sealedMessage.getHeader() == null || sealedMessage.getPayload() == null){
			log.warn("receive netty data, but the parameter is empty.  {}",
					JacksonUtil.getInstance().toJson(sealedMessage));
			// Only a missing message, header or payload returns false.
			return false;
		}
		String queuename = sealedMessage.getHeader().getRequestName();
		Object object = sealedMessage.getPayload().getObj();
		// A blank request name or null payload object is only logged; the method still returns
		// true below.
		if(StringUtils.isEmpty(queuename) || Objects.isNull(object)){
			log.error("不符合条件的数据:{}" ,sealedMessage);
		}else {
			switch (queuename){
				case QueueNames.verifyResultBack:
					verifyResultBackListener.verifyResultBackListener(sealedMessage);
					break;
				default:
					log.error(String.format("无法找到【%s】处理规则，无法进行处理！！！",queuename));
					break;
			}
		}
		// true is returned whether a handler ran, the name had no rule, or the data was rejected
		// above.
		return true;
	}
}
