package com.cydato.common.event;

import java.util.concurrent.CompletableFuture;

/**
 * Sends {@link StreamEvent}s to an event stream. The caller supplies the implementation.
 */
public interface EventPublisher {

    /**
     * Publishes an event; the future completes with where it was stored.
     */
    CompletableFuture<PublishResult> publish(StreamEvent event);

    /**
     * Where a published event landed.
     */
    record PublishResult(String topic, int partition) { }
}
