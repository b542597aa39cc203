/*
 * Carries the geometry of one stand as plain numeric columns; nothing here converts or checks
 * them, so every reader must use the same plan units.
 */
package es.rentador.interihotelmallorca.model;


/** A stand of the floor plan: position, size, notch (lp, lx, ly) and angle, in plan units. */
public class Modulo extends Tabla {
    public int IdModulo;
    public String Nombre;
    public double posx;
    public double posy;
    public double x;
    public double y;
    public int lp;
    public double lx;
    public double ly;
    public double angulo;
}
