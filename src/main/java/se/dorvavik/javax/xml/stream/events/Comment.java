/*
 * Event for an XML comment, exposing only its text content.
 */
package se.dorvavik.javax.xml.stream.events;

public interface Comment extends XMLEvent {
    String getText();
}
