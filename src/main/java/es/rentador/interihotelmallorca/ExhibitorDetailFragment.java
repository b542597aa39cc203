/*
 * Shows one exhibitor's detail sheet and lets the user mark it as favourite or visited and request
 * or schedule an appointment. newInstance hands over the exhibitor and the activity's own mark
 * boxes, and keeps the exhibitor id in the arguments. onCreateView looks up the views and applies
 * the Config visibility flags. onActivityCreated creates the loader and database helper, wires the
 * three checkbox listeners, sets the appointment box from the database, and then calls
 * showExhibitor to fill the text and links and send an analytics event. Favourite and visited
 * marks are written to SQLite by delete then insert, and copied to the exhibitor object and the
 * parent boxes. The appointment box follows one of three Config modes: AppointmentDialog, a local
 * agenda dialog, or hidden.
 */
package es.rentador.interihotelmallorca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.ExpositorExtendido;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Contiene una vista con el detalle de informacion de un expositor
 */
public class ExhibitorDetailFragment extends Fragment {
    /**
     * Created in onActivityCreated and used by showExhibitor to load the logo, so showExhibitor
     * must not run before that.
     */
    ImageLoader imageLoader;
    private View rootView;

    /**
     * El expositor para el que se muestra el detalle
     */
    private ExpositorExtendido exhibitor;
    
    /**
     * El checkbox de favorito del fragmento
     */
    private CheckBox favoriteCheckBox;
    
    /**
     * El checkbox de visitado del fragmento
     */
    private CheckBox visitedCheckBox;

    /**
     * El checkbox de favoritos de la actividad, si existe
     */
    private CheckBox parentFavoriteBox;
    
    /**
     * El checkbox de visitados de la actividad, si existe
     */
    private CheckBox parentVisitedBox;

    /**
     * Checked when an appointment exists for this exhibitor; what it reads and what its click does
     * depend on the Config agenda mode chosen in onActivityCreated.
     */
    private CheckBox appointmentCheckBox; 
    /**
     * Created in onActivityCreated; every mark and appointment handler writes through it, so none
     * of them may run before that.
     */
    private DatabaseHelper dbHelper;
    
    /**
     * All the views below are looked up in onCreateView and filled by showExhibitor, so
     * showExhibitor needs onCreateView to have run first.
     */
    private ImageView logoImage;
    private TextView nameView;
    private TextView descriptionView;
    private TextView addressView;
    private TextView postalCodeView;
    private TextView provinceView;
    private TextView countryView;
    private TextView webView;
    private TextView emailView;
    private TextView phoneView;
    private TextView pavilionView;
    private TextView standView;
    private LinearLayout socialLayout;
    private LinearLayout addressLayout;
    private ImageView facebookIcon;
    private ImageView twitterIcon;
    private ImageView linkedinIcon;
    
    /**
     * Taken from the application in onActivityCreated; it may be null, and then no analytics event
     * is sent.
     */
    Tracker tracker;
    
    /**
     * Crea un nuevo fragmento y le establece los argumentos correspondientes
     * 
     * @param expositor
     *            El expositor para el que se muestra el detalle
     * @return El nuevo fragmento
     */
    public static ExhibitorDetailFragment newInstance(Expositor expositor, CheckBox favoriteCheckBox, CheckBox visitedCheckBox) {
        // The fields are set directly, so they hold values only on the instance built here; an
        // instance the system recreates with the no-argument constructor has them all null and
        // reads the exhibitor again by the id kept in the arguments (the parent boxes stay null).
        ExhibitorDetailFragment f = new ExhibitorDetailFragment();
        // The runtime object must be an ExpositorExtendido; a plain Expositor makes this cast
        // throw ClassCastException.
        f.exhibitor = (ExpositorExtendido) expositor;
        // These activity-level boxes are kept in step with this sheet's boxes when the marks
        // change; either may be null.
        f.parentFavoriteBox = favoriteCheckBox;
        f.parentVisitedBox = visitedCheckBox;
        Bundle args = new Bundle();
        // Only the id survives recreation; onActivityCreated uses it to read the exhibitor again
        // when the field is null.
        args.putInt("idexpositor", expositor.IdExpositor);
        f.setArguments(args);
        
        return f;
    }

