/*
 * Pairs an image value with a link value; no behaviour.
 */
package es.rentador.interihotelmallorca.model;


/** A sponsor shown in the rotating banner of the main screen. */
public class AppSponsor extends Tabla {
    public int IdAppSponsor;
    public String Imagen;
    public String Link;
}
