/*
 * Only an id and the image value; no behaviour.
 */
package es.rentador.interihotelmallorca.model;


/** An image of the app. */
public class AppImage extends Tabla {
    public int IdAppImage;
    public String Imagen;
}
