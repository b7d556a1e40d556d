/*
 * Stand-in for the host kernel's lookup of the input ids that nodes were created from, which an id
 * mapper is given when it is created and prepared. The stand-in id mapper keeps the input ids
 * itself, so it asks the lookup nothing.
 */
package org.neo4j.internal.batchimport.cache.idmapping;

public interface InputIdLookup {}
