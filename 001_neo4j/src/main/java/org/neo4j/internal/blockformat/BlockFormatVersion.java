/*
 * The format versions of block records. The version byte shares the record header with the in-use
 * and has-XD flags, so it uses only the low six bits; UNKNOWN stands for a byte no version has.
 */
package org.neo4j.internal.blockformat;

public enum BlockFormatVersion {
    UNKNOWN(0),
    V1(1);

    public final byte versionByte;

    BlockFormatVersion(int versionByte) {
        this.versionByte = (byte) versionByte;
    }
}
