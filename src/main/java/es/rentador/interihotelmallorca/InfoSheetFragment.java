/*
 * Lists the event sheet's texts from the database, each shown as a large coloured heading over a
 * small body with links, in the language returned by AppUtils.getLanguage. onCreateView reads an
 * optional SQL filter and a title from the arguments. onCreateOptionsMenu puts that title on the
 * action bar, and onStart rebuilds the list each time the fragment starts. The filter is raw SQL
 * appended after the language condition, so callers pass text that begins with "and".
 */
package es.rentador.interihotelmallorca;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.AppString;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import java.util.List;

/**
 * Muestra los textos de la ficha del evento, filtrados por idioma y grupo
 */
public class InfoSheetFragment extends Fragment {

    /**
     * Appended after the language condition, hence the leading "and"; the default keeps rows whose
     * grupo is ficha in any case.
     */
    String filter = "and lower(grupo)='ficha' ";
    String title;

    private DatabaseHelper dbHelper;
    
    private LinearLayout contentLayout;

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is never called, and the title is not set.
        setHasOptionsMenu(true);
    }
    
    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        // Clears items left by other screens; this screen adds none of its own.
        menu.clear();
        
        MainActivity a = (MainActivity) getActivity();
        // Modo de navegacion estandar
        a.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        a.getSupportActionBar().setDisplayShowTitleEnabled(true);
        a.getSupportActionBar().setTitle(title);
    }

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(
     *		android.view.LayoutInflater, android.view.ViewGroup,
     *		android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       // Arguments are read here, before onStart, so the query already uses any filtro passed in;
       // that argument replaces the default filter as it is.
       View v = inflater.inflate(R.layout.fragment_ficha, null);
       contentLayout = (LinearLayout) v.findViewById(R.id.llFichaEvento);
       
       title = getString(R.string.opcion_ficha);
      Bundle args = getArguments();
       if(args != null) {
           if(args.containsKey("filtro")) {
               filter = args.getString("filtro");
           }
           if(args.containsKey("titulo")) {
               title = args.getString("titulo");
           }
       }
       
       return v;
    }
    
    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
               
        String languageCode = AppUtils.getLanguage(this.getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        
        dbHelper.getDatabase();              
        // onStart runs every time the fragment becomes visible, so the old labels are removed
        // first; without this the list would appear twice.
        contentLayout.removeAllViews();
        
        // With language es and the default filter, the condition is: where idioma='es' and
        // lower(grupo)='ficha', ordered by orden.
        List<AppString> recordset = dbHelper.queryList(AppString.class, " where idioma='" + languageCode + "' " + filter, " order by orden ");   
        
        // Each label gets its own params: a shared object would give every label the last margins.
        LinearLayout.LayoutParams params;
        
        for (AppString item: recordset) {
            TextView nameLabel = new TextView(getActivity());
            nameLabel.setText(item.Texto);
            params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 10 dp above each heading; the bodies below get 5 dp above and below.
            params.setMargins(0, AppUtils.dpToPx(getActivity(), 10), 0, 0);
            nameLabel.setLayoutParams(params);
            nameLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            nameLabel.setTextColor(getResources().getColor(R.color.Principal));
            contentLayout.addView(nameLabel);

            TextView descriptionLabel = new TextView(getActivity());
            descriptionLabel.setText(item.Descripcion);
            params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, AppUtils.dpToPx(getActivity(), 5), 0, AppUtils.dpToPx(getActivity(), 5));
            descriptionLabel.setLayoutParams(params);
            descriptionLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            descriptionLabel.setTextColor(Color.BLACK);
            // Turns web addresses, email addresses, phone numbers and map addresses in the body
            // into tappable links.
            Linkify.addLinks(descriptionLabel, Linkify.ALL);
            contentLayout.addView(descriptionLabel);             
        }
    }
}
