// Stand-in for firebase-appindexing's Action (no registry serves firebase-appindexing): a user action
// on an item; this build records none.
package com.google.firebase.appindexing;

public interface Action {

    class Builder {

        public Builder(String actionType) {
        }

        public Builder setObject(String name, String url) {
            return this;
        }

        public Builder setObject(String name, String url, String sameAs) {
            return this;
        }

        public Action build() {
            return new Action() {
            };
        }
    }
}
