/*
 * Shows the signed-in user's stored profile (name, company, interests, photo and logo), lets the
 * user replace the photo or logo from the camera or gallery and edit the interests, then sends
 * only the changed parts to the server. onCreateView binds the views, and onActivityCreated then
 * wires the listeners, loads the first Perfil row from the local database and renders it through
 * showProfile. Picker results and text edits set the hasNew…/interestsChanged flags. The save
 * button reads those flags, packs the changed parts into a ProfileUpdate and runs ProfileSaveTask,
 * which uploads each part in the background, writes the profile back to the database and then
 * either shows an error or leaves the screen.
 */
package es.rentador.interihotelmallorca.networking;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.DualPaneHost;
import es.rentador.interihotelmallorca.MainActivity;
import es.rentador.interihotelmallorca.MiApp;
import es.rentador.interihotelmallorca.R;
import es.rentador.interihotelmallorca.WebService;
import es.rentador.interihotelmallorca.AppUtils;
import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.networking.Perfil;

import java.util.List;

public class ProfileFragment extends Fragment {
	
	private View rootView;
	
	// UI Elements
	private TextView nameView;
	private TextView companyView;
	private TextView changePasswordView;
	private TextView optOutView;     
	private ImageView photoView;
	private ImageView logoView;
	private Button saveButton;
	private EditText interestsEdit;
	
	/**
	 * File path of the last gallery pick, read from the MediaStore DATA column and decoded
	 * straight into the photo or logo view.
	 */
	String photoPath;
	
	private DatabaseHelper database;
	
	ImageLoader imageLoader;
	
	/**
	 * First Perfil row from the database, set in onActivityCreated. ProfileSaveTask changes its
	 * flags and interests and writes it back.
	 */
	private Perfil profile;
	
	/**
	 * Dirty flags set by picker results and the text watcher. The save button reads them to decide
	 * which parts go into the ProfileUpdate.
	 */
	boolean hasNewPhoto = false;
	boolean hasNewLogo = false;
	boolean interestsChanged = false;

