/*
 * Processing instruction event exposing its target and data strings.
 */
package se.dorvavik.javax.xml.stream.events;

public interface ProcessingInstruction extends XMLEvent {
    String getTarget();
    String getData();
}
