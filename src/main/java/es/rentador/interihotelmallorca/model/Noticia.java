/*
 * Stores one news row tied to an exhibitor by IdExpositor; each text field has an En-suffixed
 * twin, and the flags are plain booleans.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** A news item of an exhibitor. */
public class Noticia extends Tabla {
    public int IdNoticia;
    public int IdExpositor;
    public String Titulo;
    public String TituloEn;
    public String Descripcion;
    public String DescripcionEn;
    public String AmpliarNoticia;
    public boolean TieneImagen1;
    public boolean Validada;
    public Date Modificada;
}
