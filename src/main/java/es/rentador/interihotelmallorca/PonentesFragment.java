/*
 * Shows speakers, meaning contacts whose idtipo is Config.ID_PONENTES, from the local database in
 * a list, either all of them or only those linked to one event. newInstance builds the select and
 * order parts of the SQL for the chosen event and stores them in the arguments. onCreateView
 * creates the list view and helpers, so it must run before onActivityCreated, which runs the first
 * query and binds a PonenteAdapter. When eventoId is 0 a search view re-queries on every keystroke
 * and stores the typed text in searchText, which the adapter reads to highlight matches. A row
 * click locks the drawer and stacks the speaker's detail fragment on top.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.ContactoExtendido;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import java.util.List;

public class PonentesFragment extends Fragment {

    /**
     * Assigned in onCreateView; every later query path replaces this list's adapter.
     */
    private ListView listView;

    private ImageLoader imageLoader;
    private DatabaseHelper database;
    /**
     * Rows behind the current adapter. The click listener indexes into it by position, so each
     * query path replaces it and the adapter together.
     */
    private List<ContactoExtendido> ponentes;
    /**
     * Text shown in the search box, unescaped. An empty value makes getView set plain text instead
     * of highlighted HTML.
     */
    private String searchText = "";
    /**
     * Spliced between the type condition and the search filter in both re-query paths, so a
     * non-empty value has to begin with a conjunction such as " and ".
     */
    private String extraFilter = "";
    /**
     * The empty Tipo column gives rows from the all-speakers query the same column the event query
     * takes from EventosContacto, so getView can read Tipo in both cases.
     */
    private String baseQuery = " select contacto.*,'' as Tipo from contacto ";
    /**
     * 0 means the full speaker list: only then is the search menu offered and the drawer unlocked
     * on destroy.
     */
    private int eventoId = 0;

    /**
     * Column name spliced into the search filter next to NombreCompleto, Notas and cargo.
     */
    String companyColumn = "Empresa";


    /**
     * Sorts by surname and then full name, using the localized collation for both.
     */
    private String orderClause = " order by apellidos collate localized,nombrecompleto collate localized ";

    /**
     * For evento > 0 the inner join keeps only contacts linked to that event, and the order puts
     * the event's own orden first; for example, evento 7 ends the join with
     * "eventoscontacto.idevento= 7". Any other value, negative ones included, gets the plain
     * contact query. A negative value still leaves eventoId non-zero, so that list gets no search
     * menu and no drawer unlock.
     */
    public static PonentesFragment newInstance(int evento) {

        PonentesFragment fragment = new PonentesFragment();

        fragment.eventoId = evento;

        if (evento > 0) {

            fragment.baseQuery =
                    " select contacto.*,EventosContacto.Tipo as Tipo from contacto " +
                            "inner join  EventosContacto on contacto.idcontacto=eventoscontacto.idcontacto and eventoscontacto.idevento= " + evento;

            fragment.orderClause = " order by eventoscontacto.orden, apellidos collate localized,nombrecompleto collate localized ";

        } else {

            fragment.baseQuery =
                    " select contacto.*,'' as Tipo from contacto ";

            fragment.orderClause = " order by  apellidos collate localized,nombrecompleto collate localized ";


        }
        // Kept in the arguments too, for a fragment the system rebuilds with the empty constructor.
        Bundle args = new Bundle();
        args.putInt("eventoId", evento);
        args.putString("baseQuery", fragment.baseQuery);
        args.putString("orderClause", fragment.orderClause);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment opened from the drawer has none of these arguments and keeps its defaults.
        eventoId = getArguments().getInt("eventoId", eventoId);
        baseQuery = getArguments().getString("baseQuery", baseQuery);
        orderClause = getArguments().getString("orderClause", orderClause);

        // Only the full list gets a search menu; an event-scoped list keeps whatever options its
        // host shows.
        if (eventoId == 0) {

            setHasOptionsMenu(true);
        }

        // First load has no search term, so the where part is just the speaker type; the select,
        // where and order parts are handed to queryTable separately.
        ponentes =

                database.queryTable(baseQuery, ContactoExtendido.class, " where contacto.idtipo=" + Integer.toString(Config.ID_PONENTES), orderClause);

        PonenteAdapter adapter = new PonenteAdapter(getActivity(), R.layout.row_ponente, ponentes);
        listView.setAdapter(adapter);


        // Placeholder the ListView shows instead of rows when the adapter is empty: centred, 24sp,
        // in the app's main colour, initially GONE so the ListView controls its visibility.
        TextView tvEmpty = new TextView(getActivity());
        tvEmpty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        tvEmpty.setTextColor(getResources().getColor(R.color.Principal));
        tvEmpty.setText(getString(R.string.noHayDatos));
        tvEmpty.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(tvEmpty);
        listView.setEmptyView(tvEmpty);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {


                ((MainActivity) getActivity()).lockDrawer();

                Fragment fragment = FichaPonenteFragment.newInstance(ponentes.get(position));
                // add rather than replace keeps this list under the detail, and the back-stack
                // entry lets Back pop the detail and reveal the list.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "fichaponente").addToBackStack("fichaponente").commit();


            }
        });


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items put there by the activity or other fragments before this menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.ponentes, menu);
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_ponentes));

        SearchView searchView;
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.ponentes_action_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit to the SearchView's default handling; the list is
                // already filtered on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Single quotes are doubled so the text can sit inside the SQL '...' literals,
                // e.g. O'Neil becomes O''Neil. getView highlights the text as typed.
                searchText = newText;
                String escapedText = newText.replace("'", "''");
                String searchFilter =
                        " and (NombreCompleto like '%" + escapedText + "%'  or " + companyColumn + " like '%" + escapedText + "%'  or Notas like '%" + escapedText + "%' or cargo like '%" + escapedText + "%')";


                // Each keystroke runs a fresh query and rebuilds the adapter; for example, typing
                // "ana" adds " and (NombreCompleto like '%ana%' or Empresa like '%ana%' or Notas
                // like '%ana%' or cargo like '%ana%')".
                ponentes = database.queryTable(baseQuery, ContactoExtendido.class,
                        " where contacto.idtipo=" + Integer.toString(Config.ID_PONENTES) + " " + extraFilter + searchFilter, orderClause);

                PonenteAdapter adapter = new PonenteAdapter(getActivity(), R.layout.row_ponente, ponentes);
                listView.setAdapter(adapter);

                // true marks the text change as handled.
                return true;
            }


        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the text first makes the new adapter draw plain, unhighlighted rows.
                searchText = "";


                // Same query as the search path minus the search filter, so extraFilter still
                // applies.
                ponentes = database.queryTable(baseQuery, ContactoExtendido.class,
                        " where contacto.idtipo=" + Integer.toString(Config.ID_PONENTES) + " " + extraFilter, orderClause);

                PonenteAdapter adapter = new PonenteAdapter(getActivity(), R.layout.row_ponente, ponentes);
                listView.setAdapter(adapter);


                // false lets the SearchView go on with its usual close behaviour.
                return false;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_listado_ponentes, null);

        listView = (ListView) root.findViewById(R.id.lvPonentes);
        imageLoader = new ImageLoader(getActivity());
        // Created here and used by onActivityCreated and by the search and close listeners.
        database = new DatabaseHelper(getActivity());


        return root;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // A row click locks the drawer whatever eventoId is, but only the full list unlocks it
        // here.
        if (eventoId == 0) {

            ((MainActivity) getActivity()).unlockDrawer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // No items of its own are handled; search runs through the listeners set in
        // onCreateOptionsMenu.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps its own reference to the list it was built with and reads rows from it in getView.
     */
    class PonenteAdapter extends ArrayAdapter<ContactoExtendido> {

        private List<ContactoExtendido> items;

        public PonenteAdapter(Context context, int textViewResourceId,
                              List<ContactoExtendido> objects) {
            super(context, textViewResourceId, objects);

            items = objects;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            ContactoExtendido item = items.get(position);

            PonenteViewHolder holder = null;
            // A new row view gets a holder stored as its tag; a recycled one reuses the holder it
            // already carries.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_ponente, parent, false);

                holder = new PonenteViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (PonenteViewHolder) convertView.getTag();
            }


            String nombre = item.NombreCompleto;

            String empresa = item.Empresa;
            String cargo = item.Cargo;
            String notas = item.Notas;

            holder.getTipo().setText(item.Tipo);

            // A blank Tipo hides the label, which happens for every row of the all-speakers query;
            // a blank Empresa hides the company line.
            holder.getTipo().setVisibility(item.Tipo.equals("") ? View.GONE : View.VISIBLE);
            holder.getEmpresa().setVisibility(!item.Empresa.equals("") ? View.VISIBLE : View.GONE);

            if (searchText.equals("")) {

                holder.getNombre().setText(nombre);
                holder.getEmpresa().setText(empresa);
                holder.getCargo().setText(cargo);
                holder.getNotas().setText(notas);
            } else {

                // AppUtils.highlight wraps matches of the raw typed text in bold blue font tags,
                // and Html.fromHtml turns that markup into styled text.
                holder.getNombre().setText(Html.fromHtml(
                        AppUtils.highlight(nombre, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getEmpresa().setText(Html.fromHtml(
                        AppUtils.highlight(empresa, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getCargo().setText(Html.fromHtml(
                        AppUtils.highlight(cargo, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getNotas().setText(Html.fromHtml(
                        AppUtils.highlight(notas, searchText, "<b><font color='blue'>", "</font></b>")));


            }

            // Rows with a photo load it through the image loader, using the contact id and
            // Config.SIZE_IMAGENES. Other rows set the default icon, which also clears a photo
            // left over from a recycled row.
            if ((item.TieneFoto)) {
                String imageUrl = "http://services.example/app/DameFotoContacto/YOUR_API_KEY/?idc="
                        + Integer.toString(item.IdContacto) + "&l=" + Config.SIZE_IMAGENES;
                imageLoader.display(imageUrl, holder.getFoto());
            } else {


                holder.getFoto().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }

            return convertView;
        }


        /**
         * Finds each child view on first use and caches it, so a row view is searched at most once
         * per child.
         */
        class PonenteViewHolder {

            View itemView;


            TextView nombre = null;
            TextView empresa = null;
            TextView cargo = null;
            TextView notas = null;
            TextView tipo = null;
            ImageView foto = null;

            PonenteViewHolder(View view) {
                itemView = view;
            }

            TextView getNombre() {
                if (nombre == null) {
                    nombre = (TextView) itemView.findViewById(R.id.lblPonenteNombre);
                }
                return nombre;
            }

            TextView getNotas() {
                if (notas == null) {
                    notas = (TextView) itemView.findViewById(R.id.lblPonenteDescripcion);
                }
                return notas;
            }

            TextView getCargo() {
                if (cargo == null) {
                    cargo = (TextView) itemView.findViewById(R.id.lblPonenteCargo);
                }
                return cargo;
            }

            TextView getEmpresa() {
                if (empresa == null) {
                    empresa = (TextView) itemView.findViewById(R.id.lblPonenteEmpresa);
                }
                return empresa;
            }

            TextView getTipo() {
                if (tipo == null) {
                    tipo = (TextView) itemView.findViewById(R.id.lblPonenteTipo);
                }
                return tipo;
            }

            ImageView getFoto() {
                if (foto == null) {
                    foto = (ImageView) itemView.findViewById(R.id.imgPonenteFoto);
                }
                return foto;
            }


        }

    }

}
