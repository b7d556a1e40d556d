/*
 * Stand-in for the host kernel's access to a store's schema rules during store migration: read,
 * write and delete rules, hand out rule ids, and the tokens they refer to.
 */
package org.neo4j.storageengine.migration;

import java.io.IOException;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.token.TokenHolders;

public interface SchemaRuleMigrationAccessExtended extends AutoCloseable {
    TokenHolders tokenHolders();

    Iterable<SchemaRule> getAll();

    void writeSchemaRule(SchemaRule rule);

    void deleteSchemaRule(long id);

    long nextId();

    @Override
    void close() throws IOException;
}
