/*
 * Pairs an exhibitor id or an event id with a date and time, as plain data with no behaviour.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** An entry of the user's own agenda: an exhibitor or an event at a time. */
public class MiAgenda extends Tabla {
    public int IdExpositor;
    public int IdEvent;
    public Date FechaHora;
}
