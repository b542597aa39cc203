/*
 * Holds one stored forecast as plain data: a date, a text description and a temperature, with no
 * behaviour of its own.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** The weather forecast for the city of the event. */
public class Meteo extends Tabla {
    public int IdMeteo;
    public Date Fecha;
    public String Descripcion;
    public double Temperatura;
}
