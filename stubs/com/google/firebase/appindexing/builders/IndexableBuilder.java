// Stand-in for firebase-appindexing's builders.IndexableBuilder (no registry serves
// firebase-appindexing): the values are taken and dropped, as this build indexes nothing.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {

    public T setName(String name) {
        return (T) this;
    }

    public T setUrl(String url) {
        return (T) this;
    }

    public T setImage(String url) {
        return (T) this;
    }

    public T setDescription(String description) {
        return (T) this;
    }

    public T setMetadata(Indexable.Metadata.Builder metadataBuilder) {
        return (T) this;
    }

    public Indexable build() {
        return new Indexable() {
        };
    }
}
