/*
 * Shows the fair floor plan through a PlanoView and highlights stands that are favourites,
 * visited, featured or that belong to a sector. onCreateView queries the modules, drawing elements
 * and stand lists and builds the view. onActivityCreated then wires stand taps to an exhibitor
 * lookup that opens the exhibitor screen. filterBySector can later replace the highlights for a
 * sector. The menu callbacks adjust the action bar and drawer from filter and sectorId, and
 * onDestroy unlocks the drawer only if the indicator was on before this fragment changed it.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.ElementoDibujo;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.ExpositorExtendido;
import es.rentador.interihotelmallorca.model.Modulo;
import es.rentador.interihotelmallorca.model.Sector;

import java.util.ArrayList;
import java.util.List;

public class PlanoFragment extends Fragment {
	private LinearLayout container;
	PlanoView planoView;
	private List<Modulo> modules;
	List<String> visitedStands;
	List<String> favoriteStands;
	List<String> featuredStands;
	private List<ElementoDibujo> drawElements;
	private Button exhibitorButton;
	private Spinner exhibitorSpinner;
	private DatabaseHelper database;
	Expositor selectedExhibitor;
	private String filter="";
	/**
	 * -1 means no sector is selected. filterBySector treats 0 the same way.
	 */
	int sectorId=-1;
	/**
	 * Stays null until the first options-menu build records the drawer indicator state.
	 */
	Boolean drawerIndicator=null;
	
	public static PlanoFragment newInstance(int sectorId,String filter) {
		PlanoFragment fragment = new PlanoFragment();
		
		fragment.filter=filter;
		fragment.sectorId=sectorId;

		return fragment;
	}
	
	/**
	 * Highlights are cleared and redrawn first, so when a sector finds no stands the plan is left
	 * with no sector highlights.
	 */
	public void filterBySector(int sectorId) {
		planoView.nombreSeleccionado=filter;
		planoView.destacados=null;
		planoView.circulados=null;
		planoView.invalidate();
		
		if (sectorId!=0 && sectorId!=-1) {				
			// Exhibitors in the sector are those that have a product whose sector code starts with
			// the sector's Codigo, are featured in it, or list it in their comma-separated sector
			// field. Commas are wrapped around both sides so that, for example, "2,13" becomes
			// ",2,13," and matches '%,13,%' but not '%,3,%'. The sector row must exist, since
			// get(0) is called on the result.
			String query="select expositor.*,0 as EsFavorito, "+
					" case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, "+
					" 0 as TieneDestacados, "+
					" 0 as EsVisitado "+
					" from expositor left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and "+ 
					" expositordestacado.idsector="+sectorId+
					" where idexpositor in (select idexpositor from producto where codigosector like'"+
					database.queryList(Sector.class, " where idsector="+sectorId, " ").get(0).Codigo+"%')"+
					" or idexpositor in (select idexpositordestacado from expositordestacado where idsector="+sectorId+") or ',' || sector || ',' like '%,"+sectorId+",%'";
			
			List<ExpositorExtendido> expositoresDestacados=database.queryTable(query, ExpositorExtendido.class,"","");
			if (expositoresDestacados.size()>0) {
				List<String> destacados=new ArrayList<String>();
				List<String> circulados=new ArrayList<String>();
				// Every non-empty stand is highlighted in upper case, and only those featured in
				// this sector are also circled.
				for (ExpositorExtendido expositorExtendido:expositoresDestacados) {
					if (!expositorExtendido.Stand.equals("")) {
						destacados.add(expositorExtendido.Stand.toUpperCase());
						if (expositorExtendido.EsDestacado) {
							circulados.add(expositorExtendido.Stand.toUpperCase());								
						}
					}
				}
				if (destacados.size()>0) {
					planoView.nombreSeleccionado=filter;
					planoView.destacados=destacados;
					planoView.circulados=circulados ;
					planoView.invalidate();
				}
			}
		} else {
			planoView.nombreSeleccionado=filter;
			planoView.destacados=null;
			// For no sector, the plan falls back to circling the globally featured stands, which
			// are loaded only when filter is empty.
			planoView.circulados=featuredStands;
			planoView.invalidate();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		planoView.setOnStandSeleccionadoListener(new PlanoView.OnStandSelectedListener() {
			public void onStandSelected(Modulo modulo) {
				// Quotes in the stand name are doubled for the SQL literal. A name with a dash
				// matches any stand containing the part before the first dash, so "A12-B" searches
				// like '%A12%'.
				String whereClause=" where stand='" + modulo.Nombre.replace("'", "''") + "' ";
				if (modulo.Nombre.contains("-")) {
					whereClause = " where stand like '%" + modulo.Nombre.split("-")[0].replace("'", "''") + "%'";
				}
				final List<Expositor> expositores = database.queryList(Expositor.class, whereClause, "");				
				// One match is shown as a direct button, several fill a spinner, and none hide
				// both controls.
				if (expositores.size()==1) {
					selectedExhibitor=expositores.get(0);
					exhibitorButton.setText(selectedExhibitor.NombreComercial);
					exhibitorButton.setVisibility(View.VISIBLE);
					exhibitorSpinner.setVisibility(View.GONE);
				} else if (expositores.size()>1) {
					selectedExhibitor=null;
					exhibitorButton.setText("");
					exhibitorButton.setVisibility(View.GONE);
					
					exhibitorSpinner.setVisibility(View.VISIBLE);
					// Row 0 is a prompt, so exhibitor rows sit one position later and selection
					// maps back with position-1 while ignoring the prompt.
					String[] spinnerArray = new String[expositores.size()+1];
					
					int i=0;
					spinnerArray[i]=getString(R.string.seleccione_expositor);					
					i++;
					for (Expositor expositor:expositores) {
						spinnerArray[i] = expositor.NombreComercial;
						i++;
					}	
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_dropdown_item_1line, spinnerArray);
					exhibitorSpinner.setAdapter(spinnerArrayAdapter);
					exhibitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if (position!=0) {
								selectedExhibitor=expositores.get(position-1);
								FragmentManager fm=getActivity().getSupportFragmentManager();
								ExpositorViewPagerFragment expositorFragment=ExpositorViewPagerFragment.newInstance(getActivity(), selectedExhibitor.IdExpositor, true);
								// The exhibitor screen is added over R.id.container and put on the
								// back stack, using "expositor" plus its id as both the tag and
								// the back-stack name.
								fm.beginTransaction().add(R.id.container, expositorFragment,"expositor"+ selectedExhibitor.IdExpositor).addToBackStack("expositor"+selectedExhibitor.IdExpositor).commit();		
							}
						}
		
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
					});
				} else {
					selectedExhibitor=null;
					exhibitorButton.setText("");
					exhibitorButton.setVisibility(View.GONE);
					exhibitorSpinner.setVisibility(View.GONE);
				}
			}
		});
		
		exhibitorButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					if (selectedExhibitor!=null) {
						FragmentManager fm=getActivity().getSupportFragmentManager();
						ExpositorViewPagerFragment expositorFragment=ExpositorViewPagerFragment.newInstance(getActivity(), selectedExhibitor.IdExpositor, true);
						fm.beginTransaction().add(R.id.container, expositorFragment,"expositor"+selectedExhibitor.IdExpositor).addToBackStack("expositor"+ selectedExhibitor.IdExpositor).commit();																						
					}
				}
			});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared before inflating so that repeated builds do not duplicate the plan's
		// items.
		menu.clear();
		
		inflater.inflate(R.menu.plano, menu);
		
		// Only the unfiltered main plan switches the action bar navigation mode, following
		// Config.TIENE_FILTRO_SECTOR_EXPOSITORES, and hides the title.
		if (filter.equals("") && sectorId==-1) {
			if (Config.TIENE_FILTRO_SECTOR_EXPOSITORES) {
				((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);			
			} else {
				((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);			
			}
			((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		
		// Read before lockDrawer below, and only the first time the menu is built, so it records
		// whether the indicator was on before this fragment changed it. onDestroy unlocks the
		// drawer only if it was on.
		if (drawerIndicator==null) {
			drawerIndicator=((DualPaneHost)getActivity()).drawerToggle.isDrawerIndicatorEnabled();
		}
		// The drawer is locked and the up arrow shown when exactly one of a text filter or a
		// sector is set.
		if (!filter.equals("")^(sectorId!=-1)) {
			((MainActivity)getActivity()).lockDrawer();
			((DualPaneHost)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (sectorId!=-1) {
			((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, and the PlanoView is added to its llPlano
		// container at the end of this method.
		View layout=inflater.inflate(R.layout.fragment_plano, null);
		
		database=new DatabaseHelper(getActivity());
		database.getDatabase();
		
		this.container = (LinearLayout) layout.findViewById(R.id.llPlano);
		
		modules = database.queryList(Modulo.class, "","");
		drawElements = database.queryList(ElementoDibujo.class, "","");
		
		planoView=new PlanoView(getActivity(),modules,drawElements,filter);
		
		exhibitorButton=(Button)layout.findViewById(R.id.btnPlanoExpo);
		exhibitorSpinner=(Spinner)layout.findViewById(R.id.spnPlanoExpositores);
		
		favoriteStands=database.queryColumn(String.class,"Select stand from expositor where idexpositor in (select idexpositor from Expositorfavorito)");
		// Each highlight list is given to the view only when it is non-empty, otherwise the view's
		// list stays as it was.
		if (favoriteStands.size()>0) {
			planoView.favoritos=favoriteStands;
		}
		
		visitedStands=database.queryColumn(String.class,"Select stand from expositor where idexpositor in (select idexpositor from ExpositorVisitado)");
		if (visitedStands.size()>0) {
			planoView.visitados=visitedStands;			
		}
		
		if (filter.equals("")) {
			featuredStands=database.queryColumn(String.class,"select stand from expositor where idexpositor in (select idexpositordestacado from expositordestacado) ");			
			if (featuredStands.size()>0) {
				planoView.circulados=featuredStands;						
			}
		}

		this.container.addView(planoView);

		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The drawer is unlocked only when the indicator was recorded as enabled, and a menu that
		// was never built leaves drawerIndicator null, so the drawer is left alone.
		if (drawerIndicator!=null && drawerIndicator) {
			((MainActivity)getActivity()).unlockDrawer();
		}
	}
}
