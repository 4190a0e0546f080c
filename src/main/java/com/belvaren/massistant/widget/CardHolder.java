package com.belvaren.massistant.widget;

import com.belvaren.massistant.WidgetCard;

/**
 * This class contains card currently displayed in the chosen widget and next card to switch to.
 */
final class CardHolder {
    int count; // number of ticks before switching will occur
    WidgetCard card; // currently displayed card
    WidgetCard currentCard; // updated, to be switched to
    CardHolder(final WidgetService service) {
        count = 0;
        card = null;
        currentCard = null;
    }
}
