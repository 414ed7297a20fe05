/*
 * Shows the user's parking history for a chosen date range, which starts as the last seven days.
 * load resets the shared results and cursors, reads stored phones and Uruguay/Brazil cities from
 * the local Rush database, and starts a chain of GET requests that run one at a time. Each success
 * callback appends HistoryTicket entries to tickets and starts the next request: per phone/city
 * pair, then monthly subscriptions, then airport tickets. bind sorts the collected list and sets
 * the adapter. A status 1 or 2 reply, a parse failure or a network error hides the progress and
 * ends the chain without binding.
 */
package uy.ixtera.multimedios.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mautibla.utils.ViewUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.HistoryAdapter;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.HistoryTicket;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

public class HistoryFragment extends ToolbarFragment implements View.OnClickListener{

	/**
	 * Collects results from every request in one load; load swaps in a new list so earlier results
	 * are dropped, and each success callback appends to whichever list is current.
	 */
	private List<HistoryTicket> tickets = new ArrayList<HistoryTicket>();
	private ListView vListTickets;
	private Button vBtnStartNow;
	private View vEmptyView;

	/**
	 * Cursors for the phone/city walk. pos indexes the phone list and posCity the city list, so
	 * every phone is tried for one city before posCity advances. load sets both to 0.
	 */
	private Integer pos;
	private Integer posCity;

	private CShowProgress cShowProgress;

	/**
	 * Used as the city label on every monthly subscription entry, since those entries carry no
	 * city of their own.
	 */
	private static final String CITY_MONTHLY_SUBSCRIPTION = "Lavalleja - Minas";

	private RelativeLayout rLDateInit;
	private RelativeLayout rLDateEnd;

	private TextView tVDayIni;
	private TextView tVMonthIni;
	private TextView tVYearIni;
	private TextView tVDayEnd;
	private TextView tVMonthEnd;
	private TextView tVYearEnd;

	/**
	 * Bounds of the queried range. Every request writes them as year-month-day with MONTH plus one
	 * and no zero padding, so MONTH 2 with day 5 becomes year-3-5.
	 */
	private Calendar dateEnd;
	private Calendar dateInit;

	private RelativeLayout rLDateEndBtn;
	private RelativeLayout rLDateInitBtn;

