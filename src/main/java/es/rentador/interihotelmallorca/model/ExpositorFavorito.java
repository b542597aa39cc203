/*
 * Holds only IdExpositor, one object per marked exhibitor.
 */
package es.rentador.interihotelmallorca.model;


/** An exhibitor the user marked as favourite. */
public class ExpositorFavorito extends Tabla {
    public int IdExpositor;
}
