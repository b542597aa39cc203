/*
 * Holds one message with its title, body, send date and last-change date, as plain data.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** A message sent to the app's users. */
public class Notificacion extends Tabla {
    public int IdNotificacion;
    public String Titulo;
    public String Mensaje;
    public Date Fecha;
    public Date FechaModificacion;
}
