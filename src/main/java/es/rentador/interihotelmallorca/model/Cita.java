/*
 * Inicio and Fin bound the appointment. There are two separate free-text notes, and Estado is a
 * plain int that is not checked.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** An appointment requested with an exhibitor (IdCuentaDestino). Estado 0 pending, 1 accepted, 2 rejected. */
public class Cita extends Tabla {
    public int IdCita;
    public int IdCuentaDestino;
    public Date Inicio;
    public Date Fin;
    public int Estado;
    public String Notas;
    public String NotasComunicacion;
}
