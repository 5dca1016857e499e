/*
 * Attribute event exposing its qualified name, value, DTD type and specified flag.
 */
package se.dorvavik.javax.xml.stream.events;

import se.dorvavik.javax.xml.namespace.QName;

public interface Attribute extends XMLEvent {
    QName getName();
    String getValue();
    String getDTDType();
    boolean isSpecified();
}
