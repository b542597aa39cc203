/*
 * Shows the conference lists in swipeable pages, grouped either by event day or by event type.
 * onCreateView reads an optional SQL filter from the arguments and finds the pager.
 * onActivityCreated then builds the day list from the Config event dates and the type list from
 * the database, and attaches the adapter. Each page is a ConferenciasFragment built from the
 * page's day or type. A menu item toggles the grouping, and refreshPages swaps the titles and
 * rebuilds every page.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import es.rentador.interihotelmallorca.model.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConferenciasViewPagerFragment extends Fragment {
	PagerTabStrip tabStrip;
	ViewPager viewPager;
	DatabaseHelper db;
	/**
	 * Current page labels. getCount reads its length, so it must be filled before the adapter is
	 * attached.
	 */
	private String[] pageTitles;
    private ActionBar actionBar;
    private int navigationMode;
    private String tag;
    private List<Date> dates = new ArrayList<Date>();
    /**
     * 86,400,000 ms fits in an int and is added to a long counter in the day loop.
     */
    int dayMillis = 1000 * 60 * 60 * 24;
    long startTime = Config.FECHA_EVENTO.getTime();
    long endTime = Config.FECHA_EVENTO_FIN.getTime();
    List<String> dayTitles = new ArrayList<String>();
    List<String> typeTitles = new ArrayList<String>();
    /**
     * Appended verbatim after the where condition of the type query, so it must be empty or start
     * with a connective such as " and ".
     */
    private String filtro="";
    boolean porDia=true;
    /**
     * Swaps the titles for the current grouping. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged makes the pager discard every page and request new ones.
     */
    public  void refreshPages() {
        if (porDia) {
            pageTitles = dayTitles.toArray(new String[dayTitles.size()]);
        } else{
            pageTitles = typeTitles.toArray(new String[typeTitles.size()]);
        }
        viewPager.getAdapter().notifyDataSetChanged();
    }
    class ConferenciasPagerAdapter extends FragmentStatePagerAdapter {
        public ConferenciasPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only one of the two values matters for a page: grouping by type passes the epoch
            // date, and grouping by day passes an empty type.
            Date fecha = new Date(0L);
            String tipo="";
            if (porDia) {
                fecha = dates.get(position);

            } else{
                tipo = typeTitles.get(position);
            }

            return ConferenciasFragment.newInstance(fecha, tipo, porDia,filtro);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the title array.
            return pageTitles[position % pageTitles.length].toUpperCase();
        }
    }
	public ConferenciasViewPagerFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        new DatabaseHelper(getActivity()).getDatabase();
        // The tag is shown as the action bar title and identifies this fragment in
        // onOptionsItemSelected.
        tag=getTag();
        // One page per day, from startTime inclusive to endTime exclusive, stepping 86,400,000 ms.
        // For example, an end exactly three days after the start gives three pages, and an end at
        // or before the start gives none. A view created again on this instance starts the lists
        // afresh.
        dayTitles.clear();
        dates.clear();
        for(long i=startTime; i < endTime;i+=dayMillis){
            dayTitles.add(new SimpleDateFormat("dd MMM").format(new Date(i)));
            dates.add(new Date(i));
        }
        pageTitles = dayTitles.toArray(new String[dayTitles.size()]);
        db = new DatabaseHelper(getActivity());
        // One entry per distinct type among child events, with fkparent non-zero and non-null,
        // narrowed by the optional filter.
        typeTitles = db.queryColumn(String.class, " select tipo from evento " +
                " where (fkparent<>0 and  fkparent is not null) " + filtro +
                "  group by tipo");
		actionBar = ((DualPaneHost)getActivity()).getSupportActionBar();

		ConferenciasPagerAdapter pagerAdapter = new ConferenciasPagerAdapter(getChildFragmentManager());

		viewPager.setAdapter(pagerAdapter);



	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		menu.clear();
        if (Config.TIENE_FILTRO_CONFERENCIAS){
            inflater.inflate(R.menu.conferencias_view_pager, menu);
            // The new pages rebuild the menu, so the title is set again from the grouping shown.
            if (!porDia) menu.findItem(R.id.conferencias_vp_tipo).setTitle(getString(R.string.por_tipo));
        }
        // Any navigation mode set by another screen is replaced by the standard mode while this
        // pager shows.
        navigationMode=((MainActivity)getActivity()).getSupportActionBar().getNavigationMode();
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(tag);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("filtro")){
            filtro = args.getString("filtro");
        }
		View v = inflater.inflate(R.layout.fragment_conferencias_viewpager, null,false);
		tabStrip = (PagerTabStrip) v.findViewById(R.id.pager_tab_stripConferencias);

		viewPager = (ViewPager) v.findViewById(R.id.pagerConferencias);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        ((MainActivity)getActivity()).unlockDrawer();
        // actionBar is set in onActivityCreated, so this assumes that method ran.
        actionBar.setTitle(getString(R.string.app_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // When another fragment sits in the container with a different tag, the toggle is ignored
        // and the item is passed on.
        if (!getActivity().getSupportFragmentManager().findFragmentById(R.id.container).getTag().equals(tag)) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.conferencias_vp_tipo:
                // The item's title holds the grouping state: a "by day" title switches to by type,
                // and any other title switches back to by day.
                if (item.getTitle().equals(getString(R.string.por_dia))){
                    item.setTitle(getString(R.string.por_tipo));
                    porDia = false;
                    refreshPages();
                } else{
                    item.setTitle(getString(R.string.por_dia));
                    porDia = true;
                    refreshPages();
                }
                break;
        }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("test","test");
		super.onSaveInstanceState(outState);
	}

}
