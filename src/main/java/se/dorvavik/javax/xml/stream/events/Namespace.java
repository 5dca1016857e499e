/*
 * Namespace declaration seen as an attribute, adding prefix, URI and a default-declaration flag.
 */
package se.dorvavik.javax.xml.stream.events;

public interface Namespace extends Attribute {
    String getPrefix();
    String getNamespaceURI();
    boolean isDefaultNamespaceDeclaration();
}
