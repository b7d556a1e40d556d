/*
 * Gives a transaction's command builders the id sequence of each block store: the store's id
 * generator, taken once per id type and kept for the transaction.
 */
package org.neo4j.internal.blockformat.id;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.id.IdType;

public class BlockTransactionIdSequenceProvider implements IdSequenceProvider {
    private final IdGeneratorFactory idGeneratorFactory;
    private final Map<IdType, IdSequence> sequences = new HashMap<>();

    public BlockTransactionIdSequenceProvider(IdGeneratorFactory idGeneratorFactory) {
        this.idGeneratorFactory = idGeneratorFactory;
    }

    @Override
    public IdSequence getIdSequence(IdType idType) {
        return sequences.computeIfAbsent(idType, idGeneratorFactory::get);
    }
}
