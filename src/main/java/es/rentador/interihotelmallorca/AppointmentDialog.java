/*
 * Shows a dialog for booking an appointment on one of the event days, with hour slots coloured by
 * the appointments already stored for that day. onCreate loads the first Agenda row and each day's
 * stored appointments, then fills the day spinner and the slot spinner from buildSlots, rebuilding
 * the slots whenever the day changes. Pressing accept checks the network, that the slot is not in
 * the past and that the notes are long enough, then starts an AppointmentTask. The task sends the
 * request off the UI thread, stores the returned appointment locally, and on success closes the
 * dialog and notifies the OnAppointmentListener.
 */
package es.rentador.interihotelmallorca;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.interihotelmallorca.model.Agenda;
import es.rentador.interihotelmallorca.model.Cita;
import es.rentador.interihotelmallorca.model.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDialog extends Dialog implements View.OnClickListener {
	private Button acceptButton,cancelButton;
	private EditText notesInput;
	private ProgressBar progressBar;
	private Context context=null;
	private Agenda agenda;
	private Spinner daysSpinner,hourSpinner;
	private List<Date> dates;
	private OnAppointmentListener callback;
	private int accountId;
	
	/**
	 * One entry of the hour spinner: the "HH:mm" label and the text colour that marks whether an
	 * appointment already exists at that time.
	 */
	class TimeSlot {
		public TimeSlot(String time,int color) {
			this.time = time;
			this.color = color;
		}
		public String time;
		public int color;
	}
	
	/**
	 * Adapter that draws each TimeSlot label in its own colour, both in the closed spinner and in
	 * its drop-down.
	 */
	class SlotAdapter extends ArrayAdapter<TimeSlot> {
		private int layoutResId;
		private List<TimeSlot> slots;
		
		SlotAdapter(Context context, int textViewResourceId, List<TimeSlot> objects) {
			super(context, textViewResourceId, objects);
			
			layoutResId = textViewResourceId;
			slots = objects;
		}
		
		/**
		 * Inflates a fresh row on every call, ignoring convertView, and applies the slot's label
		 * and colour to the android.R.id.text1 view, so the layout passed in must contain that id.
		 */
		public View getSlotView(int position, View convertView, ViewGroup parent) {
			  LayoutInflater inflater = getLayoutInflater();
			  View row = inflater.inflate(layoutResId, parent, false);
			  TextView label = (TextView) row.findViewById(android.R.id.text1);
			  label.setText(slots.get(position).time);
			  label.setTextColor(slots.get(position).color);

			  return label;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			  return getSlotView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			  return getSlotView(position, convertView, parent);
		}
	}
	
	
	public AppointmentDialog(Context context,int accountId) {
		super(context);
		
		this.context=context;
		this.accountId=accountId;
	}
	
	/**
	 * Builds the slots for one day: the start time is the day with horaMin's hour and minute, the
	 * end is the day with horaMax's hour and minute, and the slots step by intervalo minutes with
	 * the end excluded. For example, horaMin 09:00, horaMax 13:00 and intervalo 30 give 09:00,
	 * 09:30 … 12:30, which is 8 slots.
	 */
	List<TimeSlot> buildSlots(Date date,List<Cita> citas,Date horaMin,Date horaMax,int intervalo) {
		List<TimeSlot> slots = new ArrayList<TimeSlot>();
		
		Calendar calendar1 = Calendar.getInstance();			
		calendar1.setTime(date);
		
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(horaMin);
		
		calendar1.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
		calendar1.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
		calendar1.set(Calendar.SECOND, 0);
		calendar1.set(Calendar.MILLISECOND, 0);
		
		// When horaMax falls on the same day of the year as the slot day, the end is capped at
		// Config.FECHA_EVENTO_FIN, so the last day can end earlier than the agenda's closing hour.
		calendar2.setTime(horaMax);
		if (calendar2.get(Calendar.DAY_OF_YEAR)==calendar1.get(Calendar.DAY_OF_YEAR)) {			
			calendar2.setTimeInMillis(Math.min(horaMax.getTime(),Config.FECHA_EVENTO_FIN.getTime()));
		}
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(date);
		endCalendar.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
		endCalendar.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);
		while (calendar1.getTimeInMillis()<endCalendar.getTimeInMillis()) {
			// Labels are formatted in GMT, and onClick and onPreExecute rebuild the chosen instant
			// by applying the label to a GMT calendar, so both sides read the hour in the same
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String hour = sdf.format(new Date(calendar1.getTimeInMillis()));
			// Slots start out with the accepted colour. An appointment whose start has the same
			// HH:mm turns the slot rejected when Estado is 1 and pending when Estado is 0, and any
			// other state keeps the colour. When several appointments match, the last one in the
			// list decides.
			int color = context.getResources().getColor(R.color.CitaAceptada);
			for (Cita cita:citas) { 
				if (sdf.format(cita.Inicio).equals(hour)) {
					if (cita.Estado==1) {
						color=context.getResources().getColor(R.color.CitaRechazada);
					} else if (cita.Estado==0) {
						color=context.getResources().getColor(R.color.CitaPendiente);
					}
				}
			}
			slots.add(new TimeSlot(hour,color));
			calendar1.setTimeInMillis(calendar1.getTimeInMillis()+(60*1000)*intervalo);
		}
				
		return slots;
	}
	
	/**
	 * Must be called before a request can succeed, because showResult calls the listener without a
	 * null check.
	 */
	public void setCallback(OnAppointmentListener callback) {
		this.callback = callback;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		// The checks run in order (network, slot not in the past, at least 10 trimmed characters
		// of notes), and the first one that fails shows a toast and stops before the task starts.
		case R.id.btnDialogoAgendaAceptar: {
			if (!AppUtils.isNetworkAvailable(context)){
				Toast.makeText(context, context.getString(R.string.internet_requerido),Toast.LENGTH_LONG).show();
				return;
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone((TimeZone.getTimeZone("GMT")));
			// For an ArrayAdapter the item id equals the position, so this indexes dates in step
			// with the day labels.
			calendar.setTime(dates.get((int)daysSpinner.getSelectedItemId()));
			String slot = ((TimeSlot)hourSpinner.getSelectedItem()).time;
			final int hour = Integer.parseInt(slot.split(":")[0]),
					minute = Integer.parseInt(slot.split(":")[1]);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			
			if (calendar.getTimeInMillis()<AppUtils.getCurrentTime()) {
				Toast.makeText(context, R.string.fecha_menor_ahora, Toast.LENGTH_LONG).show();
				return;
			}
			String notes = notesInput.getText().toString().trim();
			int length = notes.length();
			if (length<10) {
				Toast.makeText(context, context.getString(R.string.introduzca_n_caracteres, 10), Toast.LENGTH_LONG).show();
				return;
			}
			new AppointmentTask().execute();
		}
		break;
		
		case R.id.btnDialogoAgendaCancelar: {
			cancel();
		}
		break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_cita_agenda);
		
		acceptButton = (Button) findViewById(R.id.btnDialogoAgendaAceptar);
		cancelButton = (Button) findViewById(R.id.btnDialogoAgendaCancelar);
		progressBar=(ProgressBar)findViewById(R.id.pbDialogoAgenda);
		notesInput = (EditText) findViewById(R.id.txtDialogoAgendaNotas);
		
		acceptButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		daysSpinner = (Spinner) findViewById(R.id.spnDialogoAgendaDias);
		hourSpinner = (Spinner) findViewById(R.id.spnDialogoAgendaHora);
		
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		databaseHelper.getDatabase();
		
		List<Agenda> agendas = databaseHelper.queryList(Agenda.class, "", "");
		if (agendas.size()==0) {
			Toast.makeText(context, context.getString(R.string.error_configuracion_agenda),Toast.LENGTH_LONG).show();
			dismiss();
			return;
		}
		
		agenda = agendas.get(0);
		// The labels and dates are taken to be parallel lists, because a spinner position is used
		// directly as an index into dates.
		List<String> spinnerArray = AppUtils.getEventDayLabels("dd MMMM");
		dates = AppUtils.getEventDays();
		// Each day's appointments are loaded once, between that day's midnight and 24 hours later
		// inclusive. Slot colours therefore show the database as it was when the dialog opened.
		final List<List<Cita>> citasPorDia = new ArrayList<List<Cita>>();
		for (Date date:dates) {
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		
			final long min=calendar.getTimeInMillis(),max=min+1000*60*60*24;
			
			final List<Cita> citas = databaseHelper.queryList(Cita.class, " where inicio between "+min+" and "+max, " order by inicio ");
			citasPorDia.add(citas);
		}
		
		final List<TimeSlot> slots = buildSlots(dates.get(0),citasPorDia.get(0),agenda.AgendaDesde, agenda.AgendaHasta, agenda.Intervalo);
		
		// The context must be a MainActivity, since its action bar supplies the themed context for
		// the spinners.
		Context selContext = ((MainActivity)context).getSupportActionBar().getThemedContext();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(selContext, R.layout.simple_dropdown_item_1line, spinnerArray);
		daysSpinner.setAdapter(adapter);
		
		// The adapter is built on the same slots list that the day listener clears and refills, so
		// notifyDataSetChanged is enough to show the new day.
		final SlotAdapter slotAdapter = new SlotAdapter(selContext, R.layout.simple_dropdown_item_1line, slots);
		hourSpinner.setAdapter(slotAdapter);
		
		daysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {				
				slots.clear();
				List<TimeSlot> list=buildSlots(dates.get(position),citasPorDia.get(position),agenda.AgendaDesde, agenda.AgendaHasta, agenda.Intervalo);
				slots.addAll(list);
				slotAdapter.notifyDataSetChanged();
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	/**
	 * Sends the appointment request. onPreExecute reads every value it needs from the views on the
	 * UI thread, doInBackground only does network and database work, and onPostExecute updates the
	 * UI again.
	 */
	class AppointmentTask extends AsyncTask<Void,Void,String> {

		String rentadorCode;
		String email;
		long startTime;
		int duration;
		String notes;
		
		/**
		 * An empty response or one starting with "error" gives "error". Any other response is
		 * parsed as a JSON appointment and saved by its IdCita field, and a parse failure or a
		 * missing field also gives "error".
		 */
		protected String sendRequest(Void... params) {
			String url="http://services.example/ivent/PideCita/YOUR_API_KEY?email="+email+"&xeriacode="+rentadorCode+"&idcuenta="+accountId+"&horainicio="+startTime+"&duracion="+duration+"&notas="+notes;
			String response=WebService.get(url);
			String result="ok";
			if (response.equals("") || response.startsWith("error")) {
				result="error";
			} else {
				DatabaseHelper helper=new DatabaseHelper(context);
				helper.getDatabase();
				JSONObject citaJson=null;
				try {
					citaJson=new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return "error";
				}
				Cita cita=DatabaseHelper.fromJson(Cita.class, citaJson);
				try {
					helper.saveByField(cita, Cita.class.getField("IdCita"));
					result="ok";
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					result="error";
				}
			}
			
			return result;
		}
				
		/**
		 * On failure the accept button is enabled again so the user can retry. On success the
		 * dialog is dismissed before the listener is told that the appointment exists.
		 */
		protected void showResult(String result) {
			progressBar.setVisibility(View.GONE);
			if (result.startsWith("error")) {
				Toast.makeText(context, context.getString(R.string.error_peticion_cita),Toast.LENGTH_LONG).show();
				acceptButton.setEnabled(true);
			} else {
				Toast.makeText(context, context.getString(R.string.ok_peticion_cita),Toast.LENGTH_LONG).show();
				dismiss();
				callback.onAppointmentCreated();				
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return sendRequest(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			// The accept button stays disabled while the request is running, which stops a second
			// tap from sending a duplicate request.
			acceptButton.setEnabled(false);
			
			rentadorCode=Config.rentadorCode;
			// email and notes are URL-encoded before going into the query string. rentadorCode is
			// inserted as it is.
			email=Uri.encode(Config.email);
			// The requested duration is one agenda interval, so each appointment fills exactly one
			// slot.
			duration=agenda.Intervalo;
			notes=Uri.encode(notesInput.getText().toString());
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar.setTime(dates.get((int)daysSpinner.getSelectedItemId()));
			String slot = ((TimeSlot)hourSpinner.getSelectedItem()).time;
			final int hour = Integer.parseInt(slot.split(":")[0]),
					minute = Integer.parseInt(slot.split(":")[1]);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startTime=calendar.getTimeInMillis();
		}
	}
	
	public interface OnAppointmentListener {
		public void onAppointmentCreated();
	}

}
