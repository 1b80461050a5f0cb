package it.telvelix.galileicrema;

import it.telvelix.mastercom.registroconnection.Colloquio;

/**
 * Receives a tap on one row of a card's inner list.
 */
public interface OnSubColloquioClick {
    void OnSubColloquioClickListener(Colloquio.Slot slot);
}
