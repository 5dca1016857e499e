/*
 * Sink that accepts events one at a time through add, which may throw a stream exception.
 */
package se.dorvavik.javax.xml.stream.util;

import se.dorvavik.javax.xml.stream.XMLStreamException;
import se.dorvavik.javax.xml.stream.events.XMLEvent;

public interface XMLEventConsumer {
    void add(XMLEvent event) throws XMLStreamException;
}
