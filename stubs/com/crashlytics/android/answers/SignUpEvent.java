// Stand-in for Answers' SignUpEvent (no registry serves it); nothing is sent from this build.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent putMethod(String signUpMethod) {
        return this;
    }

    public SignUpEvent putSuccess(boolean signUpSucceeded) {
        return this;
    }
}