    Tracker tracker;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Needed so onCreateOptionsMenu runs, which is where the action bar title and navigation
		// mode are set.
		setHasOptionsMenu(true);
		((DualPaneHost)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		imageLoader = new ImageLoader(getActivity());
	    database = new DatabaseHelper(getActivity());
	    
	    // The views used here must already be bound by onCreateView, which the fragment lifecycle
	    // runs before onActivityCreated.
	    saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: if only the interests were edited, the update carries interests while
				// photo and logo stay null, so the task skips both uploads.
				if (interestsChanged || hasNewLogo || hasNewPhoto) {
					ProfileUpdate update = new ProfileUpdate();
					if (interestsChanged) update.interests = interestsEdit.getText().toString();
					// The cast holds because hasNewPhoto is only set after onActivityResult has
					// put a Bitmap into the view with setImageBitmap.
					if (hasNewPhoto) update.photo = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
					if (hasNewLogo) update.logo = ((BitmapDrawable) logoView.getDrawable()).getBitmap();
					new ProfileSaveTask().execute(update);
				}
				else {
					// Nothing to save
					AppUtils.goBack(getActivity());
					getActivity().getSupportFragmentManager().beginTransaction().remove(ProfileFragment.this).commit();
				}
				
			}
		});
	    
	    interestsEdit.addTextChangedListener(new TextWatcher() {					
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit marks the interests dirty, even one that restores the original text.
				interestsChanged = true;
			}
		});
	    
	    photoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 0 means photo and 1 means logo. Gallery picks add 2, giving the 2
				// (photo) and 3 (logo) cases in onActivityResult.
				showImagePicker(0);
			}
		});
	    
	    logoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showImagePicker(1);
			}
		});
		
		changePasswordView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any failure to start the viewer, such as no app handling the intent, is ignored.
				try {
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/bigdata/en/Account/ChangePassword"));
				    startActivity(intent);
				}
				catch (Exception e){}
			}
		});
		optOutView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/bigdata/en/myprofile/requestoptout"));
				    startActivity(intent);
				}
				catch (Exception e){}
			}
		});
	    
	    
	    database = new DatabaseHelper(getActivity());
	    database.getDatabase();
	    // Empty selection and arguments return every stored Perfil. Only the first row is used.
	    List<Perfil> perfiles = database.queryList(Perfil.class,  "", "");
	    // With no stored profile the fragment shows an error, removes itself and opens
	    // LoginActivity.
	    if (perfiles.size() == 0) {
	    	Toast.makeText(getActivity(), getString(R.string.error_carga_perfil), Toast.LENGTH_LONG).show();
	    	AppUtils.goBack(getActivity());
	    	getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	    	Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
	    }
	    else {
	    	profile = perfiles.get(0);
	    	showProfile(perfiles.get(0));

            // Send tracker visit
            tracker = ((MiApp) this.getActivity().getApplication()).getTracker();
            if (tracker != null) {
                // The event label is the profile id, so visits can be counted per profile.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Perfil").setAction("Acceso").setLabel(Integer.toString(profile.IdPerfil)).build());
            }
	    }
	    
	}
	
	
	public void showProfile(Perfil perfil) {
		nameView.setText(perfil.Nombre);
		companyView.setText(perfil.Empresa);
		
		interestsEdit.setText(perfil.DescripcionIntereses);
		// setText above fires afterTextChanged, which sets the flag. Without this reset, every
		// save would resend unchanged interests.
		interestsChanged = false;
		
		// If a photo exists, it is fetched remotely by profile id at Config.SIZE_IMAGENES.
		// Otherwise a placeholder drawable is shown. The logo below follows the same rule.
		if (perfil.TieneFoto) {
			String url = "http://api.example/APIC/DameFotoUsuario?clave=YOUR_API_KEY&id=" + Integer.toString(perfil.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES;
			imageLoader.display(url, photoView);
		}
		else photoView.setImageResource(R.drawable.ic_foto);
		
		if (perfil.TieneLogo) {
			String url = "http://api.example/APIC/DameLogoUsuario?clave=YOUR_API_KEY&id=" + Integer.toString(perfil.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES;
			imageLoader.display(url, logoView);
		}
		else logoView.setImageResource(R.drawable.ic_logo);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_perfil, container, false);
		nameView = (TextView) rootView.findViewById(R.id.lblPerfilNombre);
		companyView = (TextView) rootView.findViewById(R.id.lblPerfilEmpresa);
		interestsEdit = (EditText) rootView.findViewById(R.id.txtPerfilIntereses);
		photoView = (ImageView) rootView.findViewById(R.id.imgPerfilFoto);
		logoView = (ImageView) rootView.findViewById(R.id.imgPerfilLogo);
		saveButton = (Button) rootView.findViewById(R.id.btnPerfilGuardar);
		changePasswordView = (TextView) rootView.findViewById(R.id.lblPerfilModificaPAssword);
		optOutView = (TextView) rootView.findViewById(R.id.lblPerfilDardeBaja);

		return rootView;
	}

	
	/**
	 * requestCode is 0 for the photo or 1 for the logo. The camera button passes it unchanged and
	 * the gallery button adds 2, so picking the logo from the gallery yields 3.
	 */
	private void showImagePicker(final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.selecciona_imagen);
		
		builder.setPositiveButton(R.string.desde_camara,  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        startActivityForResult(intent, requestCode);
				
			}
		});
		
		builder.setNegativeButton(R.string.desde_galeria, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		
				// Gallery picks use the request code shifted by 2
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        startActivityForResult(intent, requestCode + 2);
			}
		});	
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    switch (requestCode) {
	    	case 0:
	    	case 1:
	    		if (resultCode == Activity.RESULT_OK) {
				    // A capture intent without an output location returns a small thumbnail Bitmap
				    // in the "data" extra, and that thumbnail is what gets shown and later
				    // uploaded.
				    Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				    if (requestCode == 0) {
					    photoView.setImageBitmap(thumbnail);
					    hasNewPhoto = true;
				    }
				    else {
					    logoView.setImageBitmap(thumbnail);
					    hasNewLogo = true;
				    }
	    		}
	    		break;
	    	case 2:
	    	case 3:
	    		if (resultCode == Activity.RESULT_OK && data != null) {
					 Cursor cursor = null;
					 try {
					     Uri originalUri = data.getData();
					     String[] filePathColumn = {MediaStore.Images.Media.DATA};
			
			             // Get the cursor
			            cursor = getActivity().getContentResolver().query(originalUri, filePathColumn, null, null, null);
					     // Move to first row
					     cursor.moveToFirst();
			
					     //Get the column index of MediaStore.Images.Media.DATA
					     int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					     
					     //Gets the String value in the column
					     photoPath = cursor.getString(columnIndex);
					     cursor.close();
					    	
					     // 2 is the photo slot and 3 is the logo slot, matching the offset added
					     // in showImagePicker.
					     if (requestCode == 2) {
					    	 photoView.setImageBitmap(BitmapFactory.decodeFile(photoPath));
					    	 hasNewPhoto = true;
					     }
					     else {
					    	 logoView.setImageBitmap(BitmapFactory.decodeFile(photoPath));
					    	 hasNewLogo = true;
					     }
					 }
					 catch (Exception e) {
						 // Any failure while resolving or reading the path closes the cursor if it
						 // is open and shows a message. The dirty flags are left as they were.
						 if (cursor != null) cursor.close();
						 Toast.makeText(getActivity(), R.string.error_obteniendo_imagen, Toast.LENGTH_LONG).show();
					 }
	    		}
	    		break;
	    }
	    
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu leaves the action bar without items while this screen shows. It then
		// switches to standard navigation with this screen's title.
		menu.clear();  	
	    ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_perfil));
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("test",  "test");
	}
	

	/**
	 * Carries only the changed parts. A null field means that part is unchanged and the task skips
	 * it.
	 */
	class ProfileUpdate {
		public Bitmap photo;
		public Bitmap logo;
		public String interests;		
	}
	
	/**
	 * The network and database work runs off the UI thread, and onPostExecute reports back on the
	 * UI thread. The Boolean result is true when something failed, not when it succeeded.
	 */
	class ProfileSaveTask extends AsyncTask<ProfileUpdate, Void, Boolean> {

		@Override
		protected Boolean doInBackground(ProfileUpdate... update) {
			// Only the first ProfileUpdate passed to execute is processed.
			return saveProfile(update);
		}
		
		@Override
		protected void onPostExecute(Boolean error) {
			onSaved(error);
		}
		
		protected Boolean saveProfile(ProfileUpdate... update) {
			Boolean error = false;
			Boolean photoFailed = false, logoFailed = false;
			
			
			// Upload photo
			if (update[0].photo != null) {
				
				String urlSubeFoto =  "http://api.example/APIC/SubeFotoUsuario/YOUR_API_KEY/" + 
						Config.email + "/" + Config.password;
				WebService uploadService = new WebService();
				String respuesta = uploadService.uploadImage(urlSubeFoto, update[0].photo, "imagen"); 		
				
				// Any reply starting with "err" in any letter case counts as a failure, for
				// example "ERROR..." once lowercased.
				if (respuesta.toLowerCase().startsWith("err")) {
					error = photoFailed = true;
				}
			
			}
			
			// Upload logo
			if (update[0].logo != null) {
				String urlSubeLogo =  "http://api.example/APIC/SubeLogoUsuario/YOUR_API_KEY/" + 
						Config.email + "/" + Config.password;
				WebService uploadService = new WebService();
				String respuesta = uploadService.uploadImage(urlSubeLogo, update[0].logo, "imagen"); 		
				
				if (respuesta.toLowerCase().startsWith("err")) {
					error = logoFailed = true;
				}				
			}
			
			// Interests changed?
			if (update[0].interests != null) {
				String urlInteresses =  "http://api.example/APIC/ActualizaInteresesPerfil/YOUR_API_KEY/" + 
				Config.email + "/" + Config.password + "/?intereses=" + Uri.encode(update[0].interests);
				String respuesta = WebService.request(urlInteresses);
				if (respuesta.toLowerCase().startsWith("err")) {
					error = true;
				}				
			}
			
			// These lines only ever turn the flags on. A profile without a photo gains one only if
			// a photo was sent and its upload did not fail, while one that already had a photo
			// keeps it even if this upload failed.
			if (!profile.TieneFoto) profile.TieneFoto = update[0].photo != null && !photoFailed;
			if (!profile.TieneLogo) profile.TieneLogo = update[0].logo != null && !logoFailed;
			// The local interests are updated even when the server request for them failed.
			if (update[0].interests != null) profile.DescripcionIntereses = update[0].interests;
			// The profile is written back to the database whatever the outcome of the uploads.
			database.update(profile);
				
			return error;
		}
		
		
		/**
		 * On error the screen stays open and the dirty flags remain set, so pressing save again
		 * resends every changed part.
		 */
		protected void onSaved(Boolean error) {
			if (error) {
				Toast.makeText(getActivity(), R.string.error_actualizando, Toast.LENGTH_LONG).show();
			}
			else {
				AppUtils.goBack(getActivity());
				getActivity().getSupportFragmentManager().beginTransaction().remove(ProfileFragment.this).commit();
			}
		}
		
	}
	
}
