/*
 * Document type declaration event with raw text, processed form, notations and entities.
 */
package se.dorvavik.javax.xml.stream.events;

import java.util.List;

public interface DTD extends XMLEvent {
    String getDocumentTypeDeclaration();
    Object getProcessedDTD();
    List getNotations();
    List getEntities();
}
