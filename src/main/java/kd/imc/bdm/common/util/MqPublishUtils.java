/*
 * Passes a message straight to MessageQueue.publish for the given region and queue.
 */
package kd.imc.bdm.common.util;

import mq.MessageQueue;

/**
 * 消息队列发布
 */
public class MqPublishUtils {

    public static void publish(String region, String queue, Object message) {
        MessageQueue.publish(region, queue, message);
    }
}
