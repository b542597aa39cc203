/*
 * Links a named person to an exhibitor through IdExpositor; holds data only.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** A contact person of an exhibitor. */
public class ContactoExpositor extends Tabla {
    public int IdContactoExpositor;
    public int IdExpositor;
    public String Nombre;
    public Date FechaModificacion;
}
