/*
 * Lists one exhibitor's products in a ListFragment. The exhibitor comes from newInstance or, after
 * the fragment is recreated, from the database by the id kept in the arguments, together with its
 * non-deleted products ordered by description. onActivityCreated builds a ProductoAdapter over
 * that list and adds a centred no-data TextView as the list's empty view. Each row shows English
 * or default texts depending on Config.idioma, a logo or the no-image icon, and the new and
 * ecological badges.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.Producto;

import java.util.List;

public class ProductosFragment extends ListFragment {
	
	private Expositor expositor; // Información que se muestra en la ficha
	/**
	 * Built in onActivityCreated before the adapter is set, so it exists by the time getView asks
	 * it for logos.
	 */
	ImageLoader imageLoader;

	
	/**
	 * The exhibitor passed in must already carry its Productos list, because the field path skips
	 * the database; only its id survives recreation.
	 */
	public static ProductosFragment newInstance(Expositor expositorSeleccionado) {
		
		ProductosFragment fragmentProductos = new ProductosFragment();
		
		// Kept in a field, and its id in the arguments Bundle, so an instance recreated through the
		// empty constructor reads the exhibitor and its products again.
		fragmentProductos.expositor = expositorSeleccionado;
		Bundle args = new Bundle();
		args.putInt("idexpositor", expositorSeleccionado.IdExpositor);
		fragmentProductos.setArguments(args);

		return fragmentProductos;
	}
	
	public ProductosFragment() {
        
        super();
       
  	
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		//Cargo la lista de productos y creamos el adapter
		ProductoAdapter adapter;
		imageLoader=new ImageLoader(getActivity());
		if (expositor == null) {
			DatabaseHelper database = new DatabaseHelper(getActivity());
			String idExpositor = Integer.toString(getArguments().getInt("idexpositor"));
			// The id must match a row, since get(0) on an empty result throws. The product query
			// leaves out rows with eliminada=1 and orders by descripcion.
			expositor = database.queryList(Expositor.class, " where idexpositor=? ", "", idExpositor).get(0);
			expositor.Productos = database.queryList(Producto.class, " where idexpositor=? and eliminada<>1 ", " order by descripcion ", idExpositor);
		}
		
        adapter = new ProductoAdapter(getActivity(),R.layout.row_producto,expositor.Productos);

        // Added to the list's parent because setEmptyView only toggles visibility. It starts GONE,
        // and the list shows it when the adapter has no items.
        TextView textView = new TextView(getActivity());
		textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
		                                          LayoutParams.MATCH_PARENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		textView.setTextColor(getResources().getColor(R.color.Principal));
		textView.setText(getString(R.string.noHayDatos));
		textView.setVisibility(View.GONE);
		((ViewGroup)getListView().getParent()).addView(textView);
		getListView().setEmptyView(textView);
        
		setListAdapter(adapter);
    }
	
	/**
	 * Keeps its own reference to the list so getView reads the same items that ArrayAdapter
	 * counts.
	 */
	class ProductoAdapter extends ArrayAdapter<Producto> {
		 private List<Producto> productos;

		 private Context contexto;
	        public ProductoAdapter(Context context, int resourceId, List<Producto> productos) {
	            super(context, resourceId, productos);
	            this.productos = productos;
	            this.contexto=context;
    }
	        
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        ProductoViewHolder viewHolder = null;
		        Producto producto = productos.get(position);

		        // A holder is only created and tagged for a new row; recycled rows reuse theirs.
		        // This is why every field below is set on each call, replacing values left by
		        // another product.
		        if (convertView == null) {
		            LayoutInflater inflater = ProductosFragment.this.getActivity().getLayoutInflater();
		            convertView = inflater.inflate(R.layout.row_producto, parent, false);
		            viewHolder = new ProductoViewHolder(convertView);
		            convertView.setTag(viewHolder);
		            
		
		        } else {
		            viewHolder = (ProductoViewHolder) convertView.getTag();
		      
		
		        }
		      //Para ingles usamos los textos en inglés
		        String xdescripcion=producto.Descripcion;
		        String xtextoWeb=producto.TextoWeb;
		        // Any language other than "en" keeps the default-language fields.
		        if (Config.idioma.equals("en")){
		        	xdescripcion=producto.DescripcionEn;
		        	xtextoWeb=producto.TextoWebEn;
		        }
		        //Rellenamos los datos
		        viewHolder.getDescripcion().setText(xdescripcion);
		        // Requires a non-null brand, since toString is called on it.
		        viewHolder.getMarca().setText(producto.Marca.toString());
		        // The web text is stored as HTML and rendered with Html.fromHtml.
		        viewHolder.getTextoWeb().setText(Html.fromHtml(xtextoWeb));
		        
		        // The logo is requested by product id only when TieneLogo is set; otherwise the
		        // no-image icon from Config is shown.
		        if (producto.TieneLogo){
		            //busco imagen
		        	String imageURL="http://services.eventapp.example/ivent/DameLogoProducto/YOUR_API_KEY/"+ Integer.toString(producto.IdProducto);
		            imageLoader.display(imageURL,viewHolder.getLogo());
		        }else {
		        	 //Imagen no disponible
		           viewHolder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
		        }    	 
		   
		        // Both branches set visibility because the row may come from a product with other
		        // flags.
		        if (producto.EsNuevo){
		            viewHolder.getNuevo().setVisibility(View.VISIBLE);
		        }
		        else{
		            viewHolder.getNuevo().setVisibility(View.GONE);
		        }

		        if (producto.EsEcologico){
		            viewHolder.getEcologico().setVisibility(View.VISIBLE);
		        }
		        else{
		            viewHolder.getEcologico().setVisibility(View.GONE);
		        }
		        
		        return convertView;
		    }

	        
	        /**
	         * Finds each child view the first time its getter is called and caches it, so later
	         * binds of the same row skip findViewById.
	         */
	        class ProductoViewHolder {
		        View rootView; 
		        
		        TextView descripcion;
		        TextView marca;
		        ImageView logo;
		        LinearLayout nuevo;
		        LinearLayout ecologico;
		        TextView textoWeb;

		        ProductoViewHolder(View rootView) {
		            this.rootView = rootView;
		            this.descripcion = null;
		            this.marca = null;
		            this.logo = null;
		            this.nuevo = null;
		            this.ecologico = null;
		            this.textoWeb = null;
		        }

		        TextView getDescripcion() {
		            if (descripcion == null) {
		                descripcion = (TextView) rootView.findViewById(R.id.lblProductoDescripcion);
		            }
		            return descripcion;
		        }

		        TextView getMarca() {
		            if (marca == null) {
		                marca = (TextView) rootView.findViewById(R.id.lblProductoMarca);
		            }
		            return marca;
		        }
		        
		        TextView getTextoWeb() {
		            if (textoWeb == null) {
		                textoWeb = (TextView) rootView.findViewById(R.id.lblProductoTextoWeb);
		            }
		            return textoWeb;
		        }	        

		        ImageView getLogo() {
		            if (logo == null) {
		                logo = (ImageView) rootView
		                        .findViewById(R.id.imgProductoLogo);
		            }
		            return logo;
		        }

		        LinearLayout getNuevo() {
		            if (nuevo == null) {
		                nuevo = (LinearLayout) rootView
		                        .findViewById(R.id.llProductoNuevo);
		            }
		            return nuevo;
		        }

		        LinearLayout getEcologico() {
		            if (ecologico== null) {
		                ecologico= (LinearLayout) rootView
		                        .findViewById(R.id.llProductoEcologico);
		            }
		            return ecologico;
		        }
		    }
	    } 
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The exhibitor is not written to this Bundle; a recreated fragment reloads it through the
		// idexpositor argument.
		outState.putString("test", "test");
	}

	   
	
}
