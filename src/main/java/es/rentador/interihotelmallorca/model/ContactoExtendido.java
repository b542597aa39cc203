/*
 * Adds Tipo, the role name as text, to Contacto.
 */
package es.rentador.interihotelmallorca.model;


/** A contact with its role in an event. */
public class ContactoExtendido extends Contacto {
    public String Tipo;
}
