/*
 * Four plain booleans added to Expositor, set by whoever builds the object.
 */
package es.rentador.interihotelmallorca.model;


/** An exhibitor with the user's marks and whether it is featured. */
public class ExpositorExtendido extends Expositor {
    public boolean EsFavorito;
    public boolean EsVisitado;
    public boolean EsDestacado;
    public boolean TieneDestacados;
}
