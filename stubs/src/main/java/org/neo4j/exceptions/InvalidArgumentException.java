/*
 * Stand-in for the host kernel's unchecked exception for an invalid argument, such as a property
 * value too big to store.
 */
package org.neo4j.exceptions;

public class InvalidArgumentException extends RuntimeException {
    public InvalidArgumentException(String message) {
        super(message);
    }

    public static InvalidArgumentException propertyValueTooBig(String typeName, int maxSize, String value) {
        return new InvalidArgumentException(String.format(
                "Property value of type %s is too big to be stored, the maximum size is %d bytes: %s",
                typeName, maxSize, value));
    }
}
