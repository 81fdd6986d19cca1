// Stand-in for firebase-appindexing's builders.DigitalDocumentBuilder (no registry serves firebase-appindexing).
package com.google.firebase.appindexing.builders;

public class DigitalDocumentBuilder extends IndexableBuilder<DigitalDocumentBuilder> {

    public DigitalDocumentBuilder setText(String text) {
        return this;
    }

    public DigitalDocumentBuilder setAuthor(PersonBuilder... author) {
        return this;
    }
}
