/*
 * Stand-in for the host kernel's store id: when and with which random number a store was created,
 * and by which storage engine in which format family and version.
 */
package org.neo4j.storageengine.api;

import java.security.SecureRandom;

public record StoreId(
        long creationTime,
        long random,
        String storageEngineName,
        String formatName,
        int majorVersion,
        int minorVersion) {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static StoreId generateNew(String storageEngineName, String formatName, int majorVersion, int minorVersion) {
        return new StoreId(
                System.currentTimeMillis(), RANDOM.nextLong(), storageEngineName, formatName, majorVersion, minorVersion);
    }

    public long getCreationTime() {
        return creationTime;
    }
}
