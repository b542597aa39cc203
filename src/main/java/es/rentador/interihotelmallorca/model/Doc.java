/*
 * Holds an id, a display name and the URL; no behaviour.
 */
package es.rentador.interihotelmallorca.model;


/** A document of the event, opened from its URL. */
public class Doc extends Tabla {
    public int IdDoc;
    public String Nombre;
    public String Url;
}
