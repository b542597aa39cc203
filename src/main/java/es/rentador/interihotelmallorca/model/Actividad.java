/*
 * A plain record with public fields. Text comes in a default and an English version, and
 * IdExpositor ties the activity to its exhibitor.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** An activity organised by an exhibitor. */
public class Actividad extends Tabla {
    public int IdActividad;
    public int IdExpositor;
    public String Titulo;
    public String TituloEn;
    public String Descripcion;
    public String DescripcionEn;
    public String Horario;
    public boolean TieneImagen1;
    public boolean Validada;
    public Date Modificada;
}
