/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package org.neo4j.internal.blockformat;

interface BlockRelationshipCursor {}
