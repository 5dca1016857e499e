/*
 * Declares an empty public interface that has no methods or constants.
 */
package se.dorvavik.javax.xml.namespace;

public interface NamespaceContext {
}
