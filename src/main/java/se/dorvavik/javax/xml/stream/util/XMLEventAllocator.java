/*
 * Builds events from a stream reader's state, either returning a single event or passing events to
 * a consumer; newInstance yields another allocator of the same kind.
 */
package se.dorvavik.javax.xml.stream.util;

import se.dorvavik.javax.xml.stream.XMLStreamException;
import se.dorvavik.javax.xml.stream.XMLStreamReader;
import se.dorvavik.javax.xml.stream.events.XMLEvent;

public interface XMLEventAllocator {
    XMLEvent allocate(XMLStreamReader reader) throws XMLStreamException;
    void allocate(XMLStreamReader reader, XMLEventConsumer consumer) throws XMLStreamException;
    XMLEventAllocator newInstance();
}
