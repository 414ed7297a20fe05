/*
 * Shows a confirmation dialog pinned to the bottom of the screen before buying parking time. It
 * lists the plaza, plate, minutes, cost and start time. newInstance puts the plate, start, minutes
 * and plaza in the arguments, and onActivityCreated reads them back and fills the views. The cost
 * is the per-hour price from SessionStore scaled by the minutes. Confirm and cancel each tell an
 * optional OnBuyMapListener and then dismiss the dialog.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Plaza;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.widgets.PlateView;

public class BuyMapDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView vPlaza;
    private PlateView vPlate;
    private TextView vMins;
    private TextView vAmount;
    private TextView vInit;
    private Button vBtnConfirm;
    private Button vBtnCancel;

    private Calendar mInit;
    private Matricula mPlate;
    private Plaza mPlaza;
    /**
     * These fields are kept in the arguments by newInstance and read back in onActivityCreated,
     * so a dialog rebuilt by the system has them too.
     */
    private int mMins;

    /**
     * Set through setOnBuyMapListener and not kept in the arguments; while null, the buttons only
     * dismiss the dialog.
     */
    private OnBuyMapListener onBuyMapListener;

    public static BuyMapDialogFragment newInstance(Matricula plate, Calendar init, int mins, Plaza plaza) {

        BuyMapDialogFragment fragment = new BuyMapDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("plate", plate);
        args.putSerializable("init", init);
        args.putInt("mins", mins);
        args.putSerializable("plaza", plaza);
        fragment.setArguments(args);

        return fragment;
    }

    public BuyMapDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style is set in onCreate because it has to be in place before the dialog is
        // built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.T2ParkingTheme_Dialog_MapDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.m_map_detail, container, false);

        vPlaza = (TextView) v.findViewById(R.id.vPlaza);
        vPlate = (PlateView) v.findViewById(R.id.vPlate);
        vMins = (TextView) v.findViewById(R.id.vMins);
        vAmount = (TextView) v.findViewById(R.id.vAmount);
        vInit = (TextView) v.findViewById(R.id.vInit);
        vBtnConfirm = (Button) v.findViewById(R.id.vBtnConfirm);
        vBtnCancel = (Button) v.findViewById(R.id.vBtnCancel);

        vBtnConfirm.setOnClickListener(this);
        vBtnCancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPlate = (Matricula) requireArguments().getSerializable("plate");
        mInit = (Calendar) requireArguments().getSerializable("init");
        mMins = requireArguments().getInt("mins");
        mPlaza = (Plaza) requireArguments().getSerializable("plaza");

        // The plaza label and the minutes are put into format strings taken from resources.
        vPlaza.setText(String.format(getString(R.string.m_buy_confirm_plaza), mPlaza.label));

        vPlate.setPlateVal(mPlate.getVal());
        vPlate.getPlateLbl().setText(mPlate.lbl);

        vMins.setText(String.format(getString(R.string.m_buy_confirm_mins), mMins));

        // Dividing by 60f keeps fractions of an hour, where integer division would give 90/60 = 1.
        // For example, price 60 and 90 minutes gives 60 × 1.5 = "90.00". "%.2f" uses the default
        // locale, so the decimal separator may be a comma.
        String price = String.format("%.2f", SessionStore.getPrice(getActivity()) * (mMins / 60f));
        String currency = getString(R.string.mapp_default_currency);
        vAmount.setText(String.format(getString(R.string.m_buy_confirm_cost), currency, price));

        // The start time is formatted with the hour-of-day and minute formatter from Consts.
        String initTime = Consts.SDF_HOUR_OF_DAY_MIN.format(mInit.getTime());
        vInit.setText(String.format(getString(R.string.m_buy_confirm_init), initTime));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is set up in onStart, when the dialog's window exists. It sits at the bottom,
        // full width, with height wrapping the content and its own enter/exit animation. The
        // transparent background lets the layout's own background show.
        Window w = getDialog().getWindow();

        w.setGravity(Gravity.BOTTOM);
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        w.setWindowAnimations(R.style.MyDialogAnimation);
        w.setAttributes(w.getAttributes());
        w.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.vBtnConfirm) {
            // Confirm passes the shown plaza to the listener and cancel calls onBuyManual; both
            // then dismiss.
            if(onBuyMapListener != null) this.onBuyMapListener.onConfirmBuy(mPlaza);
            this.dismiss();
        }
        else if(id == R.id.vBtnCancel) {
            if(onBuyMapListener != null) this.onBuyMapListener.onBuyManual();
            this.dismiss();
        }
    }

    /**
     * Call after newInstance and before showing so the buttons have someone to tell.
     */
    public void setOnBuyMapListener(OnBuyMapListener onBuyMapListener) {
        this.onBuyMapListener = onBuyMapListener;
    }

    public interface OnBuyMapListener {

        public void onConfirmBuy(Plaza mPlaza);

        public void onBuyManual();
    }

}
