/*
 * Gives every stored model an integer local key that all subclasses inherit.
 */
package es.rentador.interihotelmallorca.model;

/**
 * Base of every table model. Each public field is a column of the table named as the class;
 * _id is the local autoincrement key, which DatabaseHelper never takes from the server.
 */
public class Tabla {
    public int _id;
}
