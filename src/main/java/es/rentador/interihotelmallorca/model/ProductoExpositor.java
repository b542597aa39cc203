/*
 * Adds the exhibitor's name to every Producto column, for lists that show both.
 */
package es.rentador.interihotelmallorca.model;


/** A product with the name of its exhibitor. */
public class ProductoExpositor extends Producto {
    public String NombreExpositor;
}
