/* Replacement for the outside message queue behind MqPublishUtils: in-memory queues by region and
 * queue name, which a run reads. */
package mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageQueue {

    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    private MessageQueue() {
    }

    public static void publish(String region, String queue, Object message) {
        QUEUES.computeIfAbsent(region + "/" + queue, k -> new CopyOnWriteArrayList<>()).add(message);
    }

    /** The messages of a queue, oldest first. */
    public static List<Object> read(String region, String queue) {
        return new ArrayList<>(QUEUES.getOrDefault(region + "/" + queue, Collections.emptyList()));
    }

    public static void clear() {
        QUEUES.clear();
    }
}
