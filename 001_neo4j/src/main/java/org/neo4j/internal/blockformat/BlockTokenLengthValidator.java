/*
 * Checks that a token name fits the token stores of the block format, which split a name over at
 * most a fixed number of tree entries.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.internal.blockformat.metadata.TokenNamePartitioner;
import org.neo4j.internal.kernel.api.exceptions.schema.IllegalTokenNameException;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.token.api.TokenType;

public final class BlockTokenLengthValidator {
    private BlockTokenLengthValidator() {}

    /**
     * The limit is the same for every kernel version that writes the block format.
     */
    public static void validateLength(String name, TokenType tokenType, KernelVersion kernelVersion)
            throws IllegalTokenNameException {
        try {
            TokenNamePartitioner.numberOfPartitions(name);
        } catch (IllegalArgumentException e) {
            throw new IllegalTokenNameException(
                    String.format("%s name is too long for the block format: '%s'", tokenType.getName(), name));
        }
    }
}
