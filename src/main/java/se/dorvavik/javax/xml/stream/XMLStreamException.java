/*
 * Declares a checked exception that adds nothing to Exception itself.
 */
package se.dorvavik.javax.xml.stream;

public class XMLStreamException extends Exception {
}
