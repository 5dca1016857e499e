/*
 * Declares an empty public class with only the default constructor.
 */
package se.dorvavik.javax.xml.namespace;

public class QName {
}
