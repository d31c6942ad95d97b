/*
 * Stand-in for the platform's client library (com.calnelor.apollo), which no registry serves:
 * a receiver of the messages that the message center pushes.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.msg.SealedMessage;

public interface IMessageListener {

    boolean onMessage(SealedMessage sealedMessage);
}
