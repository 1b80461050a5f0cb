package it.telvelix.galileicrema;

import it.telvelix.mastercom.registroconnection.Evento;

/**
 * Receives a tap on one row of a card's inner list.
 */
public interface OnSubEventClick {
    void OnSubEventClickListener(Evento evento);
}
