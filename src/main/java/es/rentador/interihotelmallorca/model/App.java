/*
 * A single data holder: one URL per menu page, the sponsor image and link, a flag for
 * notifications by sector, and the venue's coordinates as doubles. IdAgendaOficial is an id
 * number.
 */
package es.rentador.interihotelmallorca.model;


/** Settings of the event app: the page of each menu option, the sponsor and the venue. */
public class App extends Tabla {
    public int IdApp;
    public String URLInicio;
    public String URLFicha;
    public String URLComite;
    public String URLConferencias;
    public String URLPonentes;
    public String URLExpositores;
    public String URLProductos;
    public String URLNoticias;
    public String URLActividades;
    public String URLAgenda;
    public String URLRedesSociales;
    public String URLPlano;
    public String URLMensajes;
    public String URLDocumentos;
    public String URLVotacion;
    public String ImagenPatrocinador;
    public String LinkPatrocinador;
    public boolean NotificacionPorSector;
    public double Latitud;
    public double Longitud;
    public int IdAgendaOficial;
}
