package com.talrarex.util.documents;

import com.talrarex.util.DocumentData;

/**
 * <b>Opis :</b><br>
 * Klasa reprezentująca klasę opisyjna parametrów zdarzenia do handlera,<br>
 * jeżeli powstanie potrzeba dodania nowych danych do handlera to tutaj należy dodać odpowienie atrybuty.
 */
public class DocumentEvent {
    /** Typ zdarzenia */
    DocumentEventTypes eventType;
    /** Obiekt reprezentujący plik dokumentu w archiwum */
    DocumentData document;
    
    /**
     * Holds the document data and event type handed to a handler. Both fields are mutable, and
     * this class does not check either for null.
     */
    public DocumentEvent(DocumentData document, DocumentEventTypes eventType)
    {
        this.document = document;
        this.eventType = eventType;
    }
    
    public DocumentEventTypes getEventType()
    {
        return eventType;
    }
    
    public void setEventType(DocumentEventTypes eventType)
    {
        this.eventType = eventType;
    }
    
    public DocumentData getDocument()
    {
        return document;
    }
    
    public void setDocument(DocumentData document)
    {
        this.document = document;
    }
    
}
