/*
 * Stand-in for the host kernel's access to the index providers of a database, given to the batch
 * importer; the host gives one opening an IndexProviderMap over the layout's database directory.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.dbms.database.readonly.DatabaseReadOnlyChecker;
import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.token.TokenHolders;

public interface IndexProvidersAccess {
    IndexProviderMap access(
            PageCache pageCache,
            DatabaseLayout layout,
            DatabaseReadOnlyChecker readOnlyChecker,
            TokenHolders tokenHolders);
}
