/*
 * Stores one product row tied to an exhibitor by IdExpositor; text fields have En-suffixed twins,
 * and CodigoSector keeps a sector code as text rather than an id.
 */
package es.rentador.interihotelmallorca.model;

import java.util.Date;

/** A product of an exhibitor. */
public class Producto extends Tabla {
    public int IdProducto;
    public int IdExpositor;
    public String Descripcion;
    public String DescripcionEn;
    public String Marca;
    public String TextoWeb;
    public String TextoWebEn;
    public String CodigoSector;
    public boolean TieneLogo;
    public boolean EsNuevo;
    public boolean EsEcologico;
    public boolean Eliminada;
    public Date Modificado;
}
