// Stand-in for Answers' com.crashlytics.android.answers.Answers (no registry serves it): a kit whose
// log calls send nothing anywhere.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }

    public void logAddToCart(AddToCartEvent event) {
    }

    public void logStartCheckout(StartCheckoutEvent event) {
    }

    public void logShare(ShareEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }
}
