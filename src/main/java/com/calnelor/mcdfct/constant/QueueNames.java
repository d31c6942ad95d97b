/*
 * Holds the request name matched against pushed messages and a fixed 50-thread pool shared for
 * handling result feedback.
 */
package com.calnelor.mcdfct.constant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QueueNames {
    //实时查验结果反馈
    public static final String verifyResultBack = "verifyResultBack";

    //查验结果反馈用到的线程
    public static final ExecutorService verifyResultBackExecutor = Executors.newFixedThreadPool(50);


}
