/*
 * Opening-tag event: qualified name, iterators over attributes and namespaces, prefix-to-URI
 * lookup, the namespace context, and lookup of one attribute by qualified name.
 */
package se.dorvavik.javax.xml.stream.events;

import java.util.Iterator;

import se.dorvavik.javax.xml.namespace.NamespaceContext;
import se.dorvavik.javax.xml.namespace.QName;

public interface StartElement extends XMLEvent {
    QName getName();
    Iterator getAttributes();
    Iterator getNamespaces();
    String getNamespaceURI(String prefix);
    NamespaceContext getNamespaceContext();
    Attribute getAttributeByName(QName name);
}
