/*
 * Builds the area-of-interest filter from the stored participants. cargaAreasInteres must run
 * before either list is read. Both lists are static, so every screen shares whatever the last call
 * left in them.
 */
package es.rentador.interihotelmallorca.model.networking;

import android.content.Context;

import es.rentador.interihotelmallorca.R;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The areas of interest that the participants can be filtered by. Index for index, IDIOMA holds
 * the labels shown and ESP the text matched in the data; entry 0 stands for every area.
 */
public class Valores {
    public static List<String> LISTA_VALORES_AREAS_INTERES_IDIOMA = new ArrayList<String>();
    public static List<String> LISTA_VALORES_AREAS_INTERES_ESP = new ArrayList<String>();

    /** Fills both lists, in place, with the areas named by the stored participants (comma-separated). */
    public static void cargaAreasInteres(Context context, DatabaseHelper db) {
        // A TreeSet drops repeats and keeps the areas sorted, so both lists get the same order;
        // e.g. rows "Spa, Golf" and "Golf" yield Golf, Spa.
        TreeSet<String> areas = new TreeSet<String>();
        for (String value : db.queryColumn(String.class, "select areasinteres from participante")) {
            for (String area : value.split(",")) {
                // Trimming before the test skips the blanks left by doubled or trailing commas.
                if (!area.trim().equals("")) {
                    areas.add(area.trim());
                }
            }
        }
        LISTA_VALORES_AREAS_INTERES_IDIOMA.clear();
        LISTA_VALORES_AREAS_INTERES_ESP.clear();
        // Entry 0 goes into both lists in the same step, so an index picked from the labels always
        // finds its match text.
        LISTA_VALORES_AREAS_INTERES_IDIOMA.add(context.getString(R.string.todos));
        LISTA_VALORES_AREAS_INTERES_ESP.add("");
        LISTA_VALORES_AREAS_INTERES_IDIOMA.addAll(areas);
        LISTA_VALORES_AREAS_INTERES_ESP.addAll(areas);
    }
}
