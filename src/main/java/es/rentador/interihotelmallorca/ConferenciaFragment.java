/*
 * Shows the detail screen for one event. It fills the views from the event, lets the user rate it
 * within a time window, keeps a personal agenda entry in the local MiAgenda table with an optional
 * copy in the device calendar, embeds a speakers list and offers menu actions for the map,
 * comments and questionnaire. The event arrives through newInstance, or it is reloaded by id when
 * the system recreates the fragment. The call order matters: onCreateView binds every view and
 * creates the image loader, and onActivityCreated then opens the database, restores the event and
 * only then calls showEvento, which needs both. A rating is sent by EnviaValoracionTask on a
 * background thread. On success its result step stores the value in valoracionevento, and
 * showEvento reads it back the next time to prefill the bar.
 */
package es.rentador.interihotelmallorca;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.rentador.interihotelmallorca.images.ImageLoader;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Evento;
import es.rentador.interihotelmallorca.model.EventosContacto;
import es.rentador.interihotelmallorca.model.ValoracionEvento;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConferenciaFragment extends Fragment {

    private View rootView;
    /**
     * Set by newInstance or reloaded in onActivityCreated. showEvento, the menu methods and every
     * click handler read it and assume it is non-null.
     */
    private Evento evento;
    private TextView  titleView,  descriptionView, dateView,  scheduleView, locationView, tipoView, sponsorView;
    private LinearLayout ponentesContainer, ratingContainer;
    private CheckBox agendaCheck;
    private ImageView logoView;
    private DatabaseHelper db;
    /**
     * Empty means onCreateOptionsMenu falls back to the generic conferences title.
     */
    private String menuTitle="";
    ImageLoader imageLoader;
    private TextView ratingLabel;
    private RatingBar ratingBar;
    private Button sendButton;
    /**
     * May be null; the hit is only sent when the application returns a tracker.
     */
    Tracker tracker;
    /**
     * The event is kept in a field, and its id in the fragment arguments, from which a fragment
     * the system rebuilds reads it again. With Config.TITULO_CONFERENCIAS_TIPO, the action bar
     * shows the event type instead of the generic title.
     */
    public static ConferenciaFragment newInstance(Evento evento){
        ConferenciaFragment fragment = new ConferenciaFragment();
        fragment.evento=evento;
        if (Config.TITULO_CONFERENCIAS_TIPO) fragment.menuTitle=evento.Tipo;
        Bundle args = new Bundle();
        args.putInt("idevent", evento.IdEvent);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Text comes from item, but the logo and rating state come from the evento field; the only
     * caller passes evento, so both are the same object. Views must already be bound and db
     * opened.
     */
    public void showEvento(Evento item){
        String nombre=item.Nombre,  descripcion=item.Descripcion;
        // Only the exact code "en" selects the English fields; any other language shows the
        // default texts.
        if (Config.idioma.equals("en")) {
            nombre=item.NombreEn;
            descripcion=item.DescripcionEn;
        }
        titleView.setText(nombre);

        descriptionView.setText(descripcion);

        // Times are formatted in GMT so the stored hour is shown unchanged whatever the device
        // zone; a start stored as 09:30 GMT prints "09:30" on any phone.
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Start and end times go on two lines in the same view.
        String infoHorario = sdf.format(item.FechaInicio)+"\n"+sdf.format(item.FechaFin);
        // The day label uses the device's default zone and locale month name, unlike the times
        // above.
        sdf=new SimpleDateFormat("dd MMM", Locale.getDefault());
        String infoFecha = sdf.format(item.FechaInicio);

        dateView.setText(infoFecha);
        scheduleView.setText(infoHorario);

        locationView.setText(item.Ubicacion);
        tipoView.setText(item.Tipo);

        sponsorView.setText(item.PatrocinadoPor);
        // An empty URL shows the placeholder drawable instead of starting a download.
        if (!evento.UrlLogotipo.equals(""))
            imageLoader.display(evento.UrlLogotipo, logoView);
        else
            logoView.setImageResource(R.drawable.ic_no_image_custom);

        if (evento.TieneValoracion){
            // The current time is shifted by Config.GMT_OFFSET so it is compared on the same clock
            // as the stored window dates; with an offset of 3,600,000 ms, 10:00 UTC is compared as
            // 11:00.
            long diftime = Config.GMT_OFFSET;
            Date d = new Date();
            Date ahora = new Date(d.getTime()+diftime);
            // Window not open yet: the label shows when it opens, and the bar is made read-only
            // with no send button.
            if (evento.ValoracionInicio.after(ahora)){
                sdf=new SimpleDateFormat("dd MMM HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                ratingLabel.setText(getString(R.string.valoracion_fecha_inicio)+" "+sdf.format(evento.ValoracionInicio));
                ratingBar.setIsIndicator(true);
                sendButton.setVisibility(View.GONE);
            }
            // Window closed: the bar becomes a read-only display of the average, with a 0.1 step
            // so fractions show; an average of 3.46 becomes round(34.6) = 35, shown as 3.5.
            if (evento.ValoracionFin.before(ahora)){
                ratingLabel.setText(R.string.valoracion_media);
                ratingBar.setStepSize((float) 0.1);

                // Media redondeada a un decimal
                ratingBar.setRating(Math.round(evento.ValoracionMedia * 10.0) / 10.0F);
                ratingBar.setIsIndicator(true);
                sendButton.setVisibility(View.GONE);
            } else{
                // Reached both while the window is open and before it opens, so a rating the user
                // already sent is shown in either case.
                List<ValoracionEvento> valoraciones = db.queryList(ValoracionEvento.class, " where idevent="+evento.IdEvent,"");
                if (valoraciones.size() > 0){
                    ratingBar.setRating(valoraciones.get(0).Valor);
                }
            }
            // The container is shown in all three states; only the label, the bar mode and the
            // button differ.
            ratingContainer.setVisibility(View.VISIBLE);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection nothing is queued; the user only gets a toast.
                    if (AppUtils.isNetworkAvailable(getActivity())){
                        ValoracionRequest req = new ValoracionRequest();
                        req.idEvent = evento.IdEvent;
                        // The cast drops any fraction of the bar value, so 3.5 is sent as 3.
                        req.valor = (int)ratingBar.getRating();
                        EnviaValoracionTask task = new EnviaValoracionTask(getActivity());
                        // From Honeycomb on, plain execute() runs tasks one after another on a
                        // single thread; the thread pool executor lets this send run alongside
                        // other tasks.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ValoracionRequest[]{req});
                        } else {
                            task.execute(new ValoracionRequest[]{req});
                        }
                    } else{
                        Toast.makeText(getActivity(), R.string.internet_requerido, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else{
            // Events without rating hide the whole rating block.
            ratingContainer.setVisibility(View.GONE);
        }

    }

    public ConferenciaFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        ((DualPaneHost) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		db=new DatabaseHelper(getActivity());
        // Rebuilt by the system with the empty constructor: the event is read again by its id.
        if (evento == null) {
            // Assumes the row still exists; an empty result would throw on get(0).
            evento = db.queryList(Evento.class, " where idevent=? ", "", Integer.toString(getArguments().getInt("idevent"))).get(0);
            if (Config.TITULO_CONFERENCIAS_TIPO) menuTitle=evento.Tipo;
        }

        showEvento(evento);
        // The explanation dialog appears each time an event with comments or questionnaire opens,
        // until the user ticks the box; the choice is stored in the preferences file named
        // Config.PACKAGE.
        if (evento.TieneComentarios || evento.TieneCuestionario){
            final SharedPreferences prefs = getActivity().getSharedPreferences(Config.PACKAGE,getActivity().MODE_PRIVATE);
            if (!prefs.getBoolean("no_mostrar_explicacion_conferencias", false)){
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle(R.string.opcion_conferencias);
                dialog.setContentView(R.layout.dialog_explica_conferencias);
                Button btnOk= (Button) dialog.findViewById(R.id.btnDialogoExplicaConferenciasAceptar);
                final CheckBox chkMostrar= (CheckBox) dialog.findViewById(R.id.chkExplicaConferenciasNoMostrar);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (chkMostrar.isChecked() ) {
                            // commit() writes synchronously, so the flag is on disk before the
                            // dialog closes.
                            prefs.edit().putBoolean("no_mostrar_explicacion_conferencias", true).commit();
                        }
                        dialog.dismiss();
                    }

                });
                dialog.show();
            }
        }


        // With the agenda feature off, the checkbox is hidden and gets no listener.
        if (!Config.TIENE_AGENDA){
            agendaCheck.setVisibility(View.GONE);
        } else{

            // The checkbox starts checked when any MiAgenda row exists for this event.
            List<Long> fechas =db.queryColumn(Long.class, "select fechahora from Miagenda where idevent="+evento.IdEvent);
            if (fechas.size()>0) agendaCheck.setChecked(true);

            // By the time this runs, the tap has already toggled the checkbox. The dialog then
            // decides the final state: saving sets it checked, deleting clears it and cancelling
            // flips it back.
            agendaCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CheckBox chkagenda = (CheckBox) view;
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_cita);
                    dialog.setTitle(getString(R.string.guardar_en_mi_agenda));

                    final Spinner spinner = (Spinner) dialog.findViewById(R.id.spnDialogoDias);
                    final TimePicker Hora = (TimePicker) dialog.findViewById(R.id.tpDialogoHora);
                    final CheckBox chkToCalendar = (CheckBox) dialog.findViewById(R.id.chkDialogoAddCalendar);
                    final Button btnAceptar = (Button) dialog.findViewById(R.id.btnDialogoAceptar);
                    final Button btnEliminar = (Button) dialog.findViewById(R.id.btnDialogoEliminar);


                    // The calendar option is made visible only on API 14 and above, the level that
                    // added CalendarContract, which the save handler uses.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )   {
                        chkToCalendar.setVisibility(View.VISIBLE);
                    }
                    // The two lists are parallel: the spinner position selected in a label list
                    // indexes the same day in dates.
                    final List<String> Dias = AppUtils.getEventDayLabels("dd MMMM");
                    final List<Date> dates = AppUtils.getEventDays();
                    Context context = ((MainActivity) getActivity()).getSupportActionBar().getThemedContext();
                    spinner.setAdapter(new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line,
                            Dias));

                    Hora.setIs24HourView(true);
                    Calendar ci = Calendar.getInstance();
                    ci.setTime(evento.FechaInicio);
                    // Averiguar huso horario
                    TimeZone tz = TimeZone.getDefault();
                    // Offset of the device zone at the event start, in whole hours; UTC+2 gives
                    // 7,200,000 ms / 1000 / 60 / 60 = 2. Subtracting it from the local hour gives
                    // back the stored GMT hour, so an 09:30 GMT start seen as 11:30 in UTC+2
                    // preselects 9:30.
                    long offset=(long) tz.getOffset(ci.getTimeInMillis()) /1000/60/60;

                    Hora.setCurrentHour(ci.get(Calendar.HOUR_OF_DAY)-(int)offset);
                    Hora.setCurrentMinute(ci.get(Calendar.MINUTE));
                    int posicion=0;
                    // Selects the last event day whose day of year matches the start; if none
                    // matches, the first day stays selected.
                    for (int i=0;i<dates.size();i++){
                        Calendar cc = Calendar.getInstance();
                        cc.setTime(dates.get(i));
                        if (ci.get(Calendar.DAY_OF_YEAR)==cc.get(Calendar.DAY_OF_YEAR)) posicion=i;
                    }

                    spinner.setSelection(posicion);
                    // An existing entry overrides those defaults with the saved day and time. The
                    // saved time is read in the device zone without the offset correction, because
                    // it was built in the device zone when saved.
                    List<Long> lista = db.queryColumn(Long.class, "select fechahora from Miagenda where idevent="+evento.IdEvent);
                    if (lista.size()>0){
                        Long valor = lista.get(0);
                        Date resultdate = new Date(valor);
                        ci = Calendar.getInstance();
                        ci.setTime(resultdate);
                        for (int i=0;i<dates.size();i++){
                            Calendar cc = Calendar.getInstance();
                            cc.setTime(dates.get(i));
                            if (ci.get(Calendar.DAY_OF_YEAR)==cc.get(Calendar.DAY_OF_YEAR)) posicion=i;
                        }
                        spinner.setSelection(posicion);
                        Hora.setCurrentHour(ci.get(Calendar.HOUR_OF_DAY));
                        Hora.setCurrentMinute(ci.get(Calendar.MINUTE));
                    }

                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The saved moment is the chosen day's date with the picker's hour and
                            // minute set in the device zone; seconds and milliseconds are kept
                            // from that day's date.
                            int numeroDia= spinner.getSelectedItemPosition();
                            Date diaEvento = dates.get(numeroDia);
                            Calendar cevento = Calendar.getInstance();
                            cevento.setTime(diaEvento);
                            cevento.set(Calendar.HOUR_OF_DAY,Hora.getCurrentHour());
                            cevento.set(Calendar.MINUTE,Hora.getCurrentMinute());




                            // This local shadows the helper field and holds the raw SQLiteDatabase
                            // taken from it.
                            SQLiteDatabase db=ConferenciaFragment.this.db.getDatabase();
                            // Deleting before inserting keeps at most one agenda row per event, so
                            // saving again replaces the earlier time.
                            String sql ="delete from MiAgenda where idevent="+Integer.toString(evento.IdEvent);
                            db.execSQL(sql);
                            sql ="insert into MiAgenda (idevent,FechaHora)"+
                                    " values ("+
                                    Integer.toString(evento.IdEvent)+","+
                                    cevento.getTime().getTime()+")";
                            db.execSQL(sql);

                            // Begin and end are the same instant. Any exception from building or
                            // starting the intent, such as no app to handle the insert, only shows
                            // a toast, and the local agenda row is kept.
                            if (chkToCalendar.isChecked()){
                                Intent intent = null;
                                try{
                                    intent = new Intent(Intent.ACTION_INSERT)
                                            .setData(CalendarContract.Events.CONTENT_URI)
                                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cevento.getTimeInMillis())
                                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cevento.getTimeInMillis())
                                            .putExtra(CalendarContract.Events.TITLE, evento.Nombre)
                                            .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));

                                    startActivity(intent);
                                }catch(Exception e){
                                    Toast.makeText(getActivity(),getString(R.string.error_abrir_google_calendar),Toast.LENGTH_SHORT).show();
                                }
                            }



                            dialog.dismiss();
                            // Forces the checked state whatever the tap toggled, since a row now
                            // exists.
                            agendaCheck.setChecked(true);
                        }
                    });

                    btnEliminar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the entry and clears the checkbox, even if the tap had just
                            // checked it.
                            db.getDatabase().execSQL("delete from MiAgenda where idevent="+Integer.toString(evento.IdEvent));
                            agendaCheck.setChecked(false);
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling undoes the toggle the tap made before the dialog opened.
                            agendaCheck.setChecked(!agendaCheck.isChecked());
                        }
                    });

                    dialog.show();
                }  // fin onClick
            });
        }

        // One analytics hit per onActivityCreated, labelled with the default-language event name.
        tracker=((MiApp)getActivity().getApplication()).getTracker();
        if(tracker != null){
            tracker.send(new HitBuilders.EventBuilder().setCategory("Conferencia").setAction("Acceso").setLabel(evento.Nombre).build());
        }
        // This query only decides whether the speakers block is shown: it counts contacts linked
        // to the event whose idtipo is not 4. The child fragment receives only the event id.
        List<EventosContacto> ponentes = db.queryList(EventosContacto.class," where idtipo<>4 and idevento=" +evento.IdEvent,"");

        if (ponentes.size()>0){
            ponentesContainer.setVisibility(View.VISIBLE);
            PonentesFragment fponentes = PonentesFragment.newInstance(evento.IdEvent);
            // The child fragment manager keeps the speakers list inside this fragment's own
            // container and lifecycle.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fichaConferenciaPonentesContainer,fponentes)
                    .commit();
        } else{
            ponentesContainer.setVisibility(View.GONE);
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing first drops items other fragments added, so only this screen's actions show.
        menu.clear();
        inflater.inflate(R.menu.ficha_conferencia, menu);
        if (menuTitle.equals("")) menuTitle = getString(R.string.opcion_conferencias);
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(menuTitle);
        // The map action needs both a location and the feature switch.
        if (evento.Ubicacion.equals("") || !Config.TIENE_BOTON_PLANO_CONFERENCIAS){
            menu.findItem(R.id.FichaConferenciaPlano).setVisible(false);
        }
        if (!evento.TieneComentarios){
            menu.findItem(R.id.FichaConferenciaComentario).setVisible(false);
        }
        if (!evento.TieneCuestionario){
            menu.findItem(R.id.FichaConferenciaVotacion).setVisible(false);
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_ficha_conferencia, container, false);
        titleView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaNombre);
        descriptionView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaDescripcion);
        dateView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaFecha);
        scheduleView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaHorario);
        locationView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaUbicacion);
        tipoView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaTipo);
        sponsorView=(TextView)rootView.findViewById(R.id.lblFichaConferenciaPatrocinado);
        ponentesContainer=(LinearLayout)rootView.findViewById(R.id.llFichaConferenciaPonentes);
        agendaCheck=(CheckBox)rootView.findViewById(R.id.chkFichaConferenciaAgendado);
        logoView=(ImageView)rootView.findViewById(R.id.imgConferenciaLogoFicha);
        ratingContainer=(LinearLayout)rootView.findViewById(R.id.llValoracion);
        ratingLabel=(TextView)rootView.findViewById(R.id.lblValoraConferencia);
        ratingBar=(RatingBar)rootView.findViewById(R.id.rtbConferencia);
        sendButton=(Button)rootView.findViewById(R.id.btnEnviaValoracionConferencia);
        imageLoader = new ImageLoader(getActivity());
        if (Config.AGENDA_EXPOSITORES){
            agendaCheck.setVisibility(View.GONE);
        }
		return rootView;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The current time is shifted by the same offset as in showEvento, so both comparisons
        // below use the window dates' clock.
        Date d = new Date();
        long diftime = Config.GMT_OFFSET;

        final Date ahora = new Date(d.getTime()+diftime);
        switch (item.getItemId()) {
            // The map is added over the container with a back stack entry, so Back returns to this
            // detail.
            case R.id.FichaConferenciaPlano: {
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                PlanoFragment f = PlanoFragment.newInstance(-1, evento.Ubicacion);
                fragmentManager.beginTransaction()
                        .add(R.id.container, f,"planoconferencia")
                        .addToBackStack("planoconferencia")
                        .commit();
                break;
            }
            case R.id.FichaConferenciaComentario: {
                // Miramos si los comentarios estan disponibles ahora
                if (!evento.ComentariosInicio.after(ahora)&&!evento.ComentariosFin.before(ahora)) {
                    ComentarioDialog fragmentDialog = new ComentarioDialog(getActivity(),evento.IdEvent);
                    fragmentDialog.setTitle(R.string.envia_comentario);
                    fragmentDialog.show();
                } else{
                    Toast.makeText(getActivity(),R.string.comentarios_disponibles_hora,Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.FichaConferenciaVotacion: {
                if (!evento.CuestionarioInicio.after(ahora)&&!evento.CuestionarioFin.before(ahora)) {
                    // The questionnaire is a web page from Config.app.URLVotacion, opened only
                    // inside its own time window.
                    VotacionFragment votacionFragment = VotacionFragment.newInstance( Config.app.URLVotacion, true, "", getString(R.string.votaciones));
                    votacionFragment.showBack=false;

                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    fragmentManager.beginTransaction()
                            .add(R.id.container, votacionFragment,"votacion")
                            .addToBackStack("votacion")
                            .commit();
                }
                else{
                    Toast.makeText(getActivity(),R.string.votaciones_disponibles_hora,Toast.LENGTH_LONG).show();
                }
            }
            default:
                break;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Writes only a fixed key; the event itself is not saved here, because onActivityCreated
        // reloads it from the id in the arguments.
        outState.putString("test","test");
	}

    /**
     * Carries the event id and the integer rating to the background thread, and the server reply
     * back to the main thread.
     */
    class ValoracionRequest{
        public int idEvent;
        public int valor;
        public String response;
    }

    /**
     * Untyped AsyncTask: doInBackground and onPostExecute receive Object and cast to
     * ValoracionRequest. As an inner class it uses the fragment's db when the reply arrives.
     */
    class EnviaValoracionTask extends AsyncTask {
        private String registrationIdKey = "registration_id";
        private Context context;
        EnviaValoracionTask(Context context){
            this.context=context;
        }
        /**
         * Runs on the background thread and reads the device registration id from the "GCM"
         * preferences, with an empty default. Only the first request is sent and returned.
         */
        protected ValoracionRequest sendRequest(ValoracionRequest... reqs){
            String deviceid="";
            final SharedPreferences prefs = context.getSharedPreferences("GCM",Context.MODE_PRIVATE);
            deviceid = prefs.getString(registrationIdKey, "");
            // The event id, device id and integer value travel as query string parameters.
            String resp = WebService.request("http://services.example/ivent/EnviaValoracion/YOUR_API_KEY/?tabla=event&idRegistro=" +
                    reqs[0].idEvent + "&deviceid=" + deviceid + "&valor=" + reqs[0].valor);
            ValoracionRequest req = reqs[0];
            req.response = resp;
            return req;
        }

        /**
         * Runs on the main thread. A reply starting with "err" only shows an error toast; anything
         * else is taken as success.
         */
        protected void handleResponse(ValoracionRequest req){
            String resultado= req.response;
            if (resultado.startsWith("err")) {
                String errortxt = context.getString(R.string.error_envio);
                Toast.makeText(context, errortxt, Toast.LENGTH_LONG).show();
            } else {
                // Delete-then-insert keeps one local rating per event, which showEvento reads to
                // prefill the bar.
                db.getWritableDatabase().execSQL("delete from valoracionevento  where idevent="+req.idEvent);
                db.getWritableDatabase().execSQL("insert into valoracionevento (idevent,valor)  values("+req.idEvent+","+req.valor+")");
                String okTxt = context.getString(R.string.envio_correcto);
                Toast.makeText(context, okTxt, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((ValoracionRequest[]) objects);
        }

        @Override
        protected void onPostExecute(Object res){
            handleResponse((ValoracionRequest) res);
        }
    }
}
