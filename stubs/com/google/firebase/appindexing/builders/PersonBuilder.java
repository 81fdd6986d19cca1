// Stand-in for firebase-appindexing's builders.PersonBuilder (no registry serves firebase-appindexing).
package com.google.firebase.appindexing.builders;

public class PersonBuilder extends IndexableBuilder<PersonBuilder> {

    public PersonBuilder setIsSelf(boolean isSelf) {
        return this;
    }
}
