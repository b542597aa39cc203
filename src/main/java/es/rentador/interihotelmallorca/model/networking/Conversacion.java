/*
 * Stores one chat message; the conversation screens group rows by IdContacto and order them by
 * Fecha.
 */
package es.rentador.interihotelmallorca.model.networking;

import java.util.Date;
import es.rentador.interihotelmallorca.model.Tabla;

/** A message between the user and a participant (IdContacto); Enviado when the user sent it. */
public class Conversacion extends Tabla {
    public int IdConversacion;
    public int IdContacto;
    public boolean Enviado;
    public String Mensaje;
    public Date Fecha;
}
