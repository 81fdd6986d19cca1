// Stand-in for Answers' AnswersEvent (no registry serves it): the base of the events; attributes are
// taken and dropped, as nothing is sent from this build.
package com.crashlytics.android.answers;

public abstract class AnswersEvent<T extends AnswersEvent> {

    public T putCustomAttribute(String key, String value) {
        return (T) this;
    }

    /** Called by Branch's answers-shim. */
    public T putCustomAttribute(String key, Number value) {
        return (T) this;
    }
}
