/*
 * Lists products together with their exhibitor's trade name from the local database, capped at 100
 * rows and sorted by description in the app language. Each query excludes deleted products and
 * exhibitors whose tipo is 4, and appends the filtro argument, a type condition from tipoFiltro
 * and, when searchText is set, a search condition. loadProductos builds the query at start and on
 * each type change, passing the search term as parameters; the search-text and search-close
 * listeners build their own versions. Every path replaces productos and the adapter together, and
 * a row click opens the exhibitor pager for that row's IdExpositor.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.ProductoExpositor;

import java.util.List;

public class ProductosFragment2 extends Fragment {

    private ListView listView;

    private ImageLoader imageLoader;
    private DatabaseHelper database;
    private List<ProductoExpositor> productos;
    /**
     * Raw SQL text from the "filtro" argument, appended after the fixed conditions, so a non-empty
     * value has to begin with a conjunction such as " and ".
     */
    private String filtro = "";
    /**
     * Text in the search box. loadProductos re-applies it, and the adapter highlights it when it
     * is not empty.
     */
    private String searchText = "";
    String tipoFiltro = "todos";



    /**
     * Builds and runs the full query from the current state. For example, with tipoFiltro "eco",
     * searchText "vin" and a Spanish idioma, it adds " and esecologico=1 " and a three-way like on
     * NombreComercial, producto.Descripcion and producto.TextoWeb, binding "%vin%" to each
     * placeholder and ordering by producto.descripcion.
     */
    void loadProductos (){

        String tipoProducto = "";
        if (tipoFiltro.equals("eco")){
            tipoProducto = " and esecologico=1 ";
        }
        if (tipoFiltro.equals("nuevo")){
            tipoProducto = " and esnuevo=1 ";
        }



        // Only "en" switches the sort and search columns. Any other language sorts on descripcion.
        String ordenar = "producto.descripcion";
        String descripcion = "producto.Descripcion";
        String textoWeb = "producto.TextoWeb";

        if (Config.idioma.equals("en")) {
            ordenar = "producto.descripcionen";
            descripcion = "producto.DescripcionEn";
            textoWeb = "producto.TextoWebEn";
        }

        // An active search term keeps its condition, e.g. when the type filter changes.
        String busqueda = "";
        // No placeholders appear without a search term, so the argument array stays empty to
        // match.
        String[] args = new String[0];
        if (!searchText.equals("")) {
            busqueda = " and (Expositor.NombreComercial like ? or " + descripcion + " like ? or " + textoWeb + " like ?) ";
            // The term is bound as a parameter, so it needs no quote doubling here, unlike in the
            // text-change listener.
            String like = "%" + searchText + "%";
            args = new String[] { like, like, like };
        }


        String sql = "select  producto.*,Expositor.NombreComercial as NombreExpositor  from producto " +
                "inner join expositor on producto.idexpositor=expositor.idexpositor " +
                " where expositor.tipo<>4 and producto.eliminada<>1 " + filtro +
                tipoProducto + busqueda +
                " order by " + ordenar + " limit 100 ";


        // The select already holds its where and order clauses, so blank strings are passed for
        // those parts, and the bound arguments come last.
        productos = database.queryTable(sql, ProductoExpositor.class, " ", " ", args);



        ProductoAdapter adapter = new ProductoAdapter(getActivity(),R.layout.row_producto, productos);
        listView.setAdapter(adapter);


    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Unlike the speakers list, the search and type menu is always offered.
        setHasOptionsMenu(true);

        Bundle bundle=this.getArguments();
        if (bundle != null){

            // Read before loadProductos because the filter is part of the first query.
            if (bundle.containsKey("filtro")){
                filtro = bundle.getString("filtro");
            }

        }



        loadProductos();


        // Placeholder shown by the ListView when a query returns no rows: centred, 24sp, in the
        // main colour, initially GONE.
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

                // Uses the clicked row's exhibitor id from productos, which always belongs to the
                // adapter on screen.
                Fragment fragment = ExpositorViewPagerFragment.newInstance(getActivity(), productos.get(position).IdExpositor);

                // Added over the list with a back-stack entry, so Back returns to this list with
                // its current filters.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "expositor").addToBackStack("expositor").commit();


            }
        });


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops menu items left by the activity or other fragments before inflating this menu.
        menu.clear();
        inflater.inflate(R.menu.productos, menu);
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_productos));

        SearchView searchView;
        MenuItem searchItem = menu.findItem(R.id.producto_action_search);

        //mostrar u ocultar el filtro por tipo de producto según la configuración
        MenuItem tipoProductoItem = menu.findItem(R.id.productos_tipo);
        // The type filter item is shown only when Config.TIENE_FILTRO_TIPO_PRODUCTO is set.
        tipoProductoItem.setVisible(Config.TIENE_FILTRO_TIPO_PRODUCTO);


        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {

                // Repeats the type condition from loadProductos; a new filter value has to be
                // added here, in onClose and in loadProductos alike.
                String tipoProducto = "";
                if (tipoFiltro.equals("eco")){
                    tipoProducto = " and esecologico=1 ";
                }
                if (tipoFiltro.equals("nuevo")){
                    tipoProducto = " and esnuevo=1 ";
                }


                // Quotes are doubled for the SQL literals, e.g. it's becomes it''s. The adapter
                // highlights the text as typed.
                searchText = newText;
                String texto = newText.replace("'","''");
                String descripcion = "producto.Descripcion";
                String textoWeb = "producto.TextoWeb";
                String ordenar = "producto.descripcion";


                if  (Config.idioma.equals("en")) {
                    descripcion = "producto.DescripcionEn";
                    textoWeb = "producto.TextoWebEn";
                    ordenar = "producto.descripcionEN";

                }

                // The search text sits inside quoted like patterns; for example, "it's" becomes
                // like '%it''s%' for the trade name, description and web text.
                String sql = "select producto.*,Expositor.NombreComercial as NombreExpositor  from producto " +
                        "inner join expositor on producto.idexpositor=expositor.idexpositor "+
                        " where expositor.tipo<>4 and producto.eliminada<>1 " + filtro +
                        tipoProducto +
                        " and (Expositor.NombreComercial like '%" + texto +
                        "%'  or " + descripcion + " like '%" + texto +
                        "%'  or " + textoWeb + " like '%" + texto +"%') "+
                        " order by " + ordenar + " limit 100 ";



                // Four-argument call, with no bound arguments, because the term is already inside
                // the SQL.
                productos = database.queryTable(sql, ProductoExpositor.class, " ", " ");

                ProductoAdapter adapter = new ProductoAdapter(getActivity(),R.layout.row_producto, productos);
                listView.setAdapter(adapter);

                // true marks the change as handled.
                return true;
            }


        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Cleared first so the rebuilt adapter shows plain text.
                searchText = "";

                String tipoProducto = "";
                if (tipoFiltro.equals("eco")){
                    tipoProducto = " and esecologico=1 ";
                }
                if (tipoFiltro.equals("nuevo")){
                    tipoProducto = " and esnuevo=1 ";
                }

                String ordenar = "producto.descripcion";
                if (Config.idioma.equals("en")) {
                    ordenar = "producto.descripcionen";

                }


                // Rebuilds the list with no search term, keeping the chosen type, after the search box closes.
                String sql = "select producto.*,Expositor.NombreComercial as NombreExpositor  from producto " +
                        "inner join expositor on producto.idexpositor=expositor.idexpositor "+
                        " where expositor.tipo<>4 and producto.eliminada<>1 " + filtro + tipoProducto + " order by " + ordenar + " limit 100 ";


                productos = database.queryTable(sql, ProductoExpositor.class, " ", " ");
                ProductoAdapter adapter = new ProductoAdapter(getActivity(),R.layout.row_producto, productos);
                listView.setAdapter(adapter);



                // false lets the SearchView carry on closing.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_listado_productos, null);

        listView = (ListView) root.findViewById(R.id.lvProductos);
        imageLoader = new ImageLoader(getActivity());
        // Used by loadProductos and by both search listeners.
        database = new DatabaseHelper(getActivity());



        return root;

    }

    /**
     * Unlocks the drawer that a row click locks before opening the exhibitor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).unlockDrawer();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == R.id.productos_tipo){

            if (item.getTitle().equals(getString(R.string.todos))){
                item.setTitle(getString(R.string.ecologico));
                tipoFiltro = "eco";
                loadProductos();
            }
            else if (item.getTitle().equals(getString(R.string.ecologico))){
                item.setTitle(getString(R.string.nuevo));
                tipoFiltro = "nuevo";
                loadProductos();
            }
            else {
                item.setTitle(getString(R.string.todos));
                tipoFiltro = "todos";
                loadProductos();
            }

        }


        // The superclass result is returned even after the type item is handled here.
        return super.onOptionsItemSelected(item);
    }





    /**
     * Reads rows from its own reference to the list it was built with.
     */
    class ProductoAdapter extends ArrayAdapter<ProductoExpositor> {

        private List<ProductoExpositor> productos;
        private Context context;

        public ProductoAdapter(Context context, int textViewResourceId,
                               List<ProductoExpositor> objects){
            super(context, textViewResourceId, objects);
            productos = objects;
            this.context = context;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){

            ProductoExpositor item = productos.get(position);
            final  ProductoViewHolder holder;

            // A new row view gets a holder stored as its tag; a recycled one reuses the holder it
            // carries.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_producto, parent, false);
                holder = new ProductoViewHolder(convertView);
                convertView.setTag(holder);

            }else{
                holder =  (ProductoViewHolder) convertView.getTag();
            }

            String descripcion = item.Descripcion;
            String textoWeb = item.TextoWeb;

            // In English the row shows the English description and web text, matching the columns
            // the queries search and sort on.
            if  (Config.idioma.equals("en")) {
                descripcion = item.DescripcionEn;
                textoWeb= item.TextoWebEn;
            }

            holder.getExpositor().setVisibility(View.VISIBLE);

            // The web text is always rendered as HTML and is never highlighted.
            holder.getTextoWeb().setText(Html.fromHtml(textoWeb));

            //Resaltar texto buscado
            if (searchText.equals("")) {
                holder.getDescripcion().setText(descripcion);
                holder.getMarca().setText(item.Marca.toString());
                holder.getExpositor().setText(item.NombreExpositor);
            } else {
                // Description, brand and exhibitor name get the search term wrapped in bold blue
                // tags, and Html.fromHtml renders them.
                holder.getDescripcion().setText(Html.fromHtml(
                        AppUtils.highlight(descripcion, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getMarca().setText(Html.fromHtml(
                        AppUtils.highlight(item.Marca, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getExpositor().setText(Html.fromHtml(
                        AppUtils.highlight(item.NombreExpositor, searchText, "<b><font color='blue'>", "</font></b>")));
            }

            //Obtener imagen
            if (item.TieneLogo) {
                // The logo is fetched by product id; rows without a logo get the default icon,
                // which also replaces a logo left over from a recycled row.
                String imageUrl = "http://services.example/app/DameLogoProducto/YOUR_API_KEY/"
                        + Integer.toString(item.IdProducto);
                imageLoader.display(imageUrl, holder.getLogo());
            } else {
                holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }


            //Etiqueta Nuevo
            if (item.EsNuevo) {
                // Both badges are set visible or gone on every call, because a recycled row may
                // still show the previous product's badges.
                holder.getNuevo().setVisibility(View.VISIBLE);
            }  else {
                holder.getNuevo().setVisibility(View.GONE);
            }

            //Etiqueta Ecologico
            if (item.EsEcologico) {
                holder.getEcologico().setVisibility(View.VISIBLE);
            }  else {
                holder.getEcologico().setVisibility(View.GONE);
            }



            return convertView;
        }


        /**
         * Looks up each child view the first time it is needed and caches it for the life of the
         * row view.
         */
        class ProductoViewHolder{
            View itemView;

            TextView descripcion = null;
            TextView marca = null;
            TextView expositor = null;
            ImageView logo = null;
            LinearLayout nuevo = null;
            LinearLayout ecologico = null;
            TextView textoWeb = null;


            ProductoViewHolder(View view) {
                itemView = view;
            }


            TextView getDescripcion() {
                if (descripcion == null) {
                    descripcion = (TextView) itemView.findViewById(R.id.lblProductoDescripcion);
                }
                return descripcion;
            }

            TextView getMarca() {
                if (marca == null) {
                    marca = (TextView) itemView.findViewById(R.id.lblProductoMarca);
                }
                return marca;
            }

            TextView getExpositor() {
                if (expositor == null) {
                    expositor = (TextView) itemView.findViewById(R.id.lblProductoExpositor);
                }
                return expositor;
            }

            TextView getTextoWeb() {
                if (textoWeb == null) {
                    textoWeb = (TextView) itemView.findViewById(R.id.lblProductoTextoWeb);
                }
                return textoWeb;
            }


            ImageView getLogo() {
                if (logo == null) {
                    logo = (ImageView) itemView.findViewById(R.id.imgProductoLogo);
                }
                return logo;
            }

            LinearLayout getNuevo() {
                if (nuevo == null) {
                    nuevo = (LinearLayout) itemView.findViewById(R.id.llProductoNuevo);
                }
                return nuevo;
            }

            LinearLayout getEcologico() {
                if (ecologico == null) {
                    ecologico = (LinearLayout) itemView.findViewById(R.id.llProductoEcologico);
                }
                return ecologico;
            }

        }

    }

}
