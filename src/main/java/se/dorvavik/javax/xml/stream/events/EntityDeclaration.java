/*
 * Declares an empty interface that extends XMLEvent and adds no methods.
 */
package se.dorvavik.javax.xml.stream.events;

public interface EntityDeclaration extends XMLEvent {
}
