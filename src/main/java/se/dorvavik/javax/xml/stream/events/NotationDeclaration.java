/*
 * Notation declaration event giving its name, public id and system id.
 */
package se.dorvavik.javax.xml.stream.events;

public interface NotationDeclaration extends XMLEvent {
    String getName();
    String getPublicId();
    String getSystemId();
}
