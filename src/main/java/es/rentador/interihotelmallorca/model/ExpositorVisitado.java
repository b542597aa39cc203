/*
 * Holds only IdExpositor, like ExpositorFavorito.
 */
package es.rentador.interihotelmallorca.model;


/** An exhibitor the user marked as visited. */
public class ExpositorVisitado extends Tabla {
    public int IdExpositor;
}
