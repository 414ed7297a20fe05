/*
 * Runs a two-screen flow inside one fragment container: a form where the user picks a stored plate
 * and enters a padron, and a result screen that sends plate, padron and the session phone through
 * ApiService.requestSucive and shows the answer. The activity adds the form on first creation
 * under TAG_SUCIVE_HOME and swaps in the result fragment under TAG_SUCIVE_RESULT. The form hands
 * its values over only through goToSuciveResult, and they reach the result screen as fragment
 * arguments. Back handling reads the top back-stack name: on the home entry or an empty stack the
 * activity finishes, otherwise it pops back to the form.
 */
package uy.ixtera.multimedios;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.uk.rushorm.core.RushSearch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.mautibla.utils.InputUtils;
import com.mautibla.utils.KeyboadUtils;
import com.mautibla.utils.ToastUtils;
import com.mautibla.utils.ViewUtils;

import java.util.List;

import uy.ixtera.multimedios.adapters.PlateSpinnerAdapter;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.services.ApiService;
import uy.ixtera.multimedios.services.AsyncCallback;
import uy.ixtera.multimedios.services.actions.SuciveConsultarPatenteAction;
import uy.ixtera.multimedios.services.actions.SuciveConsultarPatenteResult;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

public class SuciveActivity extends AppCompatActivity {

	/**
	 * Back-stack names read by peekTag; the home name marks the bottom entry, so back on it
	 * finishes the activity instead of popping to an empty container.
	 */
	public static final String TAG_SUCIVE_HOME = "SUCIVE_HOME";
	public static final String TAG_SUCIVE_RESULT = "SUCIVE_RESULT";

