/*
 * A data holder of name parts, company, role, address and web as strings, a flag for whether a
 * photo exists, and the last change date.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** A contact of the event; speakers have IdTipo Config.ID_PONENTES. */
public class Contacto extends Tabla {
    public int IdContacto;
    public int IdTipo;
    public String NombreCompleto;
    public String Apellidos;
    public String Empresa;
    public String Cargo;
    public String Notas;
    public String Direccion;
    public String Web;
    public boolean TieneFoto;
    public Date FechaModificacion;
}
