/*
 * Forwards an invoice verification-result message to two endpoints and sends a receipt for each
 * call. The message is logged first and dropped if the message, its header or its payload is null.
 * Otherwise a task is queued on a shared executor. The task sends receipts only when the header's
 * customerNo equals "FCT" or the configured customer number, ignoring case. It then posts the
 * payload text to the FCT URL and then to the SIT URL, and each result produces its own receipt
 * through the MCFactory connection.
 */
package com.calnelor.mcdfct.listener;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.apollo.client.utils.SealedMessageBuilder;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.mcdfct.constant.QueueNames;
import com.calnelor.mcdfct.paramSetting.ApolloApiSetting;
import com.calnelor.mcdfct.paramSetting.ApolloSetting;
import com.calnelor.mcdfct.utils.HttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 发票验真结果回调
 * 转发给 fct 和 fct_sit,并回执处理结果
 */
@Component("verifyResultBackListener")
public class VerifyResultBackListener{

	private static final Logger log = LoggerFactory.getLogger(VerifyResultBackListener.class);
	
	@Autowired
	private ApolloSetting apolloSetting;

	@Autowired
	private ApolloApiSetting apolloApiSetting;
	
	public void verifyResultBackListener(final SealedMessage sealedRecMessage) {

		log.info("验真结果反馈:" + JSON.toJSONString(sealedRecMessage));

		if (sealedRecMessage == null || sealedRecMessage.getHeader() == null
				|| sealedRecMessage.getPayload() == null) {
			log.info("receive netty data, but the parameter is empty.");
			return;
		}

		// The Thread serves only as a Runnable: the executor calls its run(), and the thread is
		// never started.
		Thread thread = new Thread(() -> {
			MCFactory mcFactory = MCFactory.getInstance(apolloSetting.getClientUserId(), apolloSetting.getHost(),
					apolloSetting.getPort());
			try {
				// A customerNo that isn't a String throws here, and the outer catch prints it.
				String customerNo = (String) sealedRecMessage.getHeader().getOthers().get("customerNo");
				String reqBody = sealedRecMessage.getPayload().getObj().toString();
				// 只处理 FCT 或配置客户的消息
				if ("FCT".equalsIgnoreCase(customerNo) || apolloApiSetting.getCustomerNo().equalsIgnoreCase(customerNo)) {

					String resultParams = null;
					try {
						resultParams = HttpClient.sendPost(apolloApiSetting.getFct_url(), reqBody);
						log.info("FCT收到验真结果反馈返回：" + resultParams);
						// A null response gives a receipt flagged false. Any other response, even
						// an empty one, is flagged true and carries the response text.
						if (resultParams == null) {
							SealedMessage msg = SealedMessageBuilder.buildReceiptMessage(apolloSetting.getClientUserId(), sealedRecMessage,
									false, "FCT收到验真结果反馈为空:" + resultParams);
							mcFactory.sendMessage(msg);
						} else {
							SealedMessage msg = SealedMessageBuilder.buildReceiptMessage(apolloSetting.getClientUserId(), sealedRecMessage,
									true, "FCT收到验真结果反馈返回:" + resultParams);
							mcFactory.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					String sit_resultParams = null;
					// This post has its own try, so it still runs when the FCT post or its receipt
					// threw.
					try {
						sit_resultParams = HttpClient.sendPost(apolloApiSetting.getSit_fct_url(), reqBody);
						log.info("FCT_SIT收到验真结果反馈返回：" + sit_resultParams);
						if (sit_resultParams == null) {
							SealedMessage msg = SealedMessageBuilder.buildReceiptMessage(apolloSetting.getClientUserId(), sealedRecMessage,
									false, "FCT_SIT收到验真结果反馈为空:" + sit_resultParams);
							mcFactory.sendMessage(msg);
						} else {
							SealedMessage msg = SealedMessageBuilder.buildReceiptMessage(apolloSetting.getClientUserId(), sealedRecMessage,
									true, "FCT_SIT收到验真结果反馈返回:" + sit_resultParams);
							mcFactory.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return;
				} else {
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The listener returns at once, and forwarding happens on the executor's threads.
		QueueNames.verifyResultBackExecutor.submit(thread);
	}
}
