// Stand-in for firebase-appindexing's Indexable (no registry serves firebase-appindexing): an item
// the app offers to on-device search; this build indexes nothing.
package com.google.firebase.appindexing;

public interface Indexable {

    interface Metadata {

        class Builder {

            public Builder setWorksOffline(boolean worksOffline) {
                return this;
            }
        }
    }
}
