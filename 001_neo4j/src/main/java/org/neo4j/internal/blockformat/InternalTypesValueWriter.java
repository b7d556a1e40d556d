/*
 * Receives the value kinds that exist only inside the block format and that the host's value
 * writer has no callbacks for: pointers to values kept in a big-value or vector store, and arrays
 * of vector record ids.
 */
package org.neo4j.internal.blockformat;

interface InternalTypesValueWriter {
    void writePointer(byte externalType, boolean isArray, long pointer, byte... metadata);

    void writeVectorPointerArray(VectorPropertyValueRecord.VectorRecordId[] ids);
}
