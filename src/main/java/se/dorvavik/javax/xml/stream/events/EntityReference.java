/*
 * Entity reference event giving the entity name and its declaration.
 */
package se.dorvavik.javax.xml.stream.events;

public interface EntityReference extends XMLEvent {
    String getName();
    EntityDeclaration getDeclaration();
}
