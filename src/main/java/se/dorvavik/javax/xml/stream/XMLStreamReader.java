/*
 * Declares an empty public interface with no methods to implement.
 */
package se.dorvavik.javax.xml.stream;

public interface XMLStreamReader {
}
