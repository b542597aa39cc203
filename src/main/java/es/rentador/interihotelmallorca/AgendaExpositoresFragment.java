/*
 * Shows appointments, each joined to its exhibitor's trade name, in a list filtered either to one
 * UTC day or to one status value, with live search from the action bar. newInstance turns its
 * arguments into an SQL fragment kept in filter. onCreateView creates the list and database, and
 * onActivityCreated, which runs after it, queries and attaches the adapter. Each search change or
 * close re-queries with filter and replaces the adapter, and the adapter reads searchQuery and
 * selectedCitaId while drawing rows. Tapping a row stacks the exhibitor pager over this list and
 * locks the drawer, which onDestroy unlocks.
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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.CitaExtendida;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.images.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AgendaExpositoresFragment extends Fragment {

	private ListView listView;
	private ImageLoader imageLoader;
	private DatabaseHelper database;
	private long startTime;
	private long endTime;
	private List<CitaExtendida> citas;
	private String searchQuery = "";
	String filter = "";
	private boolean filterByDate = true;
	private int selectedCitaId = 0;

	public static AgendaExpositoresFragment newInstance(Date fecha, String filtro, boolean filtrarPorFecha, int citaId) {
		long startTime = fecha.getTime();
		// Integer division by 86,400,000 ms drops the time of day, giving the start of the UTC
		// day: 90,000,000 becomes 1 × 86,400,000 = 86,400,000.
		startTime = (startTime / (24 * 60 * 60 * 1000)) * (24 * 60 * 60 * 1000);
		// The end is the last whole second of that day, because SQL between includes both ends:
		// 86,400,000 gives 172,799,000.
		long endTime = startTime + 24 * 60 * 60 * 1000 - 1000;
		AgendaExpositoresFragment f = new AgendaExpositoresFragment();
		f.startTime = startTime;
		f.endTime = endTime;
		f.filterByDate = filtrarPorFecha;
		f.selectedCitaId = citaId;

		// Only one of the two filters is ever set: with date filtering the status argument is
		// ignored. Each fragment begins with "and" so it can follow "where 1=1".
		if (filtrarPorFecha)
			f.filter = " and inicio between  " + startTime + " and " + endTime + " ";
		else
			f.filter = " and Estado='" + filtro + "'";

		return f;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// "where 1=1" lets filter append its clause whether or not it is empty. The database field
		// is set in onCreateView, which runs before this method.
		citas = database.queryRows("Select cita.*,expositor.NombreComercial as NombreExpositor  from cita inner join expositor on cita.idcuentadestino = expositor.idexpositor  where 1=1 " + filter + " order by inicio ", CitaExtendida.class);

		CitaAdapter adapter = new CitaAdapter(getActivity(), R.layout.row_agenda_expositores, citas);
		listView.setAdapter(adapter);
		// The empty-list message is built in code and added to the list's parent. It starts GONE
		// because setEmptyView shows it only while the adapter has no rows.
		TextView empty = new TextView(getActivity());
		empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		empty.setGravity(Gravity.CENTER);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		empty.setTextColor(getResources().getColor(R.color.Principal));
		empty.setText(getString(R.string.noHayDatos));
		empty.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(empty);
		listView.setEmptyView(empty);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((MainActivity) getActivity()).lockDrawer();
				// The position indexes citas, which every search and close reassigns together with
				// the adapter, so it matches the rows on screen.
				android.support.v4.app.Fragment fr = ExpositorViewPagerFragment.newInstance(getActivity(), citas.get(position).IdCuentaDestino);
				// The exhibitor view is added rather than swapped in, so this list stays
				// underneath and the back key returns to it.
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fr, "expositor").addToBackStack("expositor").commit();
			}
		});
	}

	/***** MENU ************************************************************************************************************************/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu items already present are dropped so only this fragment's conferencias menu shows.
		menu.clear();
		inflater.inflate(R.menu.conferencias, menu);

		((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda));

		MenuItem searchItem = menu.findItem(R.id.conferencias_action_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				// Single quotes are doubled so that a quote typed by the user stays inside the
				// LIKE string literal. getView highlights the text as typed.
				searchQuery = newText;
				String query = newText.replace("'", "''");
				String searchFilter = "  and (Expositor.nombre like '%" + query + "%'  or cita.notas like '%" + query + "%'  )";

				// Each keystroke runs a new query that combines the page filter with the search
				// clause. An empty string gives LIKE '%%', which matches every non-null value.
				citas = database.queryRows("Select cita.*,expositor.nombrecomercial as NombreExpositor  from cita inner join expositor on cita.idcuentadestino = expositor.idexpositor  where 1=1 " + filter + searchFilter + " order by inicio ", CitaExtendida.class);
				
				// A new adapter is set instead of refreshing the old one, and it draws highlights
				// from the searchQuery stored above.
				CitaAdapter adapter = new CitaAdapter(getActivity(), R.layout.row_agenda_expositores, citas);
				listView.setAdapter(adapter);
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the submit to the SearchView's default handling, since
				// the list already follows each change.
				return false;
			}

		});

		// Closing clears searchQuery so rows go back to plain text, and reloads the list with the
		// page filter alone. Returning false keeps the SearchView's default close behaviour.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			public boolean onClose() {
				searchQuery = "";
				citas = database.queryRows("Select cita.*,expositor.nombrecomercial as NombreExpositor  from cita inner join expositor on cita.idcuentadestino = expositor.idexpositor  where 1=1 " + filter + " order by inicio ", CitaExtendida.class);
				CitaAdapter adapter = new CitaAdapter(getActivity(), R.layout.row_agenda_expositores, citas);
				listView.setAdapter(adapter);
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listado_agenda_expositores, null);

		listView = ((ListView) view.findViewById(R.id.lvAgendaExpositores));

		imageLoader = new ImageLoader(getActivity());

		database = new DatabaseHelper(getActivity());

		return view;
	}

	@Override
	public void onDestroy() {
		// Releases the drawer lock that a row tap set when it opened an exhibitor.
		super.onDestroy();
		((MainActivity) getActivity()).unlockDrawer();
	}

	/**
	 * Keeps its own reference to the row list, which getView reads by position.
	 */
	class CitaAdapter extends ArrayAdapter<CitaExtendida> {
		private List<CitaExtendida> items;

		public CitaAdapter(Context context, int textViewResourceId, List<CitaExtendida> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			boolean evenRow = (position % 2 == 0);

			CitaExtendida cita = items.get(position);
			CitaViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi = getActivity().getLayoutInflater();
				convertView = vi.inflate(R.layout.row_agenda_expositores, parent, false);
				holder = new CitaViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CitaViewHolder) convertView.getTag();
			}

			String label = cita.NombreExpositor;
			String notas = cita.Notas;

			// Times are formatted in GMT so they line up with the UTC day boundaries used in
			// newInstance: an Inicio of 122,400,000 ms shows as "10:00".
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));

			String Horario = df.format(cita.Inicio) + "\n" + df.format(cita.Fin);
			holder.getHorario().setText(Horario);
			
			// With a citaId of 0 no row blinks. Otherwise the matching row starts blinking and
			// every other row clears its animation, because recycled views can still carry a blink
			// from an earlier row.
			if(selectedCitaId!=0) {
				if(selectedCitaId==cita.IdCita) {									
					// Fades the time cell from invisible to opaque and back without end, so the
					// chosen appointment pulses until cleared.
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(300); //You can manage the time of the blink with this parameter
					anim.setStartOffset(20);
					anim.setRepeatMode(Animation.REVERSE);
					anim.setRepeatCount(Animation.INFINITE);
					holder.getHorario().startAnimation(anim);
				}				
				else
					holder.getHorario().clearAnimation();
			}

			holder.getHorario().setTextColor(getResources().getColor(R.color.White));

			// Estado 1 means accepted and 2 means rejected. Any other value keeps the pending text
			// and colour.
			String strEstado = getString(R.string.pendiente);
			int color = getResources().getColor(R.color.CitaPendiente);			
			if (cita.Estado == 1) { color = getResources().getColor(R.color.CitaAceptada); strEstado = getString(R.string.aceptada);  }
			else if (cita.Estado == 2) { color = getResources().getColor(R.color.CitaRechazada); strEstado = getString(R.string.rechazada);  }
			holder.getEstado().setText(strEstado);
			holder.getHorario().setBackgroundColor(color);
			
			// With no search the raw text is shown. Otherwise AppUtils.highlight wraps matches in
			// bold blue HTML, which Html.fromHtml renders.
			if (searchQuery.equals("")) {
				holder.getNombre().setText(label);
				holder.getNotas().setText(notas);
			} else  {
				String hl = AppUtils.highlight(label, searchQuery, "<b><font color='blue'>", "</font></b>");
				holder.getNombre().setText(Html.fromHtml(hl));
				
				String hl2 = AppUtils.highlight(notas, searchQuery, "<b><font color='blue'>", "</font></b>");
				holder.getNotas().setText(Html.fromHtml(hl2));
			}
			
			holder.getNotasComunicacion().setText(cita.NotasComunicacion);
			
			return convertView;
		}

		/**
		 * Caches a row's child views. It is stored as the row's tag so recycled rows skip repeated
		 * lookups.
		 */
		class CitaViewHolder {
			View row;
			TextView nombre = null;
			TextView horario = null;
			TextView notas = null;
			TextView notasComunicacion = null;
			TextView estado = null;
			
			CitaViewHolder(View row) {
				this.row = row;
			}

			/**
			 * Each getter calls findViewById only on its first call and returns the cached view
			 * after that.
			 */
			TextView getNombre() {
				if (nombre == null) {
					nombre = (TextView) row.findViewById(R.id.lblAgendaExpositoresNombreExpositor);
				}
				return nombre;
			}
			
			TextView getNotas() {
				if (notas == null) {
					notas = (TextView) row.findViewById(R.id.lblAgendaExpositoresNotas);
				}
				return notas;
			}
			
			TextView getNotasComunicacion() {
				if (notasComunicacion == null) {
					notasComunicacion = (TextView) row.findViewById(R.id.lblAgendaExpositoresNotasComunicacion);
				}
				return notasComunicacion;
			}

			TextView getHorario() {
				if (horario == null) {
					horario = (TextView) row.findViewById(R.id.lblAgendaExpositoresHorario);
				}
				return horario;
			}
			

			TextView getEstado() {
				if (estado == null) {
					estado = (TextView) row.findViewById(R.id.lblAgendaExpositoresEstado);
				}
				return estado;
			}
			
		}

	}

}
