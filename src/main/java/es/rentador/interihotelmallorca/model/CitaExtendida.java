/*
 * Extends Cita with one display field, carried alongside the appointment.
 */
package es.rentador.interihotelmallorca.model;


/** An appointment with the name of its exhibitor. */
public class CitaExtendida extends Cita {
    public String NombreExpositor;
}
