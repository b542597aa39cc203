/*
 * Keeps just the chosen sector's IdSector beside the inherited local key.
 */
package es.rentador.interihotelmallorca.model;


/** A sector the user wants notifications for. */
public class SectorFavorito extends Tabla {
    public int IdSector;
}
