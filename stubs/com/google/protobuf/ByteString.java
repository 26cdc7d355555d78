package com.google.protobuf;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for protobuf's ByteString, as the secret payload GcpSecretProvider decodes.
 */
public final class ByteString {

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString copyFromUtf8(String text) {
        return new ByteString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String toStringUtf8() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
