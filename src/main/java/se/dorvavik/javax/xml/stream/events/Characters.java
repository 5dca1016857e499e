/*
 * Character-data event giving the text plus whitespace, ignorable-whitespace and CDATA flags.
 */
package se.dorvavik.javax.xml.stream.events;

public interface Characters extends XMLEvent {
    String getData();
    boolean isWhiteSpace();
    boolean isIgnorableWhiteSpace();
    boolean isCData();
}
