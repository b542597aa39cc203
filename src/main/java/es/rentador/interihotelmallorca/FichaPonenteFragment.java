/*
 * Shows one speaker's detail card. onCreateView inflates the layout and caches its child views.
 * onActivityCreated then gets the speaker, fills those views, sends an analytics event and, when
 * the speaker has any event whose idtipo is not 4, embeds a ConferenciasFragment for that speaker.
 * The speaker comes either straight from newInstance or, after the fragment is recreated, from the
 * database by the id kept in the arguments. The options menu callback turns the action bar into a
 * plain bar titled with the speakers label.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.Contacto;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.EventosContacto;

public class FichaPonenteFragment extends Fragment {

	private View rootView;
	private Contacto ponente;
	private DatabaseHelper database;
	private TextView nombre;
	private TextView direccion;
	private TextView web;
	private TextView cargo;
	private TextView empresa;
	private TextView descripcion;
	private LinearLayout conferenciasContainer;
	private ImageView foto;
	/**
	 * Created in onActivityCreated before fillViews runs, because fillViews may call it for the
	 * photo.
	 */
	ImageLoader imageLoader;
	/**
	 * Can be null when the application returns none; the event is only sent when it is present.
	 */
	Tracker tracker;
	
	public static FichaPonenteFragment newInstance(Contacto ponente) {
		FichaPonenteFragment fragmentFichaPonente = new FichaPonenteFragment();

		// The speaker lives in a field, and its id in the arguments Bundle, so an instance recreated
		// through the empty constructor reads it again from the database.
		fragmentFichaPonente.ponente = ponente;
		Bundle args = new Bundle();
		args.putInt("idcontacto", ponente.IdContacto);
		fragmentFichaPonente.setArguments(args);

		return fragmentFichaPonente;
	}
    
	public FichaPonenteFragment() {
        
        super();
    }
	/**
	 * Needs the views cached by onCreateView, so it must run after that. A photo is requested by
	 * speaker id and Config.SIZE_IMAGENES only when TieneFoto is set; otherwise the no-image icon
	 * from Config is set on the same view.
	 */
	public void fillViews(Contacto ponente){
		nombre.setText(ponente.NombreCompleto);
		empresa.setText(ponente.Empresa);
		cargo.setText(ponente.Cargo);
		descripcion.setText(ponente.Notas);
		direccion.setText(ponente.Direccion);
		web.setText(ponente.Web);
		// Runs after setText because Linkify scans the text already in the view; Linkify.ALL links
		// web, email, phone and map addresses.
		Linkify.addLinks(web,Linkify.ALL);
		if (ponente.TieneFoto){
			//Buscamos imagen
			String imageURL="http://services.eventapp.example/ivent/DameFotoContacto/YOUR_API_KEY/?idc="+ Integer.toString(ponente.IdContacto)+"&l="+Config.SIZE_IMAGENES; 
			imageLoader.display(imageURL,foto);
		}else {
			 //Imagen no disponible
		     foto.setImageResource(Config.ID_ICONO_NO_IMAGE);
		}    	    
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Activamos actionbar
        this.setHasOptionsMenu(true);
        ((DualPaneHost) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Built here rather than in newInstance because both need the host activity.
        imageLoader=new ImageLoader(getActivity());
        database=new DatabaseHelper(getActivity());
        
        //Obtenemos datos; si es null los buscamos en base de datos
    	if (this.ponente == null) {
    		// A recreated instance has no speaker in the field, so it is read by the id stored in
    		// newInstance; the id must match a row, since get(0) on an empty result throws.
    		this.ponente = database.queryList(Contacto.class, " where idcontacto=? ", "", Integer.toString(getArguments().getInt("idcontacto"))).get(0);
    	}
    	
		
		//Cargamos datos
		fillViews(ponente);
		
		// Obtain the shared Tracker instance.
		MiApp application = (MiApp) getActivity().getApplication();
		tracker = application.getTracker();
		
		if (tracker != null) {
			// Sent on each onActivityCreated call, labelled with the speaker's full name.
			tracker.send(new HitBuilders.EventBuilder().setCategory("Ponente").setAction("Acceso").setLabel(ponente.NombreCompleto).build());
		}
		
		//cargamos las conferencias si las hay
		if (database.queryList(EventosContacto.class, " where idtipo<>4 and idcontacto="+ponente.IdContacto,"").size()>0){
			// Reached only when the count query finds at least one of this speaker's events with
			// idtipo other than 4; the id is concatenated into that clause.
			conferenciasContainer.setVisibility(View.VISIBLE);
			ConferenciasFragment fconferencias=ConferenciasFragment.newInstanceForContact(ponente.IdContacto);
			// The child fragment manager ties the list to this fragment, and replace keeps at most
			// one list in the container if this method runs again.
			getChildFragmentManager()
		    .beginTransaction()
		    .replace(R.id.fichaPonenteConferenciasContainer, fconferencias)
		    .commit();
		}else{
			conferenciasContainer.setVisibility(View.GONE);
		}
	
	}
	
	/**
	 * Called because setHasOptionsMenu(true) is set in onActivityCreated.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items from the activity and other fragments. The host must be a MainActivity here
		// and a DualPaneHost in onActivityCreated.
		menu.clear();
		
        // Eliminamos menu
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Activamos title
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_ponentes));
	}
	
	/**
	 * Only inflates and caches views; no data is bound until onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_ponente, container, false);
		//Obtenemos la referencia de los text view
		nombre=(TextView)rootView.findViewById(R.id.lblFichaPonenteNombre);
		cargo=(TextView)rootView.findViewById(R.id.lblFichaPonenteCargo);
		direccion=(TextView)rootView.findViewById(R.id.lblFichaPonenteDireccion);
		web=(TextView)rootView.findViewById(R.id.lblFichaPonenteWeb);
		empresa=(TextView)rootView.findViewById(R.id.lblFichaPonenteEmpresa);
		descripcion=(TextView)rootView.findViewById(R.id.lblFichaPonenteDescripcion);
		conferenciasContainer=(LinearLayout)rootView.findViewById(R.id.llFichaPonenteConferencias);
		foto=(ImageView) rootView.findViewById(R.id.imgFichaPonenteFoto);
		return rootView;
	}
	
	/**
	 * The speaker is not written to this Bundle; a recreated fragment gets it back through the
	 * idcontacto argument.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("test", "test");
	}

}
