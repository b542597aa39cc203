/*
 * Lists child events (non-zero fkparent, not deleted) filtered to one UTC day or one type, plus an
 * optional extra clause and, for a contact, the events linked to that contact. The factories set
 * the filter strings. onActivityCreated joins them into one where clause after onCreateView has
 * created the list and database. Search and close listeners rebuild the same query and replace the
 * adapter. The adapter uses searchQuery, contactFilter and filterByDate to choose each row's text
 * and time layout. Tapping a row stacks that event's detail screen over the list.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Evento;
import es.rentador.interihotelmallorca.images.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConferenciasFragment extends Fragment {

	private ListView listView;
	private ImageLoader imageLoader;
	private DatabaseHelper database;
	private long startTime;
	private long endTime;
	private List<Evento> eventos;
	private String searchQuery = "";
	String filter = "";
	String contactFilter = "";
	private boolean filterByDate = true;
	private String extraFilter = "";
	/**
	 * Set by the caller before onActivityCreated, which reads it. When true the day or type filter
	 * is emptied, but extraFilter and contactFilter still apply.
	 */
	public boolean clearFilter=false;

	/**
	 * The contact clause is added only for idCuenta > 0, and links with idtipo 4 are left out.
	 * Otherwise no contact restriction applies and, because filter stays empty, all child events
	 * are listed.
	 */
	public static ConferenciasFragment newInstanceForContact(int idCuenta) {
		ConferenciasFragment f=new ConferenciasFragment();
		if(idCuenta>0)
			f.contactFilter = " and idevent in (select idevento from eventoscontacto where idtipo<>4 and idcontacto="
					+ idCuenta+") ";
		
		return f;
	}
	public static ConferenciasFragment newInstance(Date fecha, String filtro,
			boolean filtrarPorFecha, String extraFiltro) {
		long startTime = fecha.getTime();
		// Rounds down to the UTC day start: 90,000,000 ms becomes 86,400,000, and endTime becomes
		// 172,799,000.
		startTime = (startTime / (24 * 60 * 60 * 1000))
				* (24 * 60 * 60 * 1000);
		long endTime = startTime + 24 * 60 * 60 * 1000 - 1000;
		ConferenciasFragment f = new ConferenciasFragment();
		f.startTime = startTime;
		f.endTime = endTime;
		f.filterByDate = filtrarPorFecha;
		f.extraFilter = extraFiltro;

		// The day window and the type value are alternatives. extraFiltro is appended to the where
		// clause as given, so it must start with "and" or be empty.
		if (filtrarPorFecha)
			f.filter = " and fechainicio between  " + startTime + " and "
					+ endTime + " ";
		else
			f.filter = " and tipo='" + filtro + "'";

		return f;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The search is offered on the day and type pages, not inside a speaker's card.
		setHasOptionsMenu(contactFilter.equals(""));

		if(clearFilter)
			filter="";
		
		// Rows are ordered by start time and then by orden, which sets the running order of events
		// that start together.
		eventos = database
				.queryList(
						Evento.class,
						" where (fkparent<>0 and  fkparent is not null ) and evento.eliminado<>1 "
								+ extraFilter + filter + contactFilter,
						" order by FechaInicio,orden ");

		EventoAdapter adapter = new EventoAdapter(getActivity(),
				R.layout.row_conferencia, eventos);

		listView.setAdapter(adapter);
		TextView empty = new TextView(getActivity());
		empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		empty.setGravity(Gravity.CENTER);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		empty.setTextColor(getResources().getColor(R.color.Principal));
		empty.setText(getString(R.string.noHayDatos));
		empty.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(empty);
		listView.setEmptyView(empty);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				((MainActivity) getActivity()).lockDrawer();
				// The tapped Evento object itself is handed to the detail screen.
				android.support.v4.app.Fragment fr = ConferenciaFragment.newInstance(eventos.get(position));
										
				// The detail screen is added over this list under the back-stack name
				// "fichaconferencia", so the back key returns here.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.container, fr, "fichaconferencia")
						.addToBackStack("fichaconferencia").commit();

			}

		});

	}

	/***** MENU ************************************************************************************************************************/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A page of the pager, which has cleared the menu already: clearing here would drop the
		// pager's day/type toggle.
		inflater.inflate(R.menu.conferencias, menu);

		((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_conferencias));

		MenuItem searchItem = menu.findItem(R.id.conferencias_action_search);

		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				// Doubling single quotes keeps a typed quote inside the LIKE literal. The
				// adapter highlights the text as typed.
				searchQuery = newText;
				String escapedQuery = newText.replace("'", "''");
				String searchFilter = "  and (Nombre like '%" + escapedQuery
						+ "%'  or descripcion like '%" + escapedQuery
						+ "%'  )";
				// Search matches the Nombre and descripcion columns in addition to every active
				// filter. The quote-doubled text goes into SQL, while the raw text is kept for
				// highlighting.
				eventos = database
						.queryList(
								Evento.class,
								" where (fkparent<>0 and  fkparent is not null) and evento.eliminado<>1 "
										+ extraFilter + filter + contactFilter + searchFilter,
								" order by fechainicio,orden ");

				EventoAdapter adapter = new EventoAdapter(getActivity(),
						R.layout.row_conferencia, eventos);
				listView.setAdapter(adapter);
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				return false;
			}

		});

		// Clears the search text and restores the list built from the filters alone. Returning
		// false keeps the default close behaviour.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			public boolean onClose() {
				searchQuery = "";
				eventos = database
						.queryList(
								Evento.class,
								" where (fkparent<>0 and fkparent is not null) and evento.eliminado<>1  "
										+ extraFilter + filter + contactFilter,
								" order by fechainicio,orden ");
				EventoAdapter adapter = new EventoAdapter(getActivity(),
						R.layout.row_conferencia, eventos);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listado_conferencias,
				null);
		
		 listView = ((ListView) view
				.findViewById(R.id.lvConferencias));
		
		imageLoader = new ImageLoader(getActivity());

		database = new DatabaseHelper(getActivity());

		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((MainActivity) getActivity()).unlockDrawer();		
	}
	
	/**
	 * Keeps its own reference to the event list for lookups by position.
	 */
	class EventoAdapter extends ArrayAdapter<Evento> {
		private List<Evento> eventos;
		

		public EventoAdapter(Context context, int textViewResourceId,
				List<Evento> items) {
			super(context, textViewResourceId, items);
			this.eventos = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			boolean evenRow = (position % 2 == 0);

			Evento evento = eventos.get(position);
			EventoViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi = getActivity()
						.getLayoutInflater();
				convertView = vi.inflate(R.layout.row_conferencia, parent,
						false);
				holder = new EventoViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (EventoViewHolder) convertView.getTag();
			}

			String label = evento.Nombre;
			String descripcion = evento.Descripcion;
			
			// When Config.idioma is "en", the English name and description replace the default
			// ones.
			if(Config.idioma.equals("en")) {
				label = evento.NombreEn;
				descripcion=evento.DescripcionEn;
			}						

			// GMT keeps the clock times consistent with the UTC day boundaries used for filtering.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			String Horario;
			// Day pages without a contact show only the start and end times. Type pages and
			// contact lists span several days, so they add a "dd MMM" line in the default locale,
			// giving three lines such as the day followed by "10:00" and "11:00".
			if(contactFilter.equals("") && filterByDate) {								
				Horario = df.format(evento.FechaInicio) + "\n"
						+ df.format(evento.FechaFin);
			}
			else {
				SimpleDateFormat dfDay = new SimpleDateFormat("dd MMM",
						Locale.getDefault());
				
				Horario = dfDay.format(evento.FechaInicio) + "\n" + df.format(evento.FechaInicio) +"\n"
						+ df.format(evento.FechaFin);
			}
			holder.getHorario().setText(Horario);
			holder.getPatrocinio().setText(evento.PatrocinadoPor);
			holder.getUbicacion().setText(evento.Ubicacion);
			
			// Visibility is set in both branches because a recycled row may keep the state of the
			// previous event.
			if(evento.PatrocinadoPor.equals("")){
				holder.getPatrocinio().setVisibility(View.GONE);
			} else {
				holder.getPatrocinio().setVisibility(View.VISIBLE);
			}
			
			// Row colours alternate by position: even rows show white text on the Principal
			// colour, and odd rows the reverse.
			if(evenRow) {
				holder.getHorario().setTextColor(getResources().getColor(R.color.White));
				holder.getHorario().setBackgroundColor(getResources().getColor(R.color.Principal));
			}
			else {
				holder.getHorario().setTextColor(getResources().getColor(R.color.Principal));
				holder.getHorario().setBackgroundColor(getResources().getColor(R.color.White));
			}

			// Only the name is highlighted, with the raw search text wrapped in bold blue HTML.
			if (searchQuery.equals("")) {
				holder.getNombre().setText(label);
			} else {
				String hl = AppUtils.highlight(label, searchQuery,
						"<b><font color='blue'>", "</font></b>");
				holder.getNombre().setText(Html.fromHtml(hl));
				
			}
			
			// The logo is loaded through imageLoader only when a URL is present, and the image is
			// hidden otherwise, so recycled rows never show a stale logo.
			if(!evento.UrlLogotipo.equals("")) {				
				String url = evento.UrlLogotipo;				
				imageLoader.display(url, holder.getImagen());				
				holder.getImagen().setVisibility(View.VISIBLE);
			} 
			else
				holder.getImagen().setVisibility(View.GONE);
			

			return convertView;
		}

		/**
		 * Caches a row's child views, each looked up by findViewById on first use only.
		 */
		class EventoViewHolder {
			View view;
			TextView nombre = null;
			TextView patrocinio = null;
			ImageView imagen = null;
			TextView horario = null;
			TextView extraLabel = null;
			TextView ubicacion = null;

			EventoViewHolder(View row) {
				this.view = row;
			}

			TextView getNombre() {
				if (nombre == null) {
					nombre = (TextView) view
							.findViewById(R.id.lblConferenciaNombre);
				}
				return nombre;
			}
			
			TextView getHorario() {
				if (horario == null) {
					horario = (TextView) view
							.findViewById(R.id.lblConferenciaHorario);
				}
				return horario;
			}
			
			TextView getPatrocinio() {
				if (patrocinio == null) {
					patrocinio = (TextView) view
							.findViewById(R.id.lblConferenciaRowPatrocinio);
				}
				return patrocinio;
			}
			
			ImageView getImagen() {
				if (imagen == null) {
					imagen = (ImageView) view.findViewById(R.id.imgRowConferenciasImagen);
				}
				return imagen;
			}
			
			TextView getUbicacion() {
				if (ubicacion == null) {
					ubicacion = (TextView) view
							.findViewById(R.id.lblConferenciaRowUbicacion);
				}
				return ubicacion;
			}
			
			
		}

	}

}
