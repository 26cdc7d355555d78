/*
 * Holds one event bound for a stream, plus a fluent builder that collects its fields in any order.
 * build() turns the builder's current fields into the record, and nothing is checked, so any field
 * left unset is null in the event.
 */
package com.cydato.common.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event for an event stream: a topic, a type, a key, a binary payload and string headers.
 */
public record StreamEvent(
        String topic,
        String type,
        String key,
        byte[] payload,
        Map<String, String> headers
) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String topic;
        private String type;
        private String key;
        private byte[] payload;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder topic(String topic) { this.topic = topic; return this; }
        public Builder type(String type) { this.type = type; return this; }
        public Builder key(String key) { this.key = key; return this; }
        public Builder payload(byte[] payload) { this.payload = payload; return this; }
        /**
         * A repeated header name replaces the earlier value but keeps that name's original
         * position, because the map is a LinkedHashMap.
         */
        public Builder header(String name, String value) { headers.put(name, value); return this; }

        public StreamEvent build() {
            // The headers are copied into a new map, so header() calls made on this builder after
            // build() do not change events already built.
            return new StreamEvent(topic, type, key, payload, new LinkedHashMap<>(headers));
        }
    }
}
