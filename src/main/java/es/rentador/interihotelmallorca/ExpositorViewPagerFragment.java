/*
 * Pager for one exhibitor, built from its row, the user's favourite and visited marks, and its
 * products. Every newInstance form stores the id and fromPlano in the arguments. The list form
 * also passes in the exhibitor it has already read and its row's checkboxes. onCreateView opens
 * the database. onActivityCreated reads the exhibitor only when none was passed in, then sets an
 * adapter whose pages all read the shared expositor field. refresh reloads that field and rebuilds
 * every page. The options menu sets the exhibitor's name as the title.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.ExpositorExtendido;
import es.rentador.interihotelmallorca.model.Producto;

import java.util.List;

/**
 * The pages of one exhibitor: its detail (ExhibitorDetailFragment), its products
 * (ProductosFragment) and, when it has one, its logo (ImageDetailFragment). The action bar offers
 * its stand on the floor plan.
 */
public class ExpositorViewPagerFragment extends Fragment {
    private ViewPager viewPager;
    private DatabaseHelper database;
    private int idExpositor;
    /**
     * Shared by every page and by the menu, so it must be loaded before either the adapter or the
     * menu uses it.
     */
    private ExpositorExtendido expositor;
    /** The list row's boxes, which the detail keeps in step; null when opened by id. */
    private CheckBox favoriteBox;
    private CheckBox visitedBox;
    /** Opened from the floor plan, so the plan button is not offered again. */
    private boolean fromPlano;

    public static ExpositorViewPagerFragment newInstance(Context context, int idExpositor) {
        // Opens by id only: there are no row checkboxes, and the exhibitor is read from the
        // database.
        return newInstance(context, idExpositor, false);
    }

    public static ExpositorViewPagerFragment newInstance(Context context, int idExpositor, boolean fromPlano) {
        ExpositorViewPagerFragment fragment = new ExpositorViewPagerFragment();
        // Set directly so the fields can be used at once. A fragment that the system recreates
        // gets only the arguments back.
        fragment.idExpositor = idExpositor;
        fragment.fromPlano = fromPlano;
        // Kept in the arguments too, for a fragment the system rebuilds with the empty constructor.
        Bundle args = new Bundle();
        args.putInt("idexpositor", idExpositor);
        args.putBoolean("fromPlano", fromPlano);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the row's exhibitor so it is not read again. The exhibitor and the boxes live only in
     * fields, so after the system recreates the fragment they are null and onActivityCreated reads
     * the exhibitor by id.
     */
    public static ExpositorViewPagerFragment newInstance(Context context, ExpositorExtendido expositor, CheckBox favoriteBox, CheckBox visitedBox) {
        ExpositorViewPagerFragment fragment = newInstance(context, expositor.IdExpositor, false);
        fragment.expositor = expositor;
        fragment.favoriteBox = favoriteBox;
        fragment.visitedBox = visitedBox;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expositor_viewpager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pagerExpositor);
        database = new DatabaseHelper(getActivity());
        database.getDatabase();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Read back from the arguments, so these values are right even for a recreated fragment.
        idExpositor = getArguments().getInt("idexpositor");
        fromPlano = getArguments().getBoolean("fromPlano");
        // The database was opened in onCreateView, which runs before this method.
        load(expositor == null);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // The logo page exists only when TieneLogo is set: three pages with a logo, two
                // without.
                return expositor.TieneLogo ? 3 : 2;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return ExhibitorDetailFragment.newInstance(expositor, favoriteBox, visitedBox);
                }
                if (position == 1) {
                    return ProductosFragment.newInstance(expositor);
                }
                // Position 2, reached only when there is a logo. The logo URL is the base URL
                // followed by the exhibitor id.
                return ImageDetailFragment.newInstance(Config.WS_EXPOSITOR_LOGO + expositor.IdExpositor);
            }

            @Override
            public int getItemPosition(Object object) {
                // refresh() rebuilds every page for the reloaded exhibitor.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.expo_pagina_ficha
                        : position == 1 ? R.string.opcion_productos : R.string.expo_pagina_logo);
            }
        });
    }

    /** Reads the exhibitor, when asked, with the user's favourite and visited marks; then its products. */
    private void load(boolean readExhibitor) {
        if (readExhibitor) {
            // Reading creates a new object, so pages built earlier keep the old one until they are
            // rebuilt.
            expositor = readExhibitor(database, idExpositor);
        }
        // Products are always read fresh, skipping rows marked eliminada=1 and ordered by
        // description. The id comes from the field, not from expositor.
        expositor.Productos = database.queryList(Producto.class, " where idexpositor=? and eliminada<>1 ", " order by descripcion ",
                Integer.toString(idExpositor));
    }

    /** The exhibitor with the user's favourite and visited marks. */
    static ExpositorExtendido readExhibitor(DatabaseHelper database, int idExpositor) {
        // The left joins keep the exhibitor even when it has no favourite or visited row, and the
        // null test turns a present row into 1 and a missing one into 0. EsDestacado and
        // TieneDestacados are always 0 here. If the joins give several rows for one exhibitor,
        // get(0) keeps the first.
        return database.queryTable("select expositor.*, "
                + " case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, "
                + " case when expositorvisitado.idexpositor is null then 0 else 1 end as EsVisitado, "
                + " 0 as EsDestacado, 0 as TieneDestacados from expositor "
                + " left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor "
                + " left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor ",
                ExpositorExtendido.class, " where expositor.idexpositor=? ", "", Integer.toString(idExpositor)).get(0);
    }

    /** Back to the first page. */
    public void reset() {
        // Needs onCreateView to have run, because viewPager is set there.
        viewPager.setCurrentItem(0);
    }

    /** Reloads the exhibitor and its pages from the database. */
    public void refresh() {
        // Requires onActivityCreated to have set the adapter. The reload happens before the notify
        // call, so the rebuilt pages get the new object.
        load(true);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the previous screen's items before this screen's are added.
        menu.clear();
        inflater.inflate(R.menu.expositor, menu);
        // Hidden when the screen was opened from the plan, when the stand is empty, or when Config
        // turns the button off.
        menu.findItem(R.id.expo_action_plano).setVisible(Config.TIENE_BOTON_PLANO_EXPO && !fromPlano && !expositor.Stand.equals(""));
        // The cast requires the host activity to be MainActivity.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(expositor.NombreComercial);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.expo_action_plano) {
            // Added on top of the container instead of replacing it, and put on the back stack, so
            // Back returns to this exhibitor.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PlanoFragment.newInstance(-1, expositor.Stand), "planoexpositor")
                    .addToBackStack("planoexpositor").commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
