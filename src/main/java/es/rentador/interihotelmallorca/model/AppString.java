/*
 * Codigo, Idioma and Grupo are plain strings and Orden is an int; the class holds data only.
 */
package es.rentador.interihotelmallorca.model;


/** A text of the app in one language, grouped (ficha, comite...) and ordered. */
public class AppString extends Tabla {
    public int IdAppString;
    public String Idioma;
    public String Codigo;
    public String Grupo;
    public String Texto;
    public String Descripcion;
    public int Orden;
}
