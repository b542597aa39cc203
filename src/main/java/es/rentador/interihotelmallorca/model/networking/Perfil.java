/*
 * Holds the one stored profile row; login copies IdPerfil into Config and reads Roles, split on
 * pipes, to set multiRole.
 */
package es.rentador.interihotelmallorca.model.networking;

import es.rentador.interihotelmallorca.model.Tabla;

/** The networking profile of the logged-in user. */
public class Perfil extends Tabla {
    public int IdPerfil;
    public String Nombre;
    public String Empresa;
    public String Roles;
    public String DescripcionIntereses;
    public boolean TieneFoto;
    public boolean TieneLogo;
}
