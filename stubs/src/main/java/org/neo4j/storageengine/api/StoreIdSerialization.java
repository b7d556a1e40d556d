/*
 * Stand-in for the host kernel's store id serialization: the id always takes the same 64 bytes, so
 * it can be read back at a fixed place: creation time, random number, the two names each as a
 * length byte and UTF-8 bytes, the major and minor versions, then zero padding.
 */
package org.neo4j.storageengine.api;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class StoreIdSerialization {
    public static final int MAX_STORE_ID_LENGTH = 64;

    private StoreIdSerialization() {}

    public static void serializeWithFixedSize(StoreId storeId, ByteBuffer buffer) throws IOException {
        byte[] engine = storeId.storageEngineName().getBytes(StandardCharsets.UTF_8);
        byte[] format = storeId.formatName().getBytes(StandardCharsets.UTF_8);
        int size = Long.BYTES * 2 + 1 + engine.length + 1 + format.length + 2;
        if (size > MAX_STORE_ID_LENGTH || storeId.majorVersion() > 0xFF || storeId.minorVersion() > 0xFF) {
            throw new IOException("Store id " + storeId + " does not fit in " + MAX_STORE_ID_LENGTH + " bytes");
        }
        if (buffer.remaining() < MAX_STORE_ID_LENGTH) {
            throw new IOException("Buffer too small for a store id: " + buffer.remaining() + " bytes left");
        }
        int start = buffer.position();
        buffer.putLong(storeId.creationTime());
        buffer.putLong(storeId.random());
        buffer.put((byte) engine.length).put(engine);
        buffer.put((byte) format.length).put(format);
        buffer.put((byte) storeId.majorVersion());
        buffer.put((byte) storeId.minorVersion());
        while (buffer.position() < start + MAX_STORE_ID_LENGTH) {
            buffer.put((byte) 0);
        }
    }

    public static StoreId deserializeWithFixedSize(ByteBuffer buffer) throws IOException {
        try {
            int start = buffer.position();
            long creationTime = buffer.getLong();
            long random = buffer.getLong();
            String engine = readName(buffer);
            String format = readName(buffer);
            int major = Byte.toUnsignedInt(buffer.get());
            int minor = Byte.toUnsignedInt(buffer.get());
            buffer.position(start + MAX_STORE_ID_LENGTH);
            return new StoreId(creationTime, random, engine, format, major, minor);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("Malformed store id", e);
        }
    }

    private static String readName(ByteBuffer buffer) {
        byte[] name = new byte[Byte.toUnsignedInt(buffer.get())];
        buffer.get(name);
        return new String(name, StandardCharsets.UTF_8);
    }
}
