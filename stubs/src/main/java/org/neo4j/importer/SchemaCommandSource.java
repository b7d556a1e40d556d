/*
 * Stand-in for the host kernel's source of an import's schema commands: either commands resolved
 * already, or deferred ones that are resolved against the schema and tokens of the store they
 * are imported into (as graph type changes are, which depend on the constraints already there).
 */
package org.neo4j.importer;

import java.util.Iterator;
import java.util.List;

import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.token.TokenHolders;

public sealed interface SchemaCommandSource {
    SchemaCommandSource NONE = new ResolvedSchemaCommands(List.of());

    record ResolvedSchemaCommands(List<SchemaCommand> commands) implements SchemaCommandSource {
        public ResolvedSchemaCommands {
            commands = List.copyOf(commands);
        }
    }

    record DeferredSchemaCommands(Resolver resolver) implements SchemaCommandSource {
        public ResolvedSchemaCommands resolve(Adaptor adaptor, TokenHolders tokenHolders) {
            return new ResolvedSchemaCommands(resolver.resolve(adaptor, tokenHolders));
        }

        /** The existing schema that deferred commands are resolved against. */
        public interface Adaptor {
            Iterator<ConstraintDescriptor> getAllConstraints();

            /** The index of that name, or null. */
            IndexDescriptor getIndexForName(String name);
        }

        @FunctionalInterface
        public interface Resolver {
            List<SchemaCommand> resolve(Adaptor existingSchema, TokenHolders tokenHolders);
        }
    }
}
