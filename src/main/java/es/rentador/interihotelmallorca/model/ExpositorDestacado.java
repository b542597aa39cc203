/*
 * A pair of ids linking an exhibitor to a sector; no behaviour.
 */
package es.rentador.interihotelmallorca.model;


/** A featured exhibitor (IdExpositorDestacado is its IdExpositor) in a sector. */
public class ExpositorDestacado extends Tabla {
    public int IdExpositorDestacado;
    public int IdSector;
}
