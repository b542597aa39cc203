/*
 * The two points (x1, y1) and (x2, y2) give the element's ends or corners. Texto and TamanyoFuente
 * serve the text type.
 */
package es.rentador.interihotelmallorca.model;


/** A drawing element of the floor plan: 1 line, 2 rectangle, 3 text, 4 oval. */
public class ElementoDibujo extends Tabla {
    public int IdElementoDibujo;
    public int Tipo;
    public double x1;
    public double y1;
    public double x2;
    public double y2;
    public String Texto;
    public double TamanyoFuente;
}
