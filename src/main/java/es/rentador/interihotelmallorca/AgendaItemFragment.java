/*
 * Builds a day-by-day pager of the user's appointments. onCreateView reads the appointment id from
 * the arguments and finds the pager. onActivityCreated runs later: it loads the event days and
 * their titles, sets the adapter and, for a nonzero id, jumps to the page that pageOfCita finds.
 * The adapter reads dates and dayTitles, so both must be loaded before it is set.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import es.rentador.interihotelmallorca.model.Cita;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import java.util.Date;
import java.util.List;

/**
 * My agenda of appointments with exhibitors (Config.AGENDA_EXPOSITORES): one page per event day,
 * each listing that day's appointments (AgendaExpositoresFragment). Given an appointment id
 * (argument "idcita"), it opens on that appointment's day and the appointment blinks.
 */
public class AgendaItemFragment extends Fragment {
    ViewPager viewPager;
    private List<Date> dates;
    private List<String> dayTitles;
    /**
     * 0 means there is no appointment to open, and the pager then stays on the first day.
     */
    private int idCita = 0;
    /**
     * Equals 86,400,000 milliseconds, which still fits in an int. Dividing a long by it promotes
     * the result to long.
     */
    int dayMillis = 1000 * 60 * 60 * 24;

    /**
     * The agenda opened on the appointment idCita. The context is not needed to build it.
     */
    public static AgendaItemFragment newInstance(Context context, int idCita) {
        AgendaItemFragment f = new AgendaItemFragment();
        Bundle args = new Bundle();
        args.putInt("idcita", idCita);
        f.setArguments(args);
        return f;
    }

    public AgendaItemFragment() {
    }

    /**
     * Gives one page per entry of dates and takes titles from dayTitles at the same index.
     * AppUtils builds both lists in the same order.
     */
    class AgendaPagerAdapter extends FragmentStatePagerAdapter {
        public AgendaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Every day's list receives idCita, so it can pick out that appointment if it falls on
            // its page.
            return AgendaExpositoresFragment.newInstance(dates.get(position), "", true, idCita);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return dayTitles.get(position).toUpperCase();
        }
    }

    /**
     * The page of the appointment's day, comparing UTC days as AgendaExpositoresFragment filters
     * them; 0 when the appointment is unknown or outside the event days.
     */
    int pageOfCita(int idCita) {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.getDatabase();
        // If the query returns several rows, only the first is used. No rows leaves the pager on
        // page 0.
        List<Cita> citas = db.queryList(Cita.class, " where idcita=?", "", Integer.toString(idCita));
        if (citas.size() > 0) {
            // Integer division truncates to whole days since the epoch. Example: an appointment
            // starting at 1,000,000,000 ms gives day 11. The page whose date is at 950,400,000 ms
            // also gives 11, so that page is chosen.
            long day = citas.get(0).Inicio.getTime() / dayMillis;
            for (int i = 0; i < dates.size(); i++) {
                if (dates.get(i).getTime() / dayMillis == day) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the system call onCreateOptionsMenu, which resets the action bar for this screen.
        setHasOptionsMenu(true);

        dates = AppUtils.getEventDays();
        dayTitles = AppUtils.getEventDayLabels("dd MMM");
        viewPager.setAdapter(new AgendaPagerAdapter(getChildFragmentManager()));
        if (idCita != 0) {
            viewPager.setCurrentItem(pageOfCita(idCita));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the previous screen's menu items. The casts that follow require the host activity
        // to be MainActivity.
        menu.clear();
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Read here because onActivityCreated, which runs later, needs it. A missing key gives
            // 0.
            idCita = args.getInt("idcita", 0);
        }
        View v = inflater.inflate(R.layout.fragment_agenda_viewpager, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.pagerAgenda);
        return v;
    }
}
