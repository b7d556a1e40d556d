/*
 * Stand-in for the host kernel's marker of classes that declare settings as static fields.
 */
package org.neo4j.configuration;

public interface SettingsDeclaration {}
