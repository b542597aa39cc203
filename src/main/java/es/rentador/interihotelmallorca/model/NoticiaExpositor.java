/*
 * Adds the exhibitor's name to every Noticia column, for lists that show both.
 */
package es.rentador.interihotelmallorca.model;


/** A news item with the name of its exhibitor. */
public class NoticiaExpositor extends Noticia {
    public String NombreExpositor;
}
