/*
 * Address, contact and social fields are all strings, and TieneLogo and TieneAgenda are flags.
 * Sector is text rather than an id, and Productos holds Producto objects.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;
import java.util.List;

/** An exhibitor. Productos is filled by the code, never stored. */
public class Expositor extends Tabla {
    public int IdExpositor;
    public String Nombre;
    public String NombreComercial;
    public String Descripcion;
    public String DescripcionEn;
    public String Stand;
    public String Pabellon;
    public String Direccion;
    public String CodigoPostal;
    public String Poblacion;
    public String Provincia;
    public String Pais;
    public String Web;
    public String Email;
    public String Telefono;
    public String Linkedin;
    public String Twitter;
    public String Facebook;
    public boolean TieneLogo;
    public boolean TieneAgenda;
    public int Tipo;
    public String Sector;
    public Date FechaModificacion;
    public List<Producto> Productos;
}
