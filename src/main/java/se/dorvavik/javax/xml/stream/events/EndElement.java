/*
 * Closing-tag event giving the element name and an iterator over namespaces.
 */
package se.dorvavik.javax.xml.stream.events;

import java.util.Iterator;

import se.dorvavik.javax.xml.namespace.QName;

public interface EndElement extends XMLEvent {
    QName getName();
    Iterator getNamespaces();
}
