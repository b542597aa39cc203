package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.rentador.interihotelmallorca.images.ImageLoader;

/**
 * Muestra una imagen cargada a partir de su URL
 */
public class ImageDetailFragment extends Fragment {
    ImageLoader imageLoader;

    /**
     * La URL de la imagen a mostrar
     */
    private String imageUrl;

     private ImageView imageView;

    /**
     * Crea un nuevo fragmento y le establece los argumentos correspondientes
     * 
     * @param imageUrl
     *            La URL de la imagen a mostrar
     * @return El nuevo fragmento
     */
    static ImageDetailFragment newInstance(String imageUrl) {
        ImageDetailFragment f = new ImageDetailFragment();
        // The URL is also kept in the arguments, from which an instance recreated by the system
        // reads it.
        f.imageUrl = imageUrl;
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        f.setArguments(args);
        
        return f;
    }

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (imageUrl == null) {
            imageUrl = getArguments().getString("imageUrl");
        }
    }

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(
     *		android.view.LayoutInflater, android.view.ViewGroup,
     *		android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_detail, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        
        // A new loader is created every time the view is created, and loading starts at once into
        // the freshly inflated view.
        imageLoader = new ImageLoader(getActivity());

        imageLoader.display(imageUrl, imageView);
        
        return rootView;
    }
}
