/*
 * Holds a sector's text code and its three labels; products carry the code, not IdSector.
 */
package es.rentador.interihotelmallorca.model;


/** A sector of the fair, named in Spanish, English and Catalan. */
public class Sector extends Tabla {
    public int IdSector;
    public String Codigo;
    public String DescripcionEs;
    public String DescripcionEn;
    public String DescripcionCa;
}
