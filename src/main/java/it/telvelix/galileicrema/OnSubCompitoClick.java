package it.telvelix.galileicrema;

import it.telvelix.mastercom.registroconnection.Compito;

/**
 * Receives a tap on one row of a card's inner list.
 */
public interface OnSubCompitoClick {
    void OnSubCompitoClick(Compito compito);
}