	private Boolean mp_active_user = false;

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.m_fragment_history, container, false);

		vListTickets = v.findViewById(R.id.vListTickets);
		vEmptyView = v.findViewById(R.id.vEmptyView);
		vBtnStartNow = v.findViewById(R.id.vBtnStartNow);
		vBtnStartNow.setOnClickListener(this);

		rLDateInit = v.findViewById(R.id.rLDateInit);
		rLDateEnd = v.findViewById(R.id.rLDateEnd);

		tVMonthIni = v.findViewById(R.id.tVMonthIni);
		tVDayIni = v.findViewById(R.id.tVDayIni);
		tVYearIni = v.findViewById(R.id.tVYearIni);

		tVDayEnd = v.findViewById(R.id.tVDayEnd);
		tVMonthEnd = v.findViewById(R.id.tVMonthEnd);
		tVYearEnd = v.findViewById(R.id.tVYearEnd);

		rLDateEndBtn = v.findViewById(R.id.rLDateEndBtn);
		rLDateInitBtn = v.findViewById(R.id.rLDateInitBtn);

		rLDateInitBtn.setOnClickListener(this);
		rLDateEndBtn.setOnClickListener(this);

		// The end starts at the current moment. The start is a clone moved back seven days, so
		// changing one never moves the other.
		dateEnd = Calendar.getInstance();
		dateInit = (Calendar)dateEnd.clone();
		dateInit.add(Calendar.DAY_OF_YEAR,-7);

		setTViewDate(dateInit,tVDayIni,tVMonthIni,tVYearIni);
		setTViewDate(dateEnd,tVDayEnd,tVMonthEnd,tVYearEnd);

		vListTickets.setEmptyView(vEmptyView);

		return v;
	}

	/**
	 * Splits one Calendar across three labels using the shared Consts formatters. Only the month
	 * text is upper-cased.
	 */
	private void setTViewDate(Calendar calendar, TextView day,TextView month,TextView year) {
		month.setText(Consts.SDF_MONTH.format(calendar.getTime()).toUpperCase());
		year.setText(Consts.SDF_YEAR_FULL.format(calendar.getTime()));
		day.setText(Consts.SDF_DAY.format(calendar.getTime()));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		vListTickets.setEmptyView(vEmptyView);
		ViewUtils.visible(vListTickets,vEmptyView);

		// The progress holder is fetched before load, which shows it and keeps it visible until a
		// callback hides it.
		cShowProgress = CShowProgress.getInstance();

		// Fetching starts here rather than in onCreateView because every request step uses
		// getActivity().
		load();
	}

	@Override
	protected void bindToolbar(Toolbar toolbar) {
		toolbar.setTitle(R.string.m_history_ab_title);
		toolbar.setSubtitle(null);
		// Clears menu items and the logo left by other screens that share this toolbar.
		toolbar.getMenu().clear();
		toolbar.setLogo(null);
	}

	// Walks every phone for every city, then continues with monthly subscriptions and airport tickets.
	private   void getHistoryTicketsMP(final List<Phone> phones, final List<City> cities){

		// With no phones the walk ends at once and binds the list load just emptied. The
		// subscription and airport requests are never reached on this path.
		if (phones.isEmpty()) {
			cShowProgress.hideProgress();
			bind();
		}else {

			Phone phone = phones.get(pos);

			// The history URL depends on both the current city and the phone. A null value means
			// that pair has no service.
			String URL = ServerConfig.getServiceUrlHistory(cities.get(posCity).getCity(), phone);

			if (URL == null) {

				// Skips the pair without a request and recurses straight away. With 2 phones and 3
				// cities, pos going from 1 to 2 resets it to 0 and moves posCity to 1. Once
				// posCity reaches 3, the walk passes to monthly subscriptions.
				pos++;

				if (pos == phones.size()) {
					posCity++;
					pos = 0;

					if (posCity == cities.size()) {
						getMonthlySubscriptions();
						return;
					}
				}

				getHistoryTicketsMP(phones,cities);

			} else {

				// Phone entries query by number. The email-type entry that load appends queries by
				// the stored payment account email.
				if (phone.is_phone()) {
					URL += "operaciones/historicoTicketsFull?phone=" + phone.getNumber() + "&fechaInicio=" + dateInit.get(Calendar.YEAR) + "-" + (dateInit.get(Calendar.MONTH) + 1) + "-" + dateInit.get(Calendar.DAY_OF_MONTH) + "&fechaFin=" + dateEnd.get(Calendar.YEAR) + "-" + (dateEnd.get(Calendar.MONTH) + 1) + "-" + dateEnd.get(Calendar.DAY_OF_MONTH);
				}else{
					URL += "operaciones/historicoTicketsFull?email=" + SessionStore.getEmailMercadopago(getActivity()).getEmail() + "&fechaInicio=" + dateInit.get(Calendar.YEAR) + "-" + (dateInit.get(Calendar.MONTH) + 1) + "-" + dateInit.get(Calendar.DAY_OF_MONTH) + "&fechaFin=" + dateEnd.get(Calendar.YEAR) + "-" + (dateEnd.get(Calendar.MONTH) + 1) + "-" + dateEnd.get(Calendar.DAY_OF_MONTH);
				}

				// The UrlStack, given the activity context, serves as the HTTP stack for this
				// pair's queue.
				UrlStack stack  = new UrlStack();
				stack.setContext(getActivity());

				// Each queue carries this one request and is stopped once it has answered.
				final RequestQueue queue = Volley.newRequestQueue(getActivity(),stack);
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, URL, null,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response)  {
								queue.stop();

								try {
									Integer status = response.getInt("status");

									if (status == 0) {
										// The city is read before the cursors advance below, so
										// every ticket in this reply is labelled with the city it
										// was requested for.
										City city = cities.get(posCity);

										JSONArray tickets = response.getJSONArray("tickets");
										for (int i = 0; i < tickets.length(); i++) {
											JSONObject oTicket = tickets.getJSONObject(i);


											HistoryTicket ticket = new HistoryTicket();

											String plate = oTicket.getString("matricula");
											Date date = Utils.convertStringToDate(oTicket.getString("fecha"));
											String start = oTicket.getString("inicio");

											String end;
											// getString throws when fin is absent, and the ticket
											// then ends where it starts.
											try {
												end = oTicket.getString("fin");
											} catch (JSONException ex) {
												end = start;
											}

											if (oTicket.has("ticketId")) {
												ticket.setTicketId(oTicket.getString("ticketId"));
											}

											if (oTicket.has("importe")) {
												ticket.setCost(oTicket.getString("importe"));
											}

											// A missing vehicle type is stored as 0.
											if (oTicket.has("tipoVehiculo")) {
												ticket.setTipoVehiculo(oTicket.getInt("tipoVehiculo"));
											} else {
												ticket.setTipoVehiculo(0);
											}

											ticket.setEnd(end);
											ticket.setStart(start);
											ticket.plate = plate;
											ticket.setDate(date);
											ticket.setNameCity(getNameCity(city));

											HistoryFragment.this.tickets.add(ticket);
										}

										// Same cursor advance as the null-URL branch, but it runs
										// from the response callback, so each request is sent only
										// after the previous one has answered.
										pos++;
										if (pos == phones.size()) {
											posCity++;
											pos = 0;
											if (posCity == cities.size()) {
												getMonthlySubscriptions();
											} else
												getHistoryTicketsMP(phones,cities);
										} else if (pos < phones.size()) {
											getHistoryTicketsMP(phones,cities);
										}

									} else if (status == 1) {
										// The server's own errors text is shown. The chain stops
										// here and the list is not rebound.
										Utils.showError(response.getString("errors"), getActivity());
										cShowProgress.hideProgress();
									} else if (status == 2) {
										Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
										cShowProgress.hideProgress();
									}
								} catch (JSONException ignored) {
									// A malformed reply or missing key ends the chain silently,
									// with only the progress hidden.
									cShowProgress.hideProgress();

								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						queue.stop();

						// String.valueOf keeps the log call working when the error carries no
						// message.
						Log.e("Historico", String.valueOf(error.getMessage()));
						cShowProgress.hideProgress();
						Utils.showError(getString(R.string.m_service_error_unknown), getActivity());


					}
				}
				)
				{
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<>();
						params.put("Accept", "application/json");
						params.put("Content-Type", "application/json");
						return params;
					}
				};

				// 60-second timeout with one retry. The backoff multiplier of 1.0 gives the retry
				// the same 60 seconds.
				req.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
				queue.add(req);
			}
		}
	}


	/**
	 * Second stage of the chain. It requests the monthly subscriptions for the stored payment
	 * account email and passes to airport tickets on success. With no stored account it binds
	 * directly, so the airport request is skipped.
	 */
	private void getMonthlySubscriptions(){
		UserDataMP user = SessionStore.getEmailMercadopago(getActivity());
		if (user != null) {
			String URL = "https://subscriptions.example/parking/operaciones/historicoAbonosFull?email=" + user.getEmail() + "&fechaInicio=" + dateInit.get(Calendar.YEAR) + "-" + (dateInit.get(Calendar.MONTH) + 1) + "-" + dateInit.get(Calendar.DAY_OF_MONTH) + "&fechaFin=" + dateEnd.get(Calendar.YEAR) + "-" + (dateEnd.get(Calendar.MONTH) + 1) + "-" + dateEnd.get(Calendar.DAY_OF_MONTH);
			UrlStack stack = new UrlStack();
			stack.setContext(getActivity());
			// Passing null makes Volley build the queue with its default HTTP stack.
			final RequestQueue queue = Volley.newRequestQueue(getActivity(), null);

			cShowProgress = CShowProgress.getInstance();

			JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, URL, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							queue.stop();

							try {
								Integer status = response.getInt("status");

								if (status == 0) {
									JSONArray abonos = response.getJSONArray("abonos");
									for (int i = 0; i < abonos.length(); i++) {
										JSONObject oAbono = abonos.getJSONObject(i);

										HistoryTicket ticket = new HistoryTicket();
										ticket.setAbonoId(oAbono.getString("abonoId"));
										// Parsed with a Consts date format. A format mismatch
										// raises ParseException, which the catch below handles by
										// only hiding progress.
										ticket.setDate(Consts.SDF_DATE_YEAR_MONTH_DAY_FULL.parse(oAbono.getString("fecha")));
										ticket.setYear(oAbono.getInt("anio"));
										ticket.setMonth(oAbono.getInt("mes"));
										ticket.setPlate(oAbono.getString("matricula"));
										// The zone id is stored while the city name is fixed to
										// the monthly subscription label.
										ticket.setIdZone(oAbono.getInt("idZona"));
										ticket.setCost(oAbono.getString("importe"));
										ticket.setNameCity(CITY_MONTHLY_SUBSCRIPTION);

										tickets.add(ticket);
									}
									// Runs only after every subscription entry has been added,
									// keeping the strict one-request-at-a-time order.
									getAirportTickets();
								} else if (status == 1) {
									Utils.showError(response.getString("errors"), getActivity());
									cShowProgress.hideProgress();
								} else if (status == 2) {
									Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
									cShowProgress.hideProgress();
								}
							} catch (JSONException | ParseException ignored) {

								cShowProgress.hideProgress();
							}

						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					queue.stop();
					cShowProgress.hideProgress();
					Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
				}
			}
			) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("Accept", "application/json");
					params.put("Content-Type", "application/json");
					return params;
				}
			};
			req.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
			queue.add(req);
		}else{
			cShowProgress.hideProgress();
			bind();
		}
	}

	/**
	 * Last stage of the chain: fetches airport parking tickets for the stored payment email,
	 * converts them, and on success binds the whole accumulated list.
	 */
	private void getAirportTickets(){

		String URL = "https://airport.example/parking-integration-0.1/recognition/tickets/historicoTicketsFull?email=" + SessionStore.getEmailMercadopago(getActivity()).getEmail() + "&fechaInicio=" + dateInit.get(Calendar.YEAR) + "-" + (dateInit.get(Calendar.MONTH) + 1) + "-" + dateInit.get(Calendar.DAY_OF_MONTH) + "&fechaFin=" + dateEnd.get(Calendar.YEAR) + "-" + (dateEnd.get(Calendar.MONTH) + 1) + "-" + dateEnd.get(Calendar.DAY_OF_MONTH);
		UrlStack stack  = new UrlStack();
		stack.setContext(getActivity());
		final RequestQueue queue = Volley.newRequestQueue(getActivity(),null);

		cShowProgress = CShowProgress.getInstance();

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, URL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response)  {
						queue.stop();

						try {
							Integer status = response.getInt("status");

							if (status == 0) {
								JSONArray oTickets = response.getJSONArray("tickets");
								for (int i = 0; i < oTickets.length(); i++) {
									JSONObject oTicket = oTickets.getJSONObject(i);

									HistoryTicket ticket = new HistoryTicket();

									ticket.setTicketId(oTicket.getString("identificadorTicket"));

									// Payment and ticket dates arrive in different formats, so
									// each uses its own Consts parser.
									Date datePay = Consts.SDF_AIRPORT_DATE_YEAR_SHORT_MONTH_DAY_FULL.parse(oTicket.getString("fechaPago"));
									Date dateTicket = Consts.SDF_DATE_YEAR_SHORT_MONTH_DAY_FULL.parse(oTicket.getString("fechaTicket"));
									Calendar date = Calendar.getInstance();
									date.setTime(dateTicket);
									// The end time is the ticket time plus minutos. A ticket at
									// 23:30 with 90 minutes ends at 01:00 the next day, because
									// Calendar.add carries over into the date.
									date.add(Calendar.MINUTE,oTicket.getInt("minutos"));

									// Start and end are stored as text in the same full date
									// format the sort later reads back through getStartDate.
									ticket.setStart(Consts.SDF_DATE_YEAR_MONTH_DAY_FULL.format(dateTicket));
									ticket.setEnd(Consts.SDF_DATE_YEAR_MONTH_DAY_FULL.format(date.getTime()));
									ticket.setDate(datePay);
									ticket.setPlate(oTicket.getString("matricula"));
									// The zone text from the reply becomes the city label.
									ticket.setNameCity(oTicket.getString("zona"));
									ticket.setCost(oTicket.getString("precio"));

									tickets.add(ticket);

								}
								// Normal end of a complete chain. The list is sorted and shown
								// before the progress is hidden.
								bind();
								ViewUtils.visible(vListTickets);
								cShowProgress.hideProgress();

							} else if (status == 1) {
								Utils.showError(response.getString("errors"), getActivity());
								cShowProgress.hideProgress();
							} else if (status == 2) {
								Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
								cShowProgress.hideProgress();
							}
						} catch (JSONException | ParseException ignored) {

							cShowProgress.hideProgress();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				queue.stop();
				cShowProgress.hideProgress();
				Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
			}
		}
		)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("Accept", "application/json");
				params.put("Content-Type", "application/json");
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
		queue.add(req);
	}

	/**
	 * Builds the city label for per-city tickets. A null city or an empty city or zone name gives
	 * an empty label. When the zone name equals the city name the city is shown once; otherwise
	 * the full name is used.
	 */
	private String getNameCity(City city) {

		if (city == null || city.getCity().isEmpty() || city.getNombreZona().isEmpty()) {
			return "";
		}

		if (city.getNombreZona().equals(city.getCity())) {
			return city.getCity();
		}

		return city.getNombreCompleto();
	}

	private void load() {

		// Each load, including reloads after a date change, shows progress that one of the chain's
		// callbacks later hides.
		cShowProgress = CShowProgress.getInstance();
		cShowProgress.showProgress(getActivity());

		tickets = new ArrayList<>();
		pos=0;
		posCity=0;

		// Phone entries come first. The single email-type entry is added only when a payment
		// account email is stored and both queries returned a list.
		List<Phone> phones = new RushSearch().whereEqual("is_phone",true).find(Phone.class);
		if (SessionStore.getEmailMercadopago(getActivity()) != null ) {
			Phone phone = new RushSearch().whereEqual("is_phone",false).findSingle(Phone.class);
			if (phone != null && phones != null)
				phones.add(phone);
		}

		// One city per distinct city name across Uruguay and Brazil, so each city is queried once
		// per phone.
		List<City> cities = new RushSearch()
				.whereEqual("country", "UY")
				.or()
				.whereEqual("country","BR")
				.groupBy("city")
				.find(City.class);

		getHistoryTicketsMP(phones,cities);
	}

	private void bind(){

		// Orders entries so later times come first. Entries with a non-empty ticketId compare by
		// their start time, and entries with a null ticketId compare by their date. Any other
		// combination, or a needed null start, returns 0. Collections.sort is stable, so such
		// pairs keep their arrival order.
		Collections.sort(tickets,new Comparator<HistoryTicket>() {
			@Override
			public int compare(HistoryTicket lhs, HistoryTicket rhs) {

				if (lhs.getTicketId() != null && !lhs.getTicketId().isEmpty() && rhs.getTicketId() != null && !rhs.getTicketId().isEmpty()){
					if (lhs.getStart()!= null && rhs.getStart()!= null){
						Calendar calLHS = lhs.getStartDate();
						Calendar calRHS = rhs.getStartDate();
						if (calLHS.before(calRHS))
							return 1;
						else if (calLHS.after(calRHS))
							return -1;
					}
				} else if (lhs.getTicketId() != null && !lhs.getTicketId().isEmpty() && rhs.getTicketId() == null ){
					if (lhs.getStart()!= null){
						Calendar calLHS = lhs.getStartDate();
						Calendar calRHS = Calendar.getInstance();
						calRHS.setTime(rhs.getDate());
						if (calLHS.before(calRHS))
							return 1;
						else if (calLHS.after(calRHS))
							return -1;
					}
				} else if (lhs.getTicketId() == null && rhs.getTicketId() != null && !rhs.getTicketId().isEmpty()  ){
					if (rhs.getStart()!= null){
						Calendar calLHS = Calendar.getInstance();
						calLHS.setTime(lhs.getDate());
						Calendar calRHS = rhs.getStartDate();
						if (calLHS.before(calRHS))
							return 1;
						else if (calLHS.after(calRHS))
							return -1;
					}
				} else if (lhs.getTicketId() == null && rhs.getTicketId() == null ) {
					Calendar calLHS = Calendar.getInstance();
					calLHS.setTime(lhs.getDate());
					Calendar calRHS = Calendar.getInstance();
					calRHS.setTime(rhs.getDate());
					if (calLHS.before(calRHS)) {
						return 1;
					} else if (calLHS.after(calRHS)) {
						return -1;
					}
				}
				return 0;
			}
		});

		// A new adapter is set on every bind, so the list always shows the current tickets object.
		vListTickets.setAdapter(new HistoryAdapter(getActivity(), tickets));

		// Reattaches the empty view when nothing was collected, so the placeholder and its start
		// button appear.
		if (tickets.size() == 0) {
			vListTickets.setEmptyView(vEmptyView);
			ViewUtils.visible(vListTickets, vEmptyView);
		}
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()){
			case R.id.vBtnStartNow:
				// The start button closes the hosting activity rather than opening another screen.
				getActivity().finish();
				break;

			case R.id.rLDateInitBtn:
				// The picker opens on the current start date. setMaxDate below keeps the start
				// from passing the end date.
				int yearBegin = dateInit.get(Calendar.YEAR);
				int monthBegin = dateInit.get(Calendar.MONTH);
				int dayBegin = dateInit.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialogBegin = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int y, int m, int d) {
						// set changes only year, month and day and keeps the time of day. The
						// whole chain then reruns for the new range.
						dateInit.set(y, m, d);
						setTViewDate(dateInit, tVDayIni, tVMonthIni, tVYearIni);
						load();
					}
				}, yearBegin, monthBegin, dayBegin);
				datePickerDialogBegin.getDatePicker().setMaxDate(dateEnd.getTimeInMillis());
				datePickerDialogBegin.show();
				break;

			case R.id.rLDateEndBtn:
				// Upper bound for the end picker, so the range cannot reach past the present day.
				Calendar today = Calendar.getInstance();

				int yearEnd = dateEnd.get(Calendar.YEAR);
				int monthEnd = dateEnd.get(Calendar.MONTH);
				int dayEnd = dateEnd.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialogEnd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int y, int m, int d) {
						dateEnd.set(y, m, d);
						setTViewDate(dateEnd, tVDayEnd, tVMonthEnd, tVYearEnd);
						load();
					}
				}, yearEnd, monthEnd, dayEnd);
				// The end cannot precede the start, so every request sends a non-inverted range.
				datePickerDialogEnd.getDatePicker().setMinDate(dateInit.getTimeInMillis());
				datePickerDialogEnd.getDatePicker().setMaxDate(today.getTimeInMillis());

				datePickerDialogEnd.show();
				break;
		}
	}
}
