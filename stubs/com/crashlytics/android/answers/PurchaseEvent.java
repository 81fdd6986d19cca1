// Stand-in for Answers' PurchaseEvent (no registry serves it); nothing is sent from this build.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {

    /**
     * Each put method here keeps nothing and returns this. Answers' PurchaseEvent records the
     * value as an attribute of the event.
     */
    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        return this;
    }

    public PurchaseEvent putItemType(String itemType) {
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        return this;
    }

    public PurchaseEvent putSuccess(boolean purchaseSucceeded) {
        return this;
    }
}
