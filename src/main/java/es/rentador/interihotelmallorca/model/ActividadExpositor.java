/*
 * Adds one display field to Actividad, so a single object carries both.
 */
package es.rentador.interihotelmallorca.model;


/** An activity with the name of its exhibitor. */
public class ActividadExpositor extends Actividad {
    public String NombreExpositor;
}
