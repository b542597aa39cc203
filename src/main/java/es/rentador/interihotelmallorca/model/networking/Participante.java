/*
 * Stores one networking participant; Valores splits AreasInteres on commas to build the filter
 * list, and the conversation screens show Nombre.
 */
package es.rentador.interihotelmallorca.model.networking;

import es.rentador.interihotelmallorca.model.Tabla;

/** A participant of the networking. */
public class Participante extends Tabla {
    public int IdParticipante;
    public int IdPerfil;
    public String Nombre;
    public String Empresa;
    public String Cargo;
    public String Intereses;
    public String AreasInteres;
    public String Grupos;
    public boolean TieneFoto;
    public boolean TieneLogo;
}
