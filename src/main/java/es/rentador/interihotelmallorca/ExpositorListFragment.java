package es.rentador.interihotelmallorca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.ActividadExpositor;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.ExpositorExtendido;
import es.rentador.interihotelmallorca.model.NoticiaExpositor;
import es.rentador.interihotelmallorca.model.Sector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ExpositorListFragment extends ListFragment {

	/** Variable de la base de datos. */
	DatabaseHelper db;
	/** Adaptador del listview de los expositores. */
	ExpositorAdapter expositorAdapter;
	/** Adaptador del listview de las noticias. */
	NoticiaAdapter noticiaAdapter;
	/** Adaptador del listview de las actividades. */
	ActividadAdapter actividadAdapter;
	/** Objeto para cargar los logotipos de los expositores. */
	ImageLoader imageLoader;

	MenuItem favoritasItem;

	MenuItem visitadosItem;

	/** Control para el listado de los expositores. */
	ListView listView;
	/** Etiqueta para mostrar cuando no haya expositores. */
	TextView emptyView;
	/** Titulo de la seccion. (Expositores, Noticias u Actividades.) */
	String title;
	/** Componente utilizado en la action bar para buscar. */
	private SearchView searchView;
	/** Listado con expositores que se muestran. */
	List<ExpositorExtendido> expositores = new ArrayList<ExpositorExtendido>();
	/** Listado con las noticias de expositores que se muestran. */
	List<NoticiaExpositor> noticias = new ArrayList<NoticiaExpositor>();
	/** Listado con actividades de expositores que se muestran. */
	List<ActividadExpositor> actividades = new ArrayList<ActividadExpositor>();

	/** Variable para saber el tipo de lista. (Expositores, noticas o actividades.) */
	public String tipo = "expositor";

	/** Variable para filtrar los expositor. */
	String filter = "";

	/** Variable para saber si se muestra la navegación de sectores. */
	boolean showSectorNavigation = true;

	/** Variable para saber si se muestran solo las noticias oficiales. */
	boolean noticiasOficial = false;
	/** Variable para saber si se muestran solo las actividades oficiales. */
	boolean actividadesOficial = false;

	/**
	 * Limpia el control, busca todos los expositores y despues muestra en el control los expositores que coinciden con lo que se haya escrito en el control de
	 * busqueda.
	 * 
	 * @param query Consulta introducida en el control para buscar.
	 */
	public void search(String query) {
		search(query, false, false, 0);
	}

	public void search(String query, boolean sloFavoritas, boolean soloVisitados) {
		search(query, sloFavoritas, soloVisitados, 0);
	}

	public void search(String query, boolean sloFavoritas, boolean soloVisitados, int idSector) {

		// Doubles every single quote so the search text stays inside the quoted LIKE literals
		// below. For example, O'Neil becomes O''Neil. The adapters receive the text as typed as
		// their highlight query.
		String typedQuery = query;
		query = query.replace("'", "''");
		String AndFavoritas = "";
		if (sloFavoritas) {
			AndFavoritas = " and expositorfavorito.idexpositor is not null ";
		}
		String soloVisitadosAnd = "";
		if (soloVisitados) {
			soloVisitadosAnd = " and expositorvisitado.idexpositor is not null ";
		}
		String filtroSector = "";
		if (idSector != 0) {

			// With idSector 0 there is no sector filter. Otherwise the sector row must exist,
			// because get(0) throws on an empty result.
			Sector sector = db.queryList(Sector.class, " where idsector=" + idSector, " ").get(0);

			// An exhibitor matches the sector in three cases: one of its products has a sector
			// code that starts with the sector's Codigo, it is featured in that sector, or its
			// comma-separated sector list contains the id. Wrapping both the list and the id in
			// commas prevents partial matches. With idSector 5, ",15,25," does not match "%,5,%"
			// but ",3,5," does.
			filtroSector = " and (expositor.idexpositor  in (select idexpositor from producto where codigosector  like '" + sector.Codigo + "%') ";
			filtroSector += " or expositordestacado.idexpositordestacado is not null ";
			filtroSector += " or ',' || expositor.sector || ',' like  '%," + idSector + ",%'   ) ";

		}

		if (tipo.equals("expositor")) {

			// The 0/1 flag columns fill the boolean fields of ExpositorExtendido. TieneDestacados
			// is 1 when the exhibitor has any featured row with a positive sector id, whatever
			// sector is selected.
			String SQL = "select expositor.*, ";
			SQL += " case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, ";
			SQL += " case when expositorVisitado.idexpositor is null then 0 else 1 end as EsVisitado, ";
			SQL += " case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, ";
			SQL += " (select case when sum(expositordestacado.idsector)>0 then 1 else 0 end  ";
			SQL += " from expositordestacado where idexpositordestacado=expositor.idexpositor) as TieneDestacados ";
			SQL += " from expositor ";
			SQL += " left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor ";
			SQL += " left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor ";
			// The sector condition sits in the join, not the where clause. This keeps exhibitors
			// that are not featured in the selected sector, and they simply get EsDestacado 0.
			SQL += " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and ";
			SQL += " expositordestacado.idsector= " + idSector;
			// Exhibitors of tipo 4 are never listed. The text can match the name, description,
			// stand, or any product description or brand.
			SQL += " where expositor.tipo<>4 ";
			SQL += " and ( expositor.NombreComercial like '%" + query + "%' or expositor.descripcion like '%" + query + "%' or expositor.stand like '%" + query
					+ "%' ";
			SQL += "  or expositor.idexpositor in (select idexpositor from producto where producto.descripcion like  '%" + query + "%' or producto.marca like '%"
					+ query + "%') ";

			SQL += " ) ";
			// filter is appended as raw SQL after the other conditions. It must be empty or a
			// where-clause continuation such as an " and ..." fragment.
			SQL += AndFavoritas + soloVisitadosAnd + filtroSector + filter;
			// Exhibitors featured in the selected sector come first, then the rest sorted by name
			// with localized collation. The fast-scroll index records the first row for each
			// initial letter, so featured rows at the top can take a letter's first position.
			SQL += " order by  case when expositordestacado.idexpositordestacado is null then 0 else 1 end desc  ,nombrecomercial collate localized ";

			List<ExpositorExtendido> data = db.queryRows(SQL, ExpositorExtendido.class);

			// When nothing matches, only a toast is shown. The list, the adapter and its highlight
			// query keep the previous rows.
			if (data.size() > 0) {

				// The list is refilled in place rather than replaced, because the adapter holds
				// this same list instance.
				expositores.clear();
				expositores.addAll(data);

				// Adaptador encargado de mostrar un listado con los expositores en el control.
				if (expositorAdapter == null) {
					expositorAdapter = new ExpositorAdapter(getActivity(), R.layout.row_expositor, expositores, typedQuery);
					setListAdapter(expositorAdapter);
				} else {
					// Setting the query before notifying makes the rebound rows use the new
					// highlight. ExpositorAdapter also rebuilds its letter index on notify.
					expositorAdapter.query = typedQuery;
					expositorAdapter.notifyDataSetChanged();
				}

				// The host activity must implement DualPaneHost. In dual pane, the detail fragment
				// with id fragmentFicha must exist, and the first row is checked to match what it
				// shows.
				if (((DualPaneHost) getActivity()).dualPane) {
					// Si se esta en la aplicacion en horizontal, se muestra el expositor en el fragment, mostrando el primero de la lista si hubiera uno.
					listView.setItemChecked(0, true);
					((ExpositorViewPagerFragment) getFragmentManager().findFragmentById(R.id.fragmentFicha)).reset();
					((ExpositorViewPagerFragment) getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
				}

			} else {
				Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoExpositores), Toast.LENGTH_LONG).show();
			}
		} else if (tipo.equals("noticia")) {

			String SQL = "select   noticia.*  ,expositor.nombrecomercial as NombreExpositor ";
			SQL += " from noticia ";
			// Only validated news from exhibitors of tipo 2 are listed, newest id first.
			SQL += " inner join expositor on noticia.idexpositor=expositor.idexpositor and expositor.tipo=2 ";
			SQL += " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and ";
			SQL += " expositordestacado.idsector= " + idSector;
			SQL += " where noticia.validada=1 ";

			SQL += " and (noticia.titulo like '%" + query + "%' " + " or expositor.nombrecomercial like '%" + query + "%') ";
			SQL += filtroSector + filter;
			SQL += " order by idnoticia desc ";

			// Official news replaces the whole query. There is no exhibitor join or sector filter, so
			// NombreExpositor is empty. Matching uses the title or description of news that belong
			// to Config.app.IdAgendaOficial.
			if (noticiasOficial) {
				SQL = "select   noticia.*  ,'' as NombreExpositor ";
				SQL += " from noticia ";
				SQL += " where noticia.validada=1 ";
				SQL += " and noticia.idexpositor=" + Integer.toString(Config.app.IdAgendaOficial);
				SQL += " and (noticia.titulo like '%" + query + "%'  or noticia.descripcion like '%" + query + "%') ";
				SQL += filter;
				SQL += " order by idnoticia desc ";

			}

			List<NoticiaExpositor> data = db.queryRows(SQL, NoticiaExpositor.class);

			if (data.size() > 0) {

				noticias.clear();
				noticias.addAll(data);

				// Adaptador encargado de mostrar un listado con las noticias en el control.
				if (noticiaAdapter == null) {
					noticiaAdapter = new NoticiaAdapter(getActivity(), R.layout.row_noticia, noticias, typedQuery);
					setListAdapter(noticiaAdapter);
				} else {
					noticiaAdapter.query = typedQuery;
					noticiaAdapter.notifyDataSetChanged();
				}

				if (((DualPaneHost) getActivity()).dualPane) {
					// Si se esta en la aplicacion en horizontal, se muestra la noticia en el fragment, mostrando la primera de la lista si hubiera una.
					listView.setItemChecked(0, true);
					((ExpositorViewPagerFragment) getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
				}

			} else {
				Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoNoticias), Toast.LENGTH_LONG).show();
			}
		} else if (tipo.equals("actividad")) {
			String SQL = "select actividad.* ,expositor.nombrecomercial as NombreExpositor from actividad ";
			// Only validated activities from exhibitors of tipo 2 are listed, ordered by horario.
			SQL += " inner join expositor on actividad.idexpositor=expositor.idexpositor and expositor.tipo=2 ";
			SQL += " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and ";
			SQL += " expositordestacado.idsector= " + idSector;
			SQL += " where actividad.validada=1 ";

			SQL += " and (actividad.titulo like '%" + query + "%'  ";
			SQL += " or actividad.descripcion like '%" + query + "%' ";
			SQL += " or expositor.nombrecomercial like '%" + query + "%') ";
			SQL += filtroSector + filter;
			SQL += " order by horario ";
			// Official activities replace the whole query: every validated activity matching the
			// title or description is listed. There is no exhibitor join or sector filter, and
			// NombreExpositor is empty.
			if (actividadesOficial) {
				SQL = "select actividad.* ,'' as NombreExpositor from actividad ";
				SQL += " where actividad.validada=1 ";

				SQL += " and (actividad.titulo like '%" + query + "%'  ";
				SQL += " or actividad.descripcion like '%" + query + "%' ";
				SQL += ") ";
				SQL += filter;
				SQL += " order by horario ";
			}

			List<ActividadExpositor> data = db.queryRows(SQL, ActividadExpositor.class);

			if (data.size() > 0) {

				actividades.clear();
				actividades.addAll(data);

				// Adaptador encargado de mostrar un listado con las actividades en el control.
				if (actividadAdapter == null) {
					actividadAdapter = new ActividadAdapter(getActivity(), R.layout.row_actividad, actividades, typedQuery);
					setListAdapter(actividadAdapter);
				} else {
					actividadAdapter.query = typedQuery;
					actividadAdapter.notifyDataSetChanged();
				}

				if (((DualPaneHost) getActivity()).dualPane) {
					// Si se esta en la aplicacion en horizontal, se muestra la actividad en el fragment, mostrando la primera de la lista si hubiera una.
					listView.setItemChecked(0, true);
					((ExpositorViewPagerFragment) getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
				}

			} else {
				Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoActividades), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs after onCreateView, so db, emptyView and tipo are already set when the first search
	 * runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Asignamos que la toolbar tendra un menu.
		this.setHasOptionsMenu(true);

		// Obtenemos el listview del fragment.
		listView = getListView();
		// Asignamos la etiqueta que se mostrara cuando no haya datos.
		listView.setEmptyView(emptyView);
		// Asignamos que la lista tendra un control de scroll rapido.
		listView.setFastScrollEnabled(true);

		// setFastScrollAlwaysVisible only exists from API 11.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) listView.setFastScrollAlwaysVisible(true);
		// Buscamos los datos por primera vez.
		search("");

		// In dual pane, the list keeps a single checked row to mark the item shown in the detail
		// pane.
		if (((DualPaneHost) getActivity()).dualPane) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(0, true);
		}

	}

	/** Se llama cuando vuelve a la activity de los expositores. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The extras must carry the child index and the
		// favorite state. getChildAt only counts visible rows and returns null when the row is off
		// screen; in that case only the model is updated.
		if (resultCode == Activity.RESULT_CANCELED) {
			// Obtenemos los valores enviados desde la activity.
			Bundle extras = data.getExtras();
			// Obtenemos el valor del id fila del listado de los expositores de la activity.
			int idView = extras.getInt(Config.PACKAGE + ".idChild");
			// Obtenemos el valor de si es favorito el expositor seleccionado.
			Boolean favorito = extras.getBoolean(Config.PACKAGE + ".favorito");

			// Obtenemos la fila del list view para cambiar el check de favorito.
			View item = listView.getChildAt(idView);
			if (item != null) {
				CheckBox chkFavorito = (CheckBox) item.findViewById(R.id.chkExpositorFavorito);
				chkFavorito.setChecked(favorito);
			}

			// Marcamos el expositor que corresponda.
			expositores.get(idView + listView.getFirstVisiblePosition() + listView.getHeaderViewsCount()).EsFavorito = favorito;
		}
	}

	/**
	 * Se llama cuando se quiere crear el menu de la toolbar de esta activity.
	 * 
	 * @param menu Menu de la toolbar.
	 * @param inflater Para añadir el menu a la toolbar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops items added by the activity or by other fragments, so only this list's menu is
		// shown.
		menu.clear();
		// Añadimos el menu a la toolbar.
		inflater.inflate(R.menu.listado, menu);

		// Sector navigation replaces the title with the action bar list navigation. onDestroy
		// restores the standard mode.
		if (showSectorNavigation) {
			((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		} else {
			((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

		}
		// Mostramos el titulo de esta vista en la toolbar.
		((MainActivity) getActivity()).getSupportActionBar().setTitle(title);

		// Obtenemos el control para la busqueda
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.expo_action_search));

		favoritasItem = menu.findItem(R.id.lisexpo_favoritas);
		visitadosItem = menu.findItem(R.id.lisexpo_visitados);

		// The favorites and visited toggles only apply to exhibitors, so they are hidden for news
		// and activities.
		if (!tipo.equals("expositor")) {
			favoritasItem.setVisible(false);
			visitadosItem.setVisible(false);
		}

		// Le asignamos un manejarodor para cuando se este escribiendo en el control de la toolbar,
		// para asi mostrar los datos mientras se esta escribiendo.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			/** Al pulsar intro. */
			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Returning false leaves the submit to SearchView's default handling. The results
				// already follow each keystroke.
				return false;
			}

			/** Cuando se esta escribiendo. */
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke runs a full query with no favorites, visited or sector filter,
				// so any active toggle is ignored from then on.
				search(newText);
				return true;
			}

		});

		// Le asignamos un manejarodor para cuando se cierre el control de la busqueda en la toolbar.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			/** Al cerrar el control. */
			@Override
			public boolean onClose() {
				// Closing the search restores the unfiltered list. Returning false lets the view
				// collapse normally.
				search("");
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Se llama cuando se crea esta vista.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The fragment must be added with a tag, because getTag() is dereferenced here. The tag
		// prefix chooses the list type, and "agenda" also means activities. Any other prefix keeps
		// the exhibitor list.
		String tag = getTag().toLowerCase();

		// Establecemos el titulo por defecto de la lista.
		title = getString(R.string.opcion_expositores);

		// Se filtra el tipo de lista en el nombre del tag del fragment.
		if (tag.startsWith("expositor")) {
			tipo = "expositor";
			title = getString(R.string.opcion_expositores);
		}
		if (tag.startsWith("actividad") || tag.startsWith("agenda")) {
			tipo = "actividad";
			title = getString(R.string.opcion_actividades);
		}
		if (tag.startsWith("noticia")) {
			tipo = "noticia";
			title = getString(R.string.opcion_noticias);
		}

		// Arguments override the defaults. "filtro" is a raw SQL fragment, and "titulo" replaces
		// the title chosen from the tag.
		Bundle data = getArguments();
		if (data != null) {
			if (data.containsKey("filtro")) {
				filter = data.getString("filtro");
			}
			if (data.containsKey("filtro_sector")) {
				showSectorNavigation = data.getBoolean("filtro_sector");
			}
			if (data.containsKey("noticias_oficial")) {
				noticiasOficial = data.getBoolean("noticias_oficial");
			}
			if (data.containsKey("actividades_oficial")) {
				actividadesOficial = data.getBoolean("actividades_oficial");
			}
			if (data.containsKey("titulo")) {
				title = data.getString("titulo");
			}
		}

		// Obtenemos la vista del fragment.
		View view = inflater.inflate(R.layout.listado_expositor, null);

		// Creamos una etiqueta reservada para cuando no haya datos en el listview que estamos utilizando.
		emptyView = new TextView(getActivity());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		emptyView.setLayoutParams(lp);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		emptyView.setTextColor(getResources().getColor(R.color.Principal));
		emptyView.setText(getString(R.string.noHayDatos));
		// Starts hidden. ListView.setEmptyView, called in onActivityCreated, decides its
		// visibility from then on.
		emptyView.setVisibility(View.GONE);
		((ViewGroup) view).addView(emptyView);

		// Creamos un objeto para cargar las imagenes al listado
		imageLoader = new ImageLoader(getActivity());

		// Creamos un objeto para la base de datos
		// y la obtenemos para asegurarnos de que ya la tenemos creada.
		db = new DatabaseHelper(getActivity());
		// Opening the database here makes sure it exists before the first search.
		db.getDatabase();

		return view;
	}

	/**
	 * Restores standard navigation and the visible title, so the next screen does not inherit the
	 * sector list.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	/** Se llama cuando se hace click en un elemento del listview. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		int idExpositor = 0;

		if (tipo.equals("expositor")) {
			// No necesitamos hacer nada, porque la query en el search ya nos obtuvo los datos del expositor.
			idExpositor = expositores.get(position).IdExpositor;
		} else if (tipo.equals("noticia")) {
			idExpositor = noticias.get(position).IdExpositor;

			// Official news has no exhibitor page. A non-empty AmpliarNoticia is opened as a URL
			// in an external viewer, and any exception, such as no activity handling the URL, is
			// swallowed.
			if (noticiasOficial) {
				if (!noticias.get(position).AmpliarNoticia.equals("")) {
					//Mostrar ventana... ampliar noticia
					String url = noticias.get(position).AmpliarNoticia;
					
					try{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
					catch(Exception e){}
				}
				return;
			}

		} else if (tipo.equals("actividad")) {

			idExpositor = actividades.get(position).IdExpositor;
			// Official activities have no detail to open.
			if (actividadesOficial) {
				return;
			}

		}

		// Si estamos en la aplicacion en horizontal,
		// cargara el expositor en el fragment,
		// y en caso contrario se lanzara la vista
		// de los datos del expositor.
		if (((DualPaneHost) getActivity()).dualPane) {
			DatabaseHelper db = new DatabaseHelper(getActivity());
			db.getDatabase();
			if (tipo.equals("expositor")) {
				ExpositorExtendido expo = expositores.get(position);
			} else {
				ExpositorExtendido expo = db.queryTable(
						"select expositor.*, case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito,  0 as EsDestacado, 0 as TieneDestacados  from expositor left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor  where expositor.idexpositor="
								+ idExpositor, ExpositorExtendido.class, "", "").get(0);
			}
			((ExpositorViewPagerFragment) getFragmentManager().findFragmentById(R.id.fragmentFicha)).reset();
			((ExpositorViewPagerFragment) getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
		} else {

			// Creamos un objeto para el fragment que contendra el timeline del expositor seleccionado.
			ExpositorViewPagerFragment newFragment = null;

			// For news and activities the detail is built from the exhibitor id. For exhibitors,
			// the row's model and its two checkbox views are passed along.
			if (!tipo.equals("expositor")) {
				newFragment = ExpositorViewPagerFragment.newInstance(getActivity(), idExpositor);
			} else {
				ExpositorExtendido expositor = expositores.get(position);

				CheckBox favorito = (CheckBox) v.findViewById(R.id.chkExpositorFavorito);
				CheckBox visitado = (CheckBox) v.findViewById(R.id.chkExpositorVisitado);

				newFragment = ExpositorViewPagerFragment.newInstance(getActivity(), expositor, favorito, visitado);
			}

			// Obtenemos un objeto, para realizar las transacciones de los fragments.
			// Comenzamos una nueva transaccion.
			// Indicamos cual sera el contenedor del fragment, el objeto del fragment que se mostrara y un nombre para el tag del fragment.
			// Indicamos que se añada al backstack para cuando pulsemos el botton de volver.
			// Por ultimo se aplican los cambios.
			getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment, "expositor").addToBackStack("expositor").commit();
		}

	}

	/**
	 * Se lanza cuando se elige una opcion del menu superior.
	 * 
	 * @param item Elemento del menu que se ha pulsado.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Solo debe procesar eventos si este fragment es el que esta en el contenedor.
		if (equals(getFragmentManager().findFragmentById(R.id.container))) {
			// Toggle state lives in the menu item titles. For favorites, "desmarcado" switches on
			// and any other title switches off. For visited, "No visitados" switches on and any
			// other title switches off. Each toggle reads the other's title so both filters
			// combine, always with an empty query and no sector.
			switch (item.getItemId()) {
			case R.id.expo_action_search:
				break;
			case R.id.lisexpo_visitados:

				boolean sloFavoritas = favoritasItem.getTitle().toString().equals("marcado");

				if (tipo.equals("expositor")) {
					visitadosItem = item;
					if (item.getTitle().toString().equals("No visitados")) {
						item.setIcon(R.drawable.btn_check_buttonless_on);
						item.setTitle("Visitados");
						search("", sloFavoritas, true);

					} else {
						item.setIcon(R.drawable.btn_check_buttonless_off_white);
						item.setTitle("No visitados");
						search("", sloFavoritas, false);

					}

				}
				break;
			case R.id.lisexpo_favoritas:

				boolean visitados = visitadosItem.getTitle().toString().equals("Visitados");

				if (tipo.equals("expositor")) {
					favoritasItem = item;
					if (item.getTitle().toString().equals("desmarcado")) {

						item.setIcon(R.drawable.btn_on_favoritas);
						item.setTitle("marcado");
						search("", true, visitados);

					} else {
						item.setIcon(R.drawable.btn_off_favoritas_white);

						item.setTitle("desmarcado");
						search("", false, visitados);

					}

				}
				break;

			}
			return super.onOptionsItemSelected(item);
		} else {
			return false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("test", "test");
	}

	/** Adaptador que muestra un listado de actividades en el listado. */
	class ActividadAdapter extends ArrayAdapter<ActividadExpositor> {
		/**
		 * The same list the fragment refills, so notifyDataSetChanged sees the new rows.
		 */
		private List<ActividadExpositor> items;

		/** Texto a remarcar en el listado. */
		public String query = "";

		public ActividadAdapter(final Context context, final int textViewResourceId, final List<ActividadExpositor> objects, final String q) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.query = q;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Obtenemos los datos para cada linea.
			final ActividadExpositor actividad = items.get(position);

			ActividadViewHolder holder = null;
			View row = convertView;

			// Si no hay fila vacia, se crea una nueva, sino se carga la vacia.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.row_actividad, parent, false);
				holder = new ActividadViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ActividadViewHolder) row.getTag();
			}

			String desc = actividad.Descripcion;
			String titulo = actividad.Titulo;
			// English uses the En fields; any other language uses the default ones.
			if (Config.idioma.equals("en")) {
				desc = actividad.DescripcionEn;
				titulo = actividad.TituloEn;
			}

			// Establecemos los datos a la fila.
			if (query.equals("")) {
				holder.getTituloLabel().setText(titulo);
				holder.getDescripcionLabel().setText(Html.fromHtml(desc));
				holder.getNombreExpositorLabel().setText(actividad.NombreExpositor.toString());
			} else {
				holder.getTituloLabel().setText(Html.fromHtml(AppUtils.highlight(titulo, query, "<b><font color='blue'>", "</font></b>")));

				holder.getDescripcionLabel().setText(Html.fromHtml(AppUtils.highlight(desc, query, "<b><font color='blue'>", "</font></b>")));
				holder.getNombreExpositorLabel().setText(
						Html.fromHtml(AppUtils.highlight(actividad.NombreExpositor.toString(), query, "<b><font color='blue'>", "</font></b>")));

			}
			// Set on every bind because rows are recycled.
			holder.getNombreExpositorLabel().setVisibility(View.VISIBLE);

			// Horario must not be null, because toString is called on it.
			holder.getHorarioLabel().setText(AppUtils.formatSchedule(actividad.Horario.toString()));

			// Obtenemos el logo en caso de que tenga.
			if (actividad.TieneImagen1) {
				String postData = "http://media.example/app/DameLogoActividad/API_KEY/" + Integer.toString(actividad.IdActividad);
				imageLoader.display(postData, holder.getLogoImage());
			} else {
				holder.getLogoImage().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}

			return row;
		}

		/** Viewholder para cada fila del listado. */
		class ActividadViewHolder {
			/** Base para obtener los elementos de la fila. */
			View rowView;

			TextView tituloLabel = null;
			TextView descripcionLabel = null;
			TextView nombreExpositorLabel = null;
			TextView horarioLabel = null;
			ImageView logoImage = null;

			/**
			 * Each child view is looked up once on first use and cached with the recycled row.
			 */
			ActividadViewHolder(final View base) {
				this.rowView = base;
			}

			TextView getNombreExpositorLabel() {
				if (nombreExpositorLabel == null) {
					nombreExpositorLabel = (TextView) rowView.findViewById(R.id.lblActividadNombreExpositor);
				}
				return nombreExpositorLabel;
			}

			TextView getTituloLabel() {
				if (tituloLabel == null) {
					tituloLabel = (TextView) rowView.findViewById(R.id.lblActividadTitulo);
				}
				return tituloLabel;
			}

			TextView getDescripcionLabel() {
				if (descripcionLabel == null) {
					descripcionLabel = (TextView) rowView.findViewById(R.id.lblActividadDescripcion);
				}
				return descripcionLabel;
			}

			TextView getHorarioLabel() {
				if (horarioLabel == null) {
					horarioLabel = (TextView) rowView.findViewById(R.id.lblActividadHorario);
				}
				return horarioLabel;
			}

			ImageView getLogoImage() {
				if (logoImage == null) {
					logoImage = (ImageView) rowView.findViewById(R.id.imgActividadLogo);
				}
				return logoImage;
			}
		}

	}

	/** Adaptador que muestra un listado de noticias en el listado. */
	class NoticiaAdapter extends ArrayAdapter<NoticiaExpositor> {

		private List<NoticiaExpositor> items;

		/** Texto a remarcar en el listado. */
		public String query = "";

		public NoticiaAdapter(final Context context, final int textViewResourceId, final List<NoticiaExpositor> objects, final String q) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.query = q;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Obtenemos los datos para cada linea.
			final NoticiaExpositor noticia = items.get(position);

			NoticiaViewHolder holder = null;
			View row = convertView;

			// Si no hay fila vacia, se crea una nueva, sino se carga la vacia.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.row_noticia, parent, false);
				holder = new NoticiaViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (NoticiaViewHolder) row.getTag();
			}

			String desc = noticia.Descripcion;
			String titulo = noticia.Titulo;
			if (Config.idioma.equals("en")) {
				desc = noticia.DescripcionEn;
				titulo = noticia.TituloEn;
			}

			// Establecemos los datos a la fila.
			if (query.equals("")) {
				holder.getTituloLabel().setText(titulo);
				holder.getDescripcionLabel().setText(Html.fromHtml(desc));
				holder.getNombreExpositorLabel().setText(noticia.NombreExpositor.toString());
			} else {
				holder.getTituloLabel().setText(Html.fromHtml(AppUtils.highlight(titulo, query, "<b><font color='blue'>", "</font></b>")));

				holder.getDescripcionLabel().setText(Html.fromHtml(AppUtils.highlight(desc, query, "<b><font color='blue'>", "</font></b>")));
				holder.getNombreExpositorLabel().setText(
						Html.fromHtml(AppUtils.highlight(noticia.NombreExpositor.toString(), query, "<b><font color='blue'>", "</font></b>")));

			}
			holder.getNombreExpositorLabel().setVisibility(View.VISIBLE);

			// Obtenemos el logo en caso de que tenga.
			if (noticia.TieneImagen1) {
				String postData = "http://media.example/app/DameLogoNoticia/API_KEY/" + Integer.toString(noticia.IdNoticia);
				imageLoader.display(postData, holder.getLogoImage());
			} else {
				holder.getLogoImage().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}

			return row;
		}

		/** Viewholder para cada fila del listado. */
		class NoticiaViewHolder {
			/** Base para obtener los elementos de la fila. */
			View rowView;

			TextView tituloLabel = null;
			TextView descripcionLabel = null;
			TextView nombreExpositorLabel = null;
			ImageView logoImage = null;

			NoticiaViewHolder(final View base) {
				this.rowView = base;
			}

			TextView getNombreExpositorLabel() {
				if (nombreExpositorLabel == null) {
					nombreExpositorLabel = (TextView) rowView.findViewById(R.id.lblNoticiaNombreExpositor);
				}
				return nombreExpositorLabel;
			}

			TextView getTituloLabel() {
				if (tituloLabel == null) {
					tituloLabel = (TextView) rowView.findViewById(R.id.lblNoticiaTitulo);
				}
				return tituloLabel;
			}

			TextView getDescripcionLabel() {
				if (descripcionLabel == null) {
					descripcionLabel = (TextView) rowView.findViewById(R.id.lblNoticiaDescripcion);
				}
				return descripcionLabel;
			}

			ImageView getLogoImage() {
				if (logoImage == null) {
					logoImage = (ImageView) rowView.findViewById(R.id.imgNoticiaLogo);
				}
				return logoImage;
			}
		}

	}

	/** Adaptador que muestra un listado de expositores en el listado. */
	class ExpositorAdapter extends ArrayAdapter<ExpositorExtendido> implements SectionIndexer {

		private List<ExpositorExtendido> items;
		/**
		 * Maps each accent-stripped, upper-case first letter to the first position where it
		 * appears, and sectionLabels holds those letters sorted. For "Ábaco", "Alfa", "Bar":
		 * labels A and B, with A at 0 and B at 2.
		 */
		private HashMap<String, Integer> sectionIndex;
		private String[] sectionLabels;
		private Context context;

		/** Texto a remarcar en el listado. */
		public String query = "";

		public ExpositorAdapter(final Context context, final int textViewResourceId, final List<ExpositorExtendido> objects, final String q) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.context = context;
			this.query = q;
			buildSectionIndex();
		}

		/**
		 * Construimos el indice de letras para el scroll rapido.
		 */
		private void buildSectionIndex() {
			sectionIndex = new HashMap<String, Integer>();
			sectionIndex.clear();

			int size = items.size();
			Expositor expositor = null;

			for (int i = 0; i < size; i++) {
				expositor = items.get(i);
				// An empty name gives the label "", which sorts before every letter.
				String label = AppUtils.removeAccents(expositor.NombreComercial.length() > 0 ? expositor.NombreComercial.substring(0, 1) : "").toUpperCase();
				if (!sectionIndex.containsKey(label)) {
					sectionIndex.put(label, i);
				}
			}

			Set<String> sectionLetters = sectionIndex.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			sectionLabels = new String[sectionList.size()];
			sectionList.toArray(sectionLabels);
		}

		public int getPositionForSection(int section) {
			// A section past the end maps to position 0.
			return section < sectionLabels.length ? sectionIndex.get(sectionLabels[section]) : 0;
		}

		public int getSectionForPosition(int position) {
			// The section of the letter the exhibitor at that position is indexed under.
			Expositor expositor = items.get(position);
			return Arrays.asList(sectionLabels).indexOf(AppUtils.removeAccents(expositor.NombreComercial.length() > 0 ? expositor.NombreComercial.substring(0, 1) : "").toUpperCase());
		}

		public Object[] getSections() {
			return sectionLabels;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Obtenemos los datos para cada linea.
			final ExpositorExtendido expositor = items.get(position);

			ExpositorViewHolder holder = null;
			View row = convertView;

			// Si no hay fila vacia, se crea una nueva, sino se carga la vacia.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.row_expositor, parent, false);
				holder = new ExpositorViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ExpositorViewHolder) row.getTag();
			}

			// Establecemos los datos a la fila.
			if (query.equals("")) {
				holder.getNombreLabel().setText(expositor.NombreComercial.toString());
				// Stand and Pabellon must not be null, because toString is called on them.
				holder.getStandLabel().setText(getString(R.string.textoStand) + expositor.Stand.toString());
				holder.getPabellonLabel().setText(getString(R.string.textoPabellon) + expositor.Pabellon.toString());
			} else {
				holder.getNombreLabel().setText(Html.fromHtml(AppUtils.highlight(expositor.NombreComercial, query, "<b><font color='blue'>", "</font></b>")));
				holder.getStandLabel().setText(
						TextUtils.concat(getString(R.string.textoStand) + " ", Html.fromHtml(AppUtils.highlight(expositor.Stand, query, "<b><font color='blue'>", "</font></b>"))));
				holder.getPabellonLabel().setText(getString(R.string.textoPabellon) + " " + expositor.Pabellon);
			}

			// Obtenemos el logo en caso de que tenga.
			if (expositor.TieneLogo) {
				holder.getLogoImage().setVisibility(View.VISIBLE);
				holder.getLetraLabel().setVisibility(View.GONE);
				String postData = "http://media.example/app/DameLogoExpositor/API_KEY/" + Integer.toString(expositor.IdExpositor);
				imageLoader.display(postData, holder.getLogoImage());
			} else {
				holder.getLogoImage().setVisibility(View.GONE);
				holder.getLetraLabel().setVisibility(View.VISIBLE);
				if (expositor.NombreComercial.length() > 0) {
					holder.getLetraLabel().setText(expositor.NombreComercial.substring(0, 1));
				}

				// The letter badge color cycles through R.array.colorLetras by position. With 5
				// colors, row 7 uses color 2.
				int[] colores = this.context.getResources().getIntArray(R.array.colorLetras);
				int color = colores[position % colores.length];
				holder.getLetraLabel().getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}

			// Establecemos el evento click para los chackbox.
			// Favorito.
			holder.getFavoritoCheckBox().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;
					expositor.EsFavorito = chk.isChecked();
					SQLiteDatabase db = ExpositorListFragment.this.db.getDatabase();
					db.execSQL("delete from expositorfavorito where idexpositor=" + Integer.toString(expositor.IdExpositor));
					if (chk.isChecked()) {
						db.execSQL("insert into expositorfavorito (idexpositor) values (" + Integer.toString(expositor.IdExpositor) + ")");
					}
					ExpositorListFragment.this.db.close();
				}
			});
			// setChecked does not fire the OnClickListener, so binding a row never writes to the
			// database.
			holder.getFavoritoCheckBox().setChecked(expositor.EsFavorito);
			// visitado
			holder.getVisitadoCheckBox().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;
					expositor.EsVisitado = chk.isChecked();
					SQLiteDatabase db = ExpositorListFragment.this.db.getDatabase();
					db.execSQL("delete from expositorvisitado where idexpositor=" + Integer.toString(expositor.IdExpositor));
					if (chk.isChecked()) {
						db.execSQL("insert into expositorvisitado (idexpositor) values (" + Integer.toString(expositor.IdExpositor) + ")");
					}
					ExpositorListFragment.this.db.close();
				}
			});
			holder.getVisitadoCheckBox().setChecked(expositor.EsVisitado);

			// Comprobamos si el expositor es destacado en el sector seleccionado.
			if (expositor.EsDestacado || expositor.TieneDestacados) {

				holder.getRowLayout().setBackgroundColor(getResources().getColor(R.color.ExpositorDestacado));
				holder.getNombreLabel().setTypeface(Typeface.DEFAULT_BOLD);

			} else {

				holder.getRowLayout().setBackgroundColor(getResources().getColor(android.R.color.transparent));
				holder.getNombreLabel().setTypeface(Typeface.DEFAULT);

			}

			return row;

		}

		@Override
		public void notifyDataSetChanged() {
			// The index is rebuilt after every data change, so fast scrolling follows the new
			// rows.
			super.notifyDataSetChanged();
			buildSectionIndex();
		}

		/** Viewholder para cada fila del listado. */
		class ExpositorViewHolder {
			/** Base para obtener los elementos de la fila. */
			View rowView;

			TextView nombreLabel = null;
			TextView pabellonLabel = null;
			TextView standLabel = null;
			ImageView logoImage = null;
			TextView letraLabel = null;
			CheckBox favoritoCheckBox = null;
			CheckBox visitadoCheckBox = null;

			LinearLayout rowLayout = null;

			ExpositorViewHolder(final View base) {
				this.rowView = base;
			}

			TextView getNombreLabel() {
				if (nombreLabel == null) {
					nombreLabel = (TextView) rowView.findViewById(R.id.lblExpositorRowNombre);
				}
				return nombreLabel;
			}

			TextView getPabellonLabel() {
				if (pabellonLabel == null) {
					pabellonLabel = (TextView) rowView.findViewById(R.id.lblExpositorRowPabellon);

					// The visibility is applied once, when the view is first looked up. GONE frees
					// the space, while the stand below uses INVISIBLE and keeps its space.
					if (!Config.MOSTRAR_PABELLON) {
						pabellonLabel.setVisibility(View.GONE);
					}
				}
				return pabellonLabel;
			}

			TextView getStandLabel() {
				if (standLabel == null) {
					standLabel = (TextView) rowView.findViewById(R.id.lblExpositorRowStand);

					if (!Config.MOSTRAR_STAND) {
						standLabel.setVisibility(View.INVISIBLE);
					}
				}
				return standLabel;
			}

			ImageView getLogoImage() {
				if (logoImage == null) {
					logoImage = (ImageView) rowView.findViewById(R.id.imgExpositorLogo);
				}
				return logoImage;
			}

			CheckBox getFavoritoCheckBox() {
				if (favoritoCheckBox == null) {
					favoritoCheckBox = (CheckBox) rowView.findViewById(R.id.chkExpositorFavorito);
				}
				return favoritoCheckBox;
			}

			CheckBox getVisitadoCheckBox() {
				if (visitadoCheckBox == null) {
					visitadoCheckBox = (CheckBox) rowView.findViewById(R.id.chkExpositorVisitado);
				}
				return visitadoCheckBox;
			}

			LinearLayout getRowLayout() {
				if (rowLayout == null) {
					rowLayout = (LinearLayout) rowView.findViewById(R.id.llRowExpositor);
				}
				return rowLayout;
			}

			TextView getLetraLabel() {
				if (letraLabel == null) {
					letraLabel = (TextView) rowView.findViewById(R.id.lblLetraExpositor);
				}
				return letraLabel;
			}
		}
	}

}