    /**
     * Muestra la informacion del expositor proporcionado
     * @param exhibitor El expositor a mostrar
     */
    public void showExhibitor(ExpositorExtendido exhibitor) {
        // The boxes show the flags as loaded; setChecked does not fire the click listeners, so
        // nothing is written to the database here.
        favoriteCheckBox.setChecked(exhibitor.EsFavorito);
        visitedCheckBox.setChecked(exhibitor.EsVisitado);
        // Mueve el checkbox de favorito al final de su contenedor
        LinearLayout parent = (LinearLayout) favoriteCheckBox.getParent();
        parent.removeView(favoriteCheckBox);
        parent.addView(favoriteCheckBox);
        
        String description = exhibitor.Descripcion; 
        // Any other language code keeps Descripcion; whichever text is chosen goes through
        // Html.fromHtml, so markup in it is rendered.
        if(Config.idioma.equals("en")) {
            description = exhibitor.DescripcionEn;
        }
                
        nameView.setText(exhibitor.NombreComercial);
        descriptionView.setText(Html.fromHtml(description));
        addressView.setText(exhibitor.Direccion);
        // Postal code and town share one line, so 07001 and a town name give "07001" followed by a
        // space and the town.
        postalCodeView.setText(exhibitor.CodigoPostal + " " + exhibitor.Poblacion);
        provinceView.setText(exhibitor.Provincia);
        countryView.setText(exhibitor.Pais);
        // The label and the value are joined with a space; a pavilion of 2 shows the textoPabellon
        // string, a space and 2.
        pavilionView.setText(getString(R.string.textoPabellon) + " " + exhibitor.Pabellon);
        standView.setText(getString(R.string.textoStand) + " " + exhibitor.Stand);

        String web = exhibitor.Web;
        if(!web.toUpperCase().startsWith("HTTP")) {
            web = "http://" + web;
        }
        webView.setText(exhibitor.Web);
        webView.setPaintFlags(webView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        final String webLink = web;
        webView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to open the link, such as no app handling the intent, is caught, and
                // the tap then does nothing.
                try {
                    Intent openWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                    startActivity(openWebIntent);
                } catch (Exception ignored) {
                }
            }
        });

        // With an empty Email the link is just "mailto:", and the click handler compares against
        // that and then does nothing.
        String email = "mailto:" +  exhibitor.Email;
        final String mailto = email;
        emailView.setText(exhibitor.Email);
        emailView.setPaintFlags(emailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // The trim also catches an Email made only of spaces: "mailto:  " trims to
               // "mailto:".
               if(!mailto.trim().equals("mailto:")) {
                   try {
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailto));
                        startActivity(emailIntent);
                      } catch (Exception ignored) {
                      }
                }
            }
        });

        String tel = "tel:" +  exhibitor.Telefono;
        final String telTo = tel;
        phoneView.setText(exhibitor.Telefono);
        phoneView.setPaintFlags(phoneView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        phoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Same guard as the email link: an empty or blank Telefono leaves "tel:", and the
               // tap is ignored.
               if(!telTo.trim().equals("tel:")) {
                   try {
                        Intent phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(telTo));
                        startActivity(phoneIntent);
                      } catch (Exception ignored) {
                      }
                }
            }
        });
        
        // Icons are set up only when social data is shown; otherwise onCreateView has already
        // hidden the whole social layout.
        if(Config.MOSTRAS_DATOS_REDES_EXPOSITOR) {
            // A blank value hides the icon. A value that starts with http in any case is used as
            // the URL, and anything else is appended to the fixed profile prefix.
            if (!exhibitor.Linkedin.trim().equals("")) {
                linkedinIcon.setVisibility(View.VISIBLE);                
                String linkedin = exhibitor.Linkedin.toLowerCase().startsWith("http") ? exhibitor.Linkedin : "https://www.linkedin.com/in/" + exhibitor.Linkedin;
                final String linkedinUrl = linkedin;
    
                linkedinIcon.setOnClickListener(new OnClickListener() {
                  public void onClick(View view) {
                      try {
                            Intent openWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkedinUrl));
                            startActivity(openWebIntent);
                          } catch (Exception ignored) {
                          }
                  }
    
                });
            } else {
                linkedinIcon.setVisibility(View.GONE);
            }
    
            // Same rule as for LinkedIn, with the Twitter prefix.
            if (!exhibitor.Twitter.trim().equals("")) {
                twitterIcon.setVisibility(View.VISIBLE);
                String twitter = exhibitor.Twitter.toLowerCase().startsWith("http") ? exhibitor.Twitter : "https://twitter.com/" + exhibitor.Twitter;
                final String twitterUrl = twitter;
    
                twitterIcon.setOnClickListener(new OnClickListener() {
                  public void onClick(View view) {
                      try {
                            Intent openWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                            startActivity(openWebIntent);
                          } catch (Exception ignored) {
                          }
                  }
    
                });
            } else {
                twitterIcon.setVisibility(View.GONE);
            }
    
            // Same rule again, with the Facebook prefix.
            if (!exhibitor.Facebook.trim().equals("")) {
                facebookIcon.setVisibility(View.VISIBLE);
                String facebook = exhibitor.Facebook.toLowerCase().startsWith("http") ? exhibitor.Facebook : "https://facebook.com/" + exhibitor.Facebook;
                final String facebookUrl = facebook;
                
                facebookIcon.setOnClickListener(new OnClickListener() {
                  public void onClick(View view) {
                      try {
                            Intent openWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                            startActivity(openWebIntent);
                          } catch (Exception ignored) {
                          }
                  }
    
                });
                
            } else {
                facebookIcon.setVisibility(View.GONE);
            }
        }

        // Without a logo no load is started, so the image view keeps whatever the layout gives it.
        if(exhibitor.TieneLogo) {
            // The URL ends with the exhibitor id, so id 42 ends it with /42.
            String logoPath = "http://services.example/ivent/DameLogoExpositor/API_KEY_PLACEHOLDER/" + Integer.toString(exhibitor.IdExpositor);
            imageLoader.display(logoPath, logoImage);
        }
        
        // && binds tighter than ||, so the box is hidden when the exhibitor has no agenda, or when
        // exhibitor appointments are on and its Tipo is not in TIPOS_AGENDA. With TieneAgenda true
        // and AGENDA_EXPOSITORES false it stays visible whatever the Tipo. This line can only hide
        // the box, never show it again.
        if(Config.AGENDA_EXPOSITORES && !Config.TIPOS_AGENDA.contains(exhibitor.Tipo) || !exhibitor.TieneAgenda) {
            appointmentCheckBox.setVisibility(View.GONE);
        }
    }

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The loader and the helper must exist before the listeners and showExhibitor below use
        // them; onCreateView has already run, so the view fields are set.
        imageLoader = new ImageLoader(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        // Rebuilt by the system: the exhibitor is read again, with the user's marks, by its id.
        if (exhibitor == null) {
            exhibitor = ExpositorViewPagerFragment.readExhibitor(dbHelper, getArguments().getInt("idexpositor"));
        }
        
        // The activity must implement DualPaneHost or this cast throws; in dual-pane mode both
        // mark boxes on this sheet are hidden.
        DualPaneHost host = (DualPaneHost) getActivity();
        if(host.dualPane) {
            favoriteCheckBox.setVisibility(View.GONE);           
        }
        favoriteCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CheckBox check = (CheckBox) arg0;
                // The box has already toggled when onClick runs, so isChecked is the new state. It
                // goes to the exhibitor object, to the activity's box when present, and to the
                // database.
                exhibitor.EsFavorito = check.isChecked();
                if(parentFavoriteBox != null) {
                    parentFavoriteBox.setChecked(check.isChecked());
                }
             
                SQLiteDatabase db = dbHelper.getDatabase();
                // Delete then insert: after each tap the table holds one row for this id when the
                // box is checked and none when it is not, however many taps came before.
                db.execSQL("delete from expositorfavorito where idexpositor=" + Integer.toString(exhibitor.IdExpositor));
                if(check.isChecked()) {
                    db.execSQL("insert into expositorfavorito (idexpositor) values (" + Integer.toString(exhibitor.IdExpositor) + ")");        
                }
            }
        });
        
        if(host.dualPane) {
            visitedCheckBox.setVisibility(View.GONE);
        }
        visitedCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CheckBox check = (CheckBox) arg0;
                // Same flow as the favourite box, against the visited table.
                exhibitor.EsVisitado = check.isChecked();
                
                if(parentVisitedBox != null) {
                    parentVisitedBox.setChecked(check.isChecked());
                }
                
                SQLiteDatabase db = dbHelper.getDatabase();
                db.execSQL("delete from expositorvisitado where idexpositor=" + Integer.toString(exhibitor.IdExpositor));
                if(check.isChecked()) {
                    db.execSQL("insert into expositorvisitado (idexpositor) values (" + Integer.toString(exhibitor.IdExpositor) + ")");        
                }
            }
        });
        
        // Three modes. With exhibitor appointments the box is checked when any row in the cita
        // table targets this exhibitor. With a personal agenda it reads Miagenda. With neither,
        // the box is hidden.
        if(Config.AGENDA_EXPOSITORES) {
            appointmentCheckBox.setText(getString(R.string.solicitar_cita));
            
            // Only the row count matters, so the query selects a constant.
            List<Long> dates = dbHelper.queryColumn(Long.class, "select 0 from cita where idcuentadestino=" + exhibitor.IdExpositor);            
            if(dates.size() > 0) {
                appointmentCheckBox.setChecked(true);
            }
        }            
        else {
            if(Config.TIENE_AGENDA) {
                appointmentCheckBox.setText(getString(R.string.añadir_a_mi_agenda));

                // SQLite matches table names without regard to case, so Miagenda here and MiAgenda
                // in the handlers below are the same table.
                List<Long> dates = dbHelper.queryColumn(Long.class, "select fechahora from Miagenda where idexpositor=" + exhibitor.IdExpositor);            
                if(dates.size() > 0) {
                    appointmentCheckBox.setChecked(true);
                }
            }            
            else {
                appointmentCheckBox.setVisibility(View.GONE);
            }
        }
        
        appointmentCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The CheckBox toggles itself before this runs, so every path that does not end in
                // an appointment toggles it back.
                CheckBox check = (CheckBox) arg0;
                if(Config.AGENDA_EXPOSITORES) {
                    // Both the stored code and the email must be non-blank before an appointment
                    // can be requested; otherwise the user is asked to link a credential first.
                    if (!Config.rentadorCode.trim().equals("") && !Config.email.trim().equals("")) {
                        AppointmentDialog appointmentDlg = new AppointmentDialog(getActivity(), exhibitor.IdExpositor);
                        appointmentDlg.setTitle(R.string.cita_con_expositor);
                        appointmentDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Cancelling undoes the toggle made by the tap.
                                appointmentCheckBox.setChecked(!appointmentCheckBox.isChecked());
                            }
                        });
                        
                        appointmentDlg.setCallback(new AppointmentDialog.OnAppointmentListener() {
                            
                            @Override
                            public void onAppointmentCreated() {
                                // Set to true outright rather than toggled, so the box ends
                                // checked whatever the tap did.
                                appointmentCheckBox.setChecked(true);
                            }
                        });
                        
                        appointmentDlg.show();
                        
                    }                
                    else {
                        // Undoes the tap's toggle before the prompt, since no appointment is made
                        // on this path.
                        appointmentCheckBox.setChecked(!appointmentCheckBox.isChecked());
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.cita_con_expositor));
                        builder.setMessage(R.string.necesita_asociar_Acreditacion);
                        builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(AppUtils.isNetworkAvailable(getActivity())) {
                                    SharedPreferences preferences = getActivity().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);                    
                                    // The dialog is prefilled with the value stored under
                                    // "RentadorCode", or with empty text if there is none.
                                    String lastRegisteredCode = preferences.getString("RentadorCode", "");
            
                                    ExhibitorLinkDialog dlg = new ExhibitorLinkDialog(getActivity(), lastRegisteredCode);            
                                    dlg.setTitle(getString(R.string.asociar_acreditacion));
                                    
                                    dlg.setOnExhibitorLinkedListener(new ExhibitorLinkDialog.OnExhibitorLinkedListener() {
    
                                        @Override
                                        public void onExhibitorLinked() {
                                            // performClick toggles the box and runs this handler
                                            // again. That opens the appointment dialog only if
                                            // Config.rentadorCode and Config.email are both
                                            // non-blank by then; otherwise the box toggles back
                                            // and this prompt shows again.
                                            appointmentCheckBox.performClick();
                                        }
                                    });
                                    dlg.show();
                                }
                                else {
                                    // Linking needs the network; without it only a toast is shown,
                                    // and the box stays as restored above.
                                    Toast.makeText(getActivity(), getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancelar), null);                      
                        builder.show();
                    }
                }
                else {  
                    
                    // Personal agenda mode: a local dialog picks an event day and a time and saves
                    // them in MiAgenda.
                    final Dialog dialog = new Dialog(ExhibitorDetailFragment.this.getActivity());
                    dialog.setContentView(R.layout.dialog_cita);
                    dialog.setTitle(getString(R.string.cita_con_expositor));
                    final Spinner daysSpinner = (Spinner) dialog.findViewById(R.id.spnDialogoDias);            
                    final TimePicker hourPicker = (TimePicker) dialog.findViewById(R.id.tpDialogoHora);
                    final CheckBox addCalendarCheck = (CheckBox) dialog.findViewById(R.id.chkDialogoAddCalendar);
                    Button acceptButton = (Button) dialog.findViewById(R.id.btnDialogoAceptar);
                    Button deleteButton = (Button) dialog.findViewById(R.id.btnDialogoEliminar);

                    // CalendarContract, used when this box is checked, exists from API 14, so the
                    // option is made visible only from that level.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        addCalendarCheck.setVisibility(View.VISIBLE);
                    }

                    // The spinner shows the labels while the chosen position indexes dates, so the
                    // two lists must line up one to one.
                    final List<String> formatedDates = AppUtils.getEventDayLabels("dd MMMM");   
                    final List<Date> dates = AppUtils.getEventDays(); 

                    // The host must be MainActivity for this cast; the action bar's themed context
                    // styles the dropdown rows.
                    Context aContext = ((MainActivity) getActivity()).getSupportActionBar().getThemedContext();
                    daysSpinner.setAdapter(new ArrayAdapter<String>(aContext, R.layout.simple_dropdown_item_1line, formatedDates));         
                    hourPicker.setIs24HourView(true);
                    
                    // With a saved appointment the dialog opens on it; without one it keeps the
                    // spinner's first day and the picker's default time.
                    List<Long> savedDates = dbHelper.queryColumn(Long.class, "select fechahora from Miagenda where idexpositor=" + exhibitor.IdExpositor);            
                    if(savedDates.size() > 0) {
                        Long date = savedDates.get(0);
                        Calendar choosedDate = Calendar.getInstance();
                        choosedDate.setTime(new Date(date));
                        
                        // Se selecciona el ultimo dia del evento que coincide con la cita guardada
                        int selected = 0;
                        // Days are compared by day of year only, and if no event day matches,
                        // selected stays 0. A saved appointment on the second event day selects
                        // index 1.
                        for (int i = 0; i < dates.size(); i++) {
                            Calendar eventDay = Calendar.getInstance();
                            eventDay.setTime(dates.get(i));
                           if (choosedDate.get(Calendar.DAY_OF_YEAR) == eventDay.get(Calendar.DAY_OF_YEAR)) {
                                selected = i;
                            }                            
                        }
                        
                        daysSpinner.setSelection(selected);
                        // The saved time is given in 24-hour form, which matches the 24-hour view
                        // set above.
                        hourPicker.setCurrentHour(choosedDate.get(Calendar.HOUR_OF_DAY));
                        hourPicker.setCurrentMinute(choosedDate.get(Calendar.MINUTE));
                    }

                    
                    acceptButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {              
                            int choose = daysSpinner.getSelectedItemPosition();
                                                    
                            Date date = dates.get(choose);                            
                            // The event day's date is kept and only the hour and minute are
                            // replaced. Picking day 2 and 10:30 gives that day at 10:30; seconds
                            // and milliseconds stay as dates gives them.
                            Calendar choosedDate = Calendar.getInstance();
                            choosedDate.setTime(date);
                            choosedDate.set(Calendar.HOUR_OF_DAY, hourPicker.getCurrentHour());
                            choosedDate.set(Calendar.MINUTE, hourPicker.getCurrentMinute());

                            SQLiteDatabase db = dbHelper.getDatabase();
                            // Delete then insert keeps one agenda row for this exhibitor;
                            // FechaHora is stored as epoch milliseconds, the same value the day
                            // lookup above reads back.
                            db.execSQL("delete from MiAgenda where idexpositor=" + Integer.toString(exhibitor.IdExpositor));
                            db.execSQL("insert into MiAgenda (idexpositor,FechaHora) values (" + Integer.toString(exhibitor.IdExpositor) + "," + choosedDate.getTime().getTime() + ")");        

                            if(addCalendarCheck.isChecked()) {

                                try {
                                    // Begin and end are the same instant, so the calendar app
                                    // receives a zero-length event titled with the exhibitor's
                                    // trade name; ACTION_INSERT only opens the app's insert
                                    // screen.
                                    Intent intent = new Intent(Intent.ACTION_INSERT)
                                    .setData(Events.CONTENT_URI)
                                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, choosedDate.getTimeInMillis())
                                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, choosedDate.getTimeInMillis())
                                    .putExtra(Events.TITLE, exhibitor.NombreComercial)
                                    .putExtra(Events.EVENT_LOCATION, ExhibitorDetailFragment.this.getString(R.string.evento_nombre));

                                    startActivity(intent);    
                                    

                                } catch (Exception ex) {
                                    // If no activity handles the insert intent a toast reports it;
                                    // the agenda row is saved either way.
                                    Toast.makeText(ExhibitorDetailFragment.this.getActivity(), ExhibitorDetailFragment.this.getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.dismiss();
                            // Forced to checked after saving, whatever state the tap left.
                            appointmentCheckBox.setChecked(true);
                        }
                     });

                    deleteButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {                          
                            SQLiteDatabase db = dbHelper.getDatabase();
                            // Removes this exhibitor's agenda entry, if there is one, and then
                            // clears the box.
                            db.execSQL("delete from MiAgenda where idexpositor=" + Integer.toString(exhibitor.IdExpositor));
                            
                            appointmentCheckBox.setChecked(false);
                            
                            dialog.dismiss();
                        }
                     });

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // A back press or an outside tap undoes the toggle made by the click.
                            appointmentCheckBox.setChecked(!appointmentCheckBox.isChecked());
                        }
                    });
                    dialog.show();                                        
                }
            }
        });
        
        // Runs last, after the agenda state is set, so its check on TieneAgenda and Tipo can still
        // hide the appointment box.
        showExhibitor(exhibitor);
        
        // Obtenemos el objeto tracker.
        tracker = ((MiApp) getActivity().getApplication()).getTracker();
        
        // Registramos el acceso a la ficha del expositor.
        if (null != tracker) {
            // One event for each opening of the sheet, labelled with the trade name; it is skipped
            // when no tracker is available.
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Expositor")
                .setAction("Acceso")
                .setLabel(exhibitor.NombreComercial)
                .build());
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
        // Inflated without being attached to the container; the fragment manager adds it.
        rootView = inflater.inflate(R.layout.fragment_ficha_expositor, container, false);

        // Only lookups happen here; listeners and content are set later, in onActivityCreated and
        // showExhibitor.
        favoriteCheckBox = (CheckBox) rootView.findViewById(R.id.chkExpositorFichaFavorito);
        visitedCheckBox = (CheckBox) rootView.findViewById(R.id.chkExpositorFichaVisitado);
        appointmentCheckBox = (CheckBox) rootView.findViewById(R.id.chkExpositorFichaAgendado);
        
        nameView = (TextView) rootView.findViewById(R.id.lblExpositorNombre);
        descriptionView = (TextView) rootView.findViewById(R.id.lblExpositorDescripcion);
        addressView = (TextView) rootView.findViewById(R.id.lblExpositorDireccion);
        postalCodeView  = (TextView) rootView.findViewById(R.id.lblExpositorCodigoPostalLocalidad);
        provinceView  = (TextView) rootView.findViewById(R.id.lblExpositorProvincia);
        countryView = (TextView) rootView.findViewById(R.id.lblExpositorPais);
        webView = (TextView) rootView.findViewById(R.id.lblExpositorWeb);
        emailView  = (TextView) rootView.findViewById(R.id.lblExpositorEmail);
        phoneView  = (TextView) rootView.findViewById(R.id.lblExpositorTelefono);
        pavilionView  = (TextView) rootView.findViewById(R.id.lblExpositorPabellon);
        standView  = (TextView) rootView.findViewById(R.id.lblExpositorStand);  
        
        addressLayout = (LinearLayout) rootView.findViewById(R.id.llFichaExpositorDatosDireccion);
        socialLayout = (LinearLayout) rootView.findViewById(R.id.llFichaExpositorRedes);
        
        // The Config flags set the visibility of each section once per view; showExhibitor still
        // fills the fields inside hidden sections.
        addressLayout.setVisibility(Config.MOSTRAS_DATOS_DIRECCION_EXPOSITOR ? View.VISIBLE : View.GONE);
        socialLayout.setVisibility(Config.MOSTRAS_DATOS_REDES_EXPOSITOR ? View.VISIBLE : View.GONE);
        
        facebookIcon = (ImageView) rootView.findViewById(R.id.ivFichaExpositorFacebook);
        twitterIcon = (ImageView) rootView.findViewById(R.id.ivFichaExpositorTwitter);
        linkedinIcon = (ImageView) rootView.findViewById(R.id.ivFichaExpositorLinkedin);
        
        // Stand and pavilion text is still set by showExhibitor even when the view is hidden here.
        if(!Config.MOSTRAR_STAND) {
            standView.setVisibility(View.GONE);
        }
        
        if(!Config.MOSTRAR_PABELLON) {
            pavilionView.setVisibility(View.GONE);
        }
        
        logoImage = (ImageView) rootView.findViewById(R.id.imgExpositorLogoFicha);
                
        return rootView;
    }

    /* (no-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("test", "test");
    }
}
