// Stand-in for firebase-appindexing's builders.Indexables (no registry serves firebase-appindexing).
package com.google.firebase.appindexing.builders;

public class Indexables {

    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }

    public static PersonBuilder personBuilder() {
        return new PersonBuilder();
    }
}
