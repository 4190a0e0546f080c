package com.belvaren.massistant.widget;

import com.belvaren.massistant.WidgetCard;

/**
 * This class contains card currently displayed in the chosen widget and next card to switch to.
 */
final class CardHolder {
    int cardNumber; // number of the displayed card: 0 for weather, -1 for promo
    WidgetCard card; // currently displayed card
    WidgetCard nextCard; // next card to switch to
    CardHolder(final WidgetService service) {
        cardNumber = 0;
        card = null;
        nextCard = null;
    }
}
