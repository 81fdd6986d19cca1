// Stand-in for Answers' ShareEvent (no registry serves it); nothing is sent from this build.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent putMethod(String shareMethod) {
        return this;
    }

    public ShareEvent putContentId(String contentId) {
        return this;
    }

    public ShareEvent putContentName(String contentName) {
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        return this;
    }
}
