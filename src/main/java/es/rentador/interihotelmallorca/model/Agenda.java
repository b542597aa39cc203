/*
 * A data holder of four dates and an int, with no logic of its own.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** Settings of the appointments agenda: when it is active and its daily slots. */
public class Agenda extends Tabla {
    public int IdAgenda;
    public Date AgendaActivacion;
    public Date AgendaDesactivacion;
    public Date AgendaDesde;
    public Date AgendaHasta;
    public int Intervalo;
}
