/*
 * Names a contact whose conversation the list screen leaves out, one IdContacto per row.
 */
package es.rentador.interihotelmallorca.model.networking;

import es.rentador.interihotelmallorca.model.Tabla;

/** A conversation the user removed from the list. */
public class ConversacionEliminada extends Tabla {
    public int IdContacto;
}
