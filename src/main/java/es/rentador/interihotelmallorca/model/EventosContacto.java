/*
 * A join record between IdEvento and IdContacto. It carries the role both as IdTipo and as text,
 * plus an Orden.
 */
package es.rentador.interihotelmallorca.model;


/** A contact taking part in an event, with its role. */
public class EventosContacto extends Tabla {
    public int IdEventosContacto;
    public int IdEvento;
    public int IdContacto;
    public int IdTipo;
    public String Tipo;
    public int Orden;
}
