// Stand-in for Answers' AddToCartEvent (no registry serves it); nothing is sent from this build.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent putItemPrice(BigDecimal itemPrice) {
        return this;
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return this;
    }

    public AddToCartEvent putItemName(String itemName) {
        return this;
    }

    public AddToCartEvent putItemType(String itemType) {
        return this;
    }

    public AddToCartEvent putItemId(String itemId) {
        return this;
    }
}
