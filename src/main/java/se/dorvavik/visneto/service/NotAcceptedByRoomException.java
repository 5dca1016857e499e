/*
 * Checked exception with no fields or constructors of its own.
 */
package se.dorvavik.visneto.service;

public class NotAcceptedByRoomException extends Exception {

    private static final long serialVersionUID = -1387334978000364534L;

}
