/*
 * Stand-in for the host kernel's failure of an id mapper put whose input id is already mapped.
 * The stand-in mapper defers duplicates to prepare instead, so it never throws this.
 */
package org.neo4j.internal.batchimport.cache.idmapping.cuckoo;

public class KeyCollisionException extends RuntimeException {
    public KeyCollisionException(String message) {
        super(message);
    }
}