	private Toolbar vToolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_activity_sucive);

		vToolbar = findViewById(R.id.vAppBar);
		setSupportActionBar(vToolbar);
		vToolbar.setLogo(R.drawable.m_logo_actionbar_2);
		vToolbar.setTitle(null);
		vToolbar.setSubtitle(null);
		vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getSupportActionBar().setTitle(null);

		// Only on first creation: after re-creation the fragment manager restores its back stack
		// and fragments itself, so adding here again would put a second form on top.
		if (savedInstanceState == null) {
			goToHome();
		}
	}

	/**
	 * Form screen that lists every stored Matricula in the spinner, fills the padron field from
	 * the selected row, checks the input and asks the host activity to open the result screen.
	 */
	public static class SuciveFragment extends Fragment implements View.OnClickListener {

		private TextView vTitle;
		private TextView vSubTitle;
		private TextView vLblPlate;
		private Spinner vSpinnerPlates;
		private TextView vLblPadron;
		private EditText vPadron;
		private Button vBtnConsultar;

		private PlateSpinnerAdapter mPlatesAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.m_fragment_sucive, container, false);

			vTitle = view.findViewById(R.id.vTitle);
			vSubTitle = view.findViewById(R.id.vSubTitle);

			vLblPlate = view.findViewById(R.id.vLblPlate);
			vSpinnerPlates = view.findViewById(R.id.vSpinnerPlates);
			vLblPadron = view.findViewById(R.id.vLblPadron);
			vPadron = view.findViewById(R.id.vPadron);

			// Carga el padron de la matricula seleccionada por default
			Matricula defaultMatricula = Matricula.getDefault(getActivity());
			// This early fill is later replaced by the selection listener, which writes the
			// selected row's padron into the same field.
			if (defaultMatricula != null && defaultMatricula.getPadron() != null) {
				vPadron.setText(defaultMatricula.getPadron());
			}

			vBtnConsultar = view.findViewById(R.id.vBtnConsultar);
			vBtnConsultar.setOnClickListener(this);

			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The order of this list fixes the spinner positions, and indexOf and getItem below
			// both rely on it.
			List<Matricula> matriculas = new RushSearch().find(Matricula.class);
			mPlatesAdapter = new PlateSpinnerAdapter(getActivity(), 0, matriculas);
			vSpinnerPlates.setAdapter(mPlatesAdapter);

			// Carga la matricula por default y disparar el listener de seleccion para que cargue el padron.
			Matricula defaultMatricula = Matricula.getDefault(getActivity());
			if (defaultMatricula != null) {
				final int index = matriculas.indexOf(defaultMatricula);
				vSpinnerPlates.setSelection(index);
				// The immediate call runs before the selection listener below is attached; the
				// posted call runs after this method returns, once that listener exists.
				vSpinnerPlates.post(new Runnable() {
					@Override
					public void run() {
						vSpinnerPlates.setSelection(index);
					}
				});
			}

			vSpinnerPlates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Reads the spinner's current position rather than the i argument; both index
					// the adapter built from matriculas, and the row's padron overwrites whatever
					// the user typed.
					Matricula matricula = mPlatesAdapter.getItem(vSpinnerPlates.getSelectedItemPosition());
					vPadron.setText(matricula.getPadron());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});

			vPadron.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard is hidden for every editor action, including ones that return
					// false and leave the event to the default handling.
					KeyboadUtils.hideSoftKeyboard(getActivity(), vPadron);
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// This path checks only for an empty field and a plate. The 1 to 10 digit pattern is
						// applied on the button path.
						onQuery();
						return true;
					}
					return false;
				}
			});
		}

		@Override
		public void onClick(View v) {
			int vId = v.getId();

			// Only the query button is handled; its text goes through the digit pattern check
			// before onQuery.
			if (vId ==  R.id.vBtnConsultar) {
				String padron = vPadron.getText().toString();
				validatePatron(padron);
			}
		}

		/**
		 * Runs only when validate passes; the plate sent is the selected row's getVal, and the
		 * phone comes from SessionStore, not from the form.
		 */
		private void onQuery() {
			if (validate()) {
				String matriculaStr = mPlatesAdapter.getItem(vSpinnerPlates.getSelectedItemPosition()).getVal();
				String padronStr = InputUtils.getText(vPadron);
				String celStr = SessionStore.getPhone(getActivity());
				((SuciveActivity) getActivity()).goToSuciveResult(matriculaStr, padronStr, celStr);
			}
		}

		/**
		 * Returns true only when the padron field has text and the spinner has a selected row,
		 * showing a toast for the first check that fails.
		 */
		private boolean validate() {
			if (InputUtils.isEmpty(vPadron)) {
				ToastUtils.showToast(getActivity(), R.string.m_sucive_msg_enter_padron);
				return false;
			}
			// Without stored plates the spinner has no selected row to query with.
			if (vSpinnerPlates.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
				ToastUtils.showToast(getActivity(), R.string.m_plate_new_msg_empty_plate);
				return false;
			}
			return true;
		}

		// Valida el padron antes de consultar
		private void validatePatron(String padron){
			// Validar expresión regular para el padrón, solo acepta números del 0 al 9
			String regex = "^([0-9]{1,10})$";

			if (padron.matches(regex)){
				onQuery();
			} else {
				// padron was read from this same field in onClick, so this tests the same string
				// the pattern rejected.
				if (vPadron.getText().toString().isEmpty()) {
					sucive_error_no_data_dialog_message();
				} else {
					vPadron.setText("");
					sucive_error_incorrect_data_dialog_message();
				}
			}
		}

		private void sucive_error_no_data_dialog_message() {
			Utils.showErrorMessageDialog(requireActivity(),
					requireContext().getString(R.string.sucive_error_message_dialog_title),
					requireContext().getString(R.string.sucive_error_message_dialog_hint),
					false,
					null, null);
		}

		/**
		 * Uses the same title and hint as the no-data dialog; the two differ only in the fourth
		 * argument (true here, false there), and neither passes views.
		 */
		private void sucive_error_incorrect_data_dialog_message() {
			Utils.showErrorMessageDialog(requireActivity(),
					requireContext().getString(R.string.sucive_error_message_dialog_title),
					requireContext().getString(R.string.sucive_error_message_dialog_hint),
					true,
					null, null);
		}

	}

	/**
	 * Result screen, created through getInstance so plate, padron and phone live in the arguments
	 * and come back after re-creation; it shows the two values and starts the query once the
	 * activity exists.
	 */
	public static class SuciveResultFragment extends Fragment implements View.OnClickListener {

		/**
		 * The keys "plate", "padron" and "cel" must match the ones read in onCreate.
		 */
		public static SuciveResultFragment getInstance(String paramPlate, String padron, String cel) {
			SuciveResultFragment fragment = new SuciveResultFragment();
			Bundle args = new Bundle();
			args.putString("plate", paramPlate);
			args.putString("padron", padron);
			args.putString("cel", cel);
			fragment.setArguments(args);
			return fragment;
		}

		private TextView vTitle;
		private TextView vSubTitle;
		private ProgressBar vLoading;
		private TextView vResult;
		private PlateView vPlate;
		private TextView vPadron;

		private String mPlate;
		private String mPadron;
		private String mCel;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the three fields stay null and the query below is built with
			// nulls.
			if (getArguments() != null) {
				mPlate = getArguments().getString("plate");
				mPadron = getArguments().getString("padron");
				mCel = getArguments().getString("cel");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.m_fragment_sucive_result, container, false);

			vTitle = view.findViewById(R.id.vTitle);
			vSubTitle = view.findViewById(R.id.vSubTitle);
			vLoading = view.findViewById(R.id.progressBar);
			vResult = view.findViewById(R.id.vResult);
			vPlate = view.findViewById(R.id.vPlate);
			vPadron = view.findViewById(R.id.vPadron);
			TextView vPlateLbll = view.findViewById(R.id.vPlateLbl);
			TextView vPadronLbl = view.findViewById(R.id.vPadronLbl);

			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			vPlate.setPlateVal(mPlate);
			// Hides the plate widget's own label, leaving the plate value shown.
			ViewUtils.gone(vPlate.getPlateLbl());
			vPadron.setText(mPadron + "");

			// Runs on every onActivityCreated, so a result screen restored after re-creation sends
			// the query again.
			doSuciveQuery();
		}

		@Override
		public void onClick(View v) {
		}

		/**
		 * Hides the result and shows the progress bar before the request; a success with status 0
		 * swaps them back, while any other status or an error passes both views to
		 * Utils.showErrorMessageDialog.
		 */
		public void doSuciveQuery() {
			ViewUtils.gone(vResult);
			ViewUtils.visible(vLoading);
			SuciveConsultarPatenteAction.Builder builder = new SuciveConsultarPatenteAction
					.Builder()
					.plate(mPlate)
					.padron(mPadron)
					.phone(mCel);
			ApiService.requestSucive(builder, new AsyncCallback<SuciveConsultarPatenteResult>(getActivity()) {

				@Override
				protected void onSuccess(SuciveConsultarPatenteResult sResult) {
					// A fragment left by back or re-creation has no screen to show the answer on.
					if (!isAdded()) return;

					// Status 0 is the only value treated as success; the text shown comes from
					// mensaje.
					if (sResult.status == 0) {
						vSubTitle.setText(R.string.m_sucive_msg_query_successful);
						vResult.setText(sResult.mensaje);
						ViewUtils.gone(vLoading);
						ViewUtils.visible(vResult);
					} else {
						Utils.showErrorMessageDialog(requireActivity(),
								requireContext().getString(R.string.sucive_error_message_dialog_title),
								requireContext().getString(R.string.sucive_error_message_dialog_hint),
								false,
								vLoading, vResult);
					}

				}

				@Override
				public void onError(String message, MaterialDialog.ButtonCallback cb) {
					if (!isAdded()) return;
					Utils.showErrorMessageDialog(requireActivity(),
							requireContext().getString(R.string.sucive_error_message_dialog_title),
							requireContext().getString(R.string.sucive_error_message_dialog_hint),
							false,
							vLoading, vResult);
				}

				private void doFail(Context context, String message) {
					new MaterialDialog.Builder(context)
							.theme(Theme.LIGHT)
							.contentColor(Color.BLACK)
							.backgroundColorRes(R.color.m_white)
							.title(R.string.mapp_name)
							.content(message)
							.positiveText(R.string.m_btn_aceptar)
							.show();

					ViewUtils.gone(vLoading, vResult);
					getActivity().onBackPressed();
				}

			});
		}

	}

	/**
	 * add rather than replace because the container is empty on first creation; the named entry
	 * lets onBackPressed finish here instead of popping.
	 */
	private void goToHome() {
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.vContainer, new SuciveFragment())
				.addToBackStack(TAG_SUCIVE_HOME)
				.commit();
	}

	/**
	 * replace removes the form from the container; popping this entry brings the form back, and
	 * its onCreateView runs again and reloads the default padron.
	 */
	private void goToSuciveResult(String mMatricula, String mPadron, String mPhone) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.vContainer, SuciveResultFragment.getInstance(mMatricula, mPadron, mPhone))
				.addToBackStack(TAG_SUCIVE_RESULT)
				.commit();
	}

	/**
	 * Example: with stack [HOME] the top tag is HOME, so the activity finishes; with [HOME,
	 * RESULT] super pops RESULT and the form returns; with an empty stack or an unnamed top entry
	 * it finishes.
	 */
	@Override
	public void onBackPressed() {

		String tag = peekTag();

		if (tag != null) {
			if (TAG_SUCIVE_HOME.equals(tag)) {
				finish();
			} else {
				super.onBackPressed();
			}
		} else {
			finish();
		}
	}

	/**
	 * Returns the name of the top back-stack entry, or null when the stack is empty or that entry
	 * has no name.
	 */
	public final String peekTag() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		String result = null;

		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
			if (tag.getName() != null) {
				result = tag.getName();
			}
		}

		return result;
	}

}
