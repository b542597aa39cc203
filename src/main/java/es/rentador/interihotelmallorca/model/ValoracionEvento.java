/*
 * Links an event id to the integer score sent for it.
 */
package es.rentador.interihotelmallorca.model;


/** The rating this device sent for an event. */
public class ValoracionEvento extends Tabla {
    public int IdEvent;
    public int Valor;
}
