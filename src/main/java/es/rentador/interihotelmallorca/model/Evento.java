/*
 * Rating, comments and questionnaire each have a Tiene flag plus a start and end date. Name and
 * description have a default and an English version, and MyAgendaActivity picks the name by
 * Config.idioma.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** A conference. Events with a parent (FkParent) are listed; the windows bound rating, comments and questionnaire. */
public class Evento extends Tabla {
    public int IdEvent;
    public int FkParent;
    public String Nombre;
    public String NombreEn;
    public String Descripcion;
    public String DescripcionEn;
    public Date FechaInicio;
    public Date FechaFin;
    public String Ubicacion;
    public String Tipo;
    public String PatrocinadoPor;
    public String UrlLogotipo;
    public int Orden;
    public boolean Eliminado;
    public boolean TieneValoracion;
    public Date ValoracionInicio;
    public Date ValoracionFin;
    public double ValoracionMedia;
    public boolean TieneComentarios;
    public Date ComentariosInicio;
    public Date ComentariosFin;
    public boolean TieneCuestionario;
    public Date CuestionarioInicio;
    public Date CuestionarioFin;
    public Date Modificado;
}
