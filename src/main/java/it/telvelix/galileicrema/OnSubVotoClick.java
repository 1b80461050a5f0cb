package it.telvelix.galileicrema;

import it.telvelix.mastercom.registroconnection.Voto;

/**
 * Receives a tap on one row of a card's inner list.
 */
public interface OnSubVotoClick {
    void OnSubVotoClickListener(Voto voto);
}
