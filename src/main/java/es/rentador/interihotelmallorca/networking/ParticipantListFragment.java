/*
 * Shows the event's participants, read from the local database, in a fast-scrolling list with a
 * letter index, group markers and photos, and lets the user filter them by group, by area of
 * interest or by free text. onCreateView inflates the layout and creates the image loader and
 * database helper. onActivityCreated then loads every participant, unless no networking profile is
 * set, in which case it opens the login screen. Each filter path runs a new query and replaces the
 * list's adapter. ParticipanteAdapter builds its section index from the list it receives, and
 * reads the fragment's searchText when it binds rows so that matches are highlighted.
 */
package es.rentador.interihotelmallorca.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.interihotelmallorca.AppUtils;
import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.MainActivity;
import es.rentador.interihotelmallorca.R;
import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.networking.Participante;
import es.rentador.interihotelmallorca.model.networking.Valores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ParticipantListFragment extends Fragment {
	private ImageLoader imageLoader;
	/**
	 * Last text typed in the search view; when it is non-empty, getView highlights it in the name,
	 * company, position and interests fields.
	 */
	private String searchText="";
	private String sourceTag="";
	private String extraTag="";
	/**
	 * Selected area-of-interest index, kept so that tapping a group label can re-run
	 * filterParticipants without losing the area filter; 0 means no area filter.
	 */
	private int filterIndex=0;
	/**
	 * Group substring that is matched against the grupos column; an empty string means no group
	 * filter.
	 */
	private String groupFilter="";
	private HorizontalScrollView legendScroll;
	private TextView labelCim, labelForo, labelInmonext, labelSima, labelTodos;
	private ListView listView;
	private DatabaseHelper database;
	private List<Participante> participantes;
	ParticipanteAdapter adapter;
	
	/**
	 * Adapter that also implements SectionIndexer, so fast scroll can show one initial letter per
	 * section and jump to the first participant with that letter.
	 */
	class ParticipanteAdapter extends ArrayAdapter<Participante> implements SectionIndexer{	
		private List<Participante> items;
		private HashMap<String, Integer> sectionIndex;
		private String[] sectionLetters;
		
		public ParticipanteAdapter(Context context, int textViewResourceId,
				List<Participante> objects) {
			super(context, textViewResourceId, objects);
			items=objects;
			buildSectionIndex();
		}
		
		// Maps each initial letter (accents stripped) to the first position where it appears
		private void buildSectionIndex(){
			sectionIndex=new HashMap<String, Integer>();
			sectionIndex.clear();
			int num=items.size();
			for (int i=0; i<num; i++){
				Participante p=items.get(i);
				String letraActual=AppUtils.removeAccents(p.Nombre.length()>0?p.Nombre.substring(0,1):"").toUpperCase();
				if (!sectionIndex.containsKey(letraActual))
					sectionIndex.put(letraActual,i);		
			}			
			Set<String> sectionLettersSet=sectionIndex.keySet();
			ArrayList<String> sectionList=new ArrayList<String>(sectionLettersSet);			
			Collections.sort(sectionList);			
			sectionLetters=new String[sectionList.size()];
			sectionList.toArray(sectionLetters);
		}	
		
		@Override
		public int getPositionForSection(int section) {
			// A section past the end maps to position 0. With the example above, section 1 (B)
			// returns 2.
			return section<sectionLetters.length?sectionIndex.get(sectionLetters[section]):0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section of the letter the participant at that position is indexed under.
			Participante p=items.get(position);
			// This uses the same accent-stripped, upper-cased first letter as buildSectionIndex,
			// so the lookup matches a key; with the example, position 1 (Ana) gives section 0.
			return Arrays.asList(sectionLetters).indexOf(AppUtils.removeAccents(p.Nombre.length()>0?p.Nombre.substring(0,1):"").toUpperCase());
		}

		@Override
		public Object[] getSections() {
			return sectionLetters;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ViewHolder is stored as the row's tag, so a recycled row reuses the views it has
			// already looked up.
			View row=convertView;
			Participante p=items.get(position);
			ViewHolder holder;
			if (row==null){
				LayoutInflater inflater=getActivity().getLayoutInflater();
		        row=inflater.inflate(R.layout.row_participante, parent, false);		        
		        holder=new ViewHolder(row);
		        row.setTag(holder);		        
			} else {
				holder=(ViewHolder)row.getTag();
			}
			final String nombre=p.Nombre;
			final String empresa=p.Empresa;
			final String cargo=p.Cargo; 
			final String intereses=p.Intereses;
			final String areasInteres=p.AreasInteres;
			// Collapsed on every bind, so a recycled row never shows another participant's
			// expanded details.
			holder.getMasDatos().setVisibility(View.GONE);
			final String grupos=p.Grupos.toUpperCase();
			final int participantId=p.IdParticipante;
			// The listener is set again on every bind, so a recycled row's button opens the
			// conversation for the participant it now shows and not for the earlier one.
			holder.getConversationButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).lockDrawer();			
					// Deletes this contact's rows from conversacioneliminada before the
					// conversation fragment is added. The fragment goes into the container and
					// onto the back stack under the "conversacion" tag, and the drawer is locked
					// while it is open.
					database.getDatabase().execSQL("delete from conversacioneliminada where idcontacto="+participantId);
					ConversationFragment cf = ConversationFragment.newInstance(participantId);
					FragmentManager fm=getActivity().getSupportFragmentManager();
					fm.beginTransaction()
					  .add(R.id.container,cf,"conversacion")
					  .addToBackStack("conversacion")
					  .commit();
				}			
			});
			holder.getGrupos().setVisibility(Config.multiRole ? View.VISIBLE : View.INVISIBLE);
			// Group markers use substring tests on the upper-cased grupos value, so one
			// participant can show several markers, and a marker hides its space without
			// collapsing it.
			holder.getColorConferencia().setVisibility(grupos.contains("CIM")?View.VISIBLE:View.INVISIBLE);
			holder.getColorForo().setVisibility(grupos.contains("FORO")?View.VISIBLE:View.INVISIBLE);
			holder.getColorInmonext().setVisibility(grupos.contains("INMONEXT")?View.VISIBLE:View.INVISIBLE);
			holder.getColorSima().setVisibility(grupos.contains("APP")?View.VISIBLE:View.INVISIBLE);
			holder.getAreasInteres().setText(areasInteres);
			if (searchText.equals("")){
				holder.getNombre().setText(nombre);
				holder.getEmpresa().setText(empresa);
				holder.getCargo().setText(cargo);
				holder.getIntereses().setText(intereses);
			} else {
				// AppUtils.highlight wraps the matches in bold blue font tags, and Html.fromHtml
				// turns that markup into styled text for the TextView.
				holder.getNombre().setText(Html.fromHtml(AppUtils.highlight(nombre, searchText, "<b><font color='blue'>", "</font></b>")));
				holder.getEmpresa().setText(Html.fromHtml(AppUtils.highlight(empresa, searchText, "<b><font color='blue'>", "</font></b>")));
				holder.getCargo().setText(Html.fromHtml(AppUtils.highlight(cargo, searchText, "<b><font color='blue'>", "</font></b>")));
				holder.getIntereses().setText(Html.fromHtml(AppUtils.highlight(intereses, searchText, "<b><font color='blue'>", "</font></b>")));
			}		
			if (p.TieneFoto){
				holder.getFoto().setVisibility(View.VISIBLE);
				// The image URL is built from the profile id and Config.SIZE_IMAGENES; rows
				// without a photo hide the image view so that it takes no space.
				String url="http://api.example/APIC/DameFotoUsuario?clave=API_KEY_PLACEHOLDER&id="+Integer.toString(p.IdPerfil)+"&lado="+Config.SIZE_IMAGENES;
				imageLoader.display(url, holder.getFoto());
			} else {
				holder.getFoto().setVisibility(View.GONE);
			}
			if (p.TieneLogo){
				holder.getLogo().setVisibility(View.VISIBLE);
				String url="http://api.example/APIC/DameLogoUsuario?clave=API_KEY_PLACEHOLDER&id="+Integer.toString(p.IdPerfil)+"&lado="+Config.SIZE_IMAGENES;
				imageLoader.display(url, holder.getLogo());
			} else {
				holder.getLogo().setVisibility(View.GONE);
			}		
			return row;
		}	
		
		@Override
		public void notifyDataSetChanged() {
			// The section index is rebuilt after the base class updates, so that fast scroll
			// matches the current items.
			super.notifyDataSetChanged();
			buildSectionIndex();
		}
		
		/**
		 * Each getter calls findViewById at most once per row, on first use, and caches the result
		 * in its field.
		 */
		class ViewHolder {
			View itemView;
			TextView nombre=null;
			TextView empresa=null;
			TextView cargo=null;
			TextView intereses=null;
			TextView areasInteres=null;
			ImageView logo=null;
			ImageView foto=null;
			FrameLayout colorConferencia=null;
			FrameLayout colorForo=null;
			FrameLayout colorInmonext=null;
			FrameLayout colorSima=null;
			LinearLayout masDatos=null;
			Button conversationButton=null;
			LinearLayout grupos = null;
			
			public ViewHolder(View itemView) {
				this.itemView = itemView;
			}
			
			TextView getNombre() {
				if (nombre == null){
					nombre = (TextView)itemView.findViewById(R.id.lblParticipanteNombre);
				}
				return nombre;
			}
			
			TextView getEmpresa() {
				if (empresa == null){
					empresa = (TextView)itemView.findViewById(R.id.lblParticipanteEmpresa);
				}
				return empresa;
			}
			
			TextView getCargo() {
				if (cargo == null){
					cargo = (TextView)itemView.findViewById(R.id.lblParticipanteCargo);
				}
				return cargo;
			}
			
			TextView getIntereses() {
				if (intereses == null){
					intereses = (TextView)itemView.findViewById(R.id.lblParticipanteIntereses);
				}
				return intereses;
			}			
			
			ImageView getFoto() {
				if (foto == null){
					foto = (ImageView)itemView.findViewById(R.id.imgParticipanteFoto);
				}
				return foto;
			}
			
			ImageView getLogo() {
				if (logo == null){
					logo = (ImageView)itemView.findViewById(R.id.imgParticipanteLogo);
				}
				return logo;
			}

			FrameLayout getColorConferencia() {
				if(colorConferencia == null){
					colorConferencia = (FrameLayout)itemView.findViewById(R.id.flColorConferencia);
				}
				return colorConferencia;
			}
			
			FrameLayout getColorForo() {
				if(colorForo == null){
					colorForo = (FrameLayout)itemView.findViewById(R.id.flColorForo);
				}
				return colorForo;
			}
			
			FrameLayout getColorInmonext() {
				if(colorInmonext == null){
					colorInmonext = (FrameLayout)itemView.findViewById(R.id.flColorInmonext);
				}
				return colorInmonext;
			}
			
			FrameLayout getColorSima() {
				if(colorSima == null){
					colorSima = (FrameLayout)itemView.findViewById(R.id.flColorSima);
				}
				return colorSima;
			}
			
			LinearLayout getMasDatos(){
				if(masDatos == null){
					masDatos = (LinearLayout)itemView.findViewById(R.id.llParticipanteMasDatos);
				}
				return masDatos;
			}
			
			LinearLayout getGrupos(){
				if(grupos == null){
					grupos = (LinearLayout)itemView.findViewById(R.id.llRowParticipanteGrupos);
				}
				return grupos;
			}
			
			TextView getAreasInteres(){
				if(areasInteres == null){
					areasInteres = (TextView)itemView.findViewById(R.id.lblParticipanteAreasInteres);
				}
				return areasInteres;
			}
			
			Button getConversationButton(){
				if(conversationButton == null){
					conversationButton = (Button)itemView.findViewById(R.id.btnParticipanteIRaConversacion);
				}
				return conversationButton;
			}
		}
	}
	
	
	/**
	 * Fills the action bar's list navigation with the area-of-interest labels and sets the hosting
	 * MainActivity as the callback for the user's choices.
	 */
	void setupActionBarSpinner(){
		Context context = ((MainActivity)getActivity()).getSupportActionBar().getThemedContext();	
		ArrayAdapter<String> spinnerAdapter =
				new ArrayAdapter<String>(
                context, R.layout.simple_dropdown_item_1line, Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA);		
		((MainActivity)getActivity()).getSupportActionBar()
		.setListNavigationCallbacks(spinnerAdapter, (MainActivity)getActivity());
	}
	
	/**
	 * Builds a WHERE clause from the group filter and the area index, then replaces the adapter. A
	 * null grupo keeps the current group, and "" clears it. Example: with group FORO and index 2,
	 * the clause is " where grupos like '%FORO%' and  areasinteres like '%<entry 2>%' ". The index
	 * must be a valid position in LISTA_VALORES_AREAS_INTERES_ESP.
	 */
	public void filterParticipants(int index, String grupo){
		if (grupo!=null)
			groupFilter=grupo;		
		filterIndex=index;
		String textoFiltro=Valores.LISTA_VALORES_AREAS_INTERES_ESP.get(index);		
		
		String where="";
		// The group filter comes first, so the area condition is joined with " and " when a group
		// is set, and starts the clause with " where " when none is set.
		if (!(groupFilter.equals("")))
			where=" where grupos like '%" + groupFilter+"%'";
		if (index!=0)
			where+= (((where.equals("")?" where ":" and "))+"  areasinteres like '%"+textoFiltro+"%' ");			
		
		List<Participante> filteredParticipants=database.queryList(Participante.class, where, " order by nombre collate localized ");
		adapter = new ParticipanteAdapter(getActivity(), R.layout.row_participante, filteredParticipants);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// The options menu, which holds the search view, is enabled only when sourceTag is empty;
		// onDestroy tests the same condition before it unlocks the drawer.
		if (sourceTag.equals("")){
			setHasOptionsMenu(true);	
		}
		// The area-of-interest values in Valores are loaded before setupActionBarSpinner builds
		// its adapter from them.
		Valores.cargaAreasInteres(getActivity(), database);
		setupActionBarSpinner();
		listView.setFastScrollEnabled(true);
		// setFastScrollAlwaysVisible exists only from Honeycomb onward, so the call is guarded by
		// SDK level.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			listView.setFastScrollAlwaysVisible(true);
		}
		// Without a networking profile id, the fragment leaves (with its back stack entry, so the
		// drawer opens it again after login) and opens the login screen instead of loading data.
		if (Config.ID_PERFIL_NETWORKING==0){
			Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
			AppUtils.goBack(getActivity());
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		} else {
			String rolesString=Config.roles.toUpperCase();		
			// Each group label in the legend is shown only when the user's roles contain that
			// group.
			labelCim.setVisibility(rolesString.contains("CIM")?View.VISIBLE:View.GONE);
			labelForo.setVisibility(rolesString.contains("FORO")?View.VISIBLE:View.GONE);
			labelInmonext.setVisibility(rolesString.contains("INMONEXT")?View.VISIBLE:View.GONE);
			labelSima.setVisibility(rolesString.contains("APP")?View.VISIBLE:View.GONE);		
			// The first load has no filter and is sorted with the localized collation, which gives
			// the order that the section index depends on.
			participantes=database.queryList(Participante.class, "", " order by nombre collate localized ");
			adapter = new ParticipanteAdapter(getActivity(), R.layout.row_participante, participantes);
			listView.setAdapter(adapter);
			
			// The empty-state text is added to the list's parent, because setEmptyView only
			// switches the visibility of a view that is already in the layout.
			TextView emptyView=new TextView(getActivity());
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
			emptyView.setTextColor(getResources().getColor(R.color.Principal));
			emptyView.setText(getString(R.string.noHayDatos));
			emptyView.setVisibility(View.GONE);
			((ViewGroup)listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			
			// A tap on a row with no areas of interest opens the conversation straight away
			// through the row's button; any other tap expands or collapses the details panel.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int pos,
						long id) {			
					LinearLayout masDatos=(LinearLayout)view.findViewById(R.id.llParticipanteMasDatos);
					String intereses=((TextView)view.findViewById(R.id.lblParticipanteAreasInteres)).getText().toString().trim();
					if (intereses.equals(""))
						((Button)view.findViewById(R.id.btnParticipanteIRaConversacion)).performClick();
					else
						masDatos.setVisibility(masDatos.getVisibility()==View.GONE?View.VISIBLE:View.GONE);	
					}
			});
		}
	}
	
	/**
	 * Group labels act as toggles, and the highlighted label is recognized by its text colour.
	 * Tapping the highlighted label turns it white and clears the group filter. Tapping any other
	 * label turns all five labels white, highlights the tapped one and filters on its tag. The
	 * current area index is kept in both cases.
	 */
	View.OnClickListener filterClickListener=new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View view) {
			if (((TextView)view).getCurrentTextColor()==getResources().getColor(R.color.Principal)){
				((TextView)view).setTextColor(getResources().getColor(R.color.White));
				filterParticipants(filterIndex, "");
			} else{
				labelCim.setTextColor(getResources().getColor(R.color.White));
				labelForo.setTextColor(getResources().getColor(R.color.White));
				labelInmonext.setTextColor(getResources().getColor(R.color.White));
				labelSima.setTextColor(getResources().getColor(R.color.White));
				labelTodos.setTextColor(getResources().getColor(R.color.White));
				String filteredGroup=view.getTag().toString();
				((TextView)view).setTextColor(getResources().getColor(R.color.Principal));
				filterParticipants(filterIndex, filteredGroup);
			}
		}
	};
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared before it is inflated, so items from earlier menus do not pile up
		// when this fragment rebuilds it.
		menu.clear();
		inflater.inflate(R.menu.participantes, menu);
		// List navigation, and with it the area spinner, is shown only when
		// Config.TIENE_FILTRO_PARTICIPANTES is set; otherwise standard navigation is used.
		if (Config.TIENE_FILTRO_PARTICIPANTES)
			((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		else
			((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_participantes));
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.participantes_action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Single quotes are doubled so the text stays inside the SQL string literals
                // below. The rows highlight the text as typed.
                searchText=newText;
                String query=newText.replace("'", "''");
                String textFilter ="";
                // The text search matches name, company, position or interests. The clause begins
                // with " where 1=1 " so that the " and (...)" condition can be appended directly.
                // This query uses neither the group filter nor the area filter.
                textFilter+=" and (Nombre like '%"+query+"%' or empresa like '%"+query+"%' or cargo like '%"+query+"%' or intereses like '%"+query+"%' )";                
                participantes=database.queryList(Participante.class, " where 1=1 "+textFilter, " order by Nombre collate localized ");
        		ParticipanteAdapter adapter = new ParticipanteAdapter(getActivity(), R.layout.row_participante, participantes);
        		listView.setAdapter(adapter);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                searchText="";
                // Closing the search clears the highlight text and reloads every participant, and
                // returning false lets the search view handle the collapse itself.
                participantes=database.queryList(Participante.class, " where 1=1 ", " order by Nombre collate localized ");
        		ParticipanteAdapter adapter = new ParticipanteAdapter(getActivity(), R.layout.row_participante, participantes);
        		listView.setAdapter(adapter);
                return false;
            }
        });
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The image loader and database helper are created here because onActivityCreated and
		// getView depend on both, and those run after this method.
		View view=inflater.inflate(R.layout.fragment_listado_participantes, null);
		listView=(ListView)view.findViewById(R.id.lvParticipantes);		
		legendScroll=(HorizontalScrollView)view.findViewById(R.id.hsvLeyenda);		
		labelCim=(TextView)view.findViewById(R.id.lblCIM);
		labelForo=(TextView)view.findViewById(R.id.lblFORO);
		labelInmonext=(TextView)view.findViewById(R.id.lblINMONEXT);
		labelSima=(TextView)view.findViewById(R.id.lblSIMA);
		labelTodos=(TextView)view.findViewById(R.id.lblTODOS);

		labelCim.setOnClickListener(filterClickListener);
		labelForo.setOnClickListener(filterClickListener);
		labelInmonext.setOnClickListener(filterClickListener);
		labelSima.setOnClickListener(filterClickListener);
		labelTodos.setOnClickListener(filterClickListener);
		// The group legend appears only in multi-role mode, the same condition that shows the
		// group markers in each row.
		legendScroll.setVisibility(Config.multiRole ? View.VISIBLE : View.GONE);
		
		imageLoader=new ImageLoader(getActivity());
		database=new DatabaseHelper(getActivity());
		return view;
	}	
		

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unlocks the drawer that the conversation button locks, but only when this fragment was
		// opened without a sourceTag.
		if (sourceTag.equals("")){
			((MainActivity)getActivity()).unlockDrawer();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection is passed to the superclass.
		return super.onOptionsItemSelected(item);
	}	
}
