/*
 * Runs on the scan button. It reads the ticket code, checks its shape and entry time, and shows an
 * inline error under the button for an empty reading, a bad format or an entry time in the future.
 * Only a good reading hides that message, shows the shared progress and calls AirportActivity with
 * the derived values. bindToolbar sets this step's title on the toolbar that the host activity
 * shares with its fragments.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import camera.TicketScanner;
import uy.ixtera.multimedios.AirportActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Consts;

/**
 * Reads the airport parking ticket with the camera. The ticket's code carries
 * "<ticketId>;<yyyy-MM-dd HH:mm>;<plate>" (ticket id, entry time, and the plate when the barrier
 * printed it). A good reading goes on to the payment summary with the entry time, the whole minutes
 * since then, the entry as "dd/MM/yy HH:mm", the plate (empty if not printed) and the ticket id;
 * the summary hides the progress shown here.
 */
public class AirportFragment extends ToolbarFragment {

    private TextView vMsg;

    public static AirportFragment newInstance() {
        return new AirportFragment();
    }

    public AirportFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_airport, container, false);
        vMsg = (TextView) v.findViewById(R.id.vMsg);
        Button vBtnScan = (Button) v.findViewById(R.id.vBtnScan);
        vBtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readTicket();
            }
        });
        return v;
    }

    private void readTicket() {
        String code = TicketScanner.read(getContext());
        if (code == null || code.trim().isEmpty()) {
            showError("No se detecta ningún ticket. Coloca el código del ticket frente a la cámara.");
            return;
        }

        // A limit of -1 keeps trailing empty fields. For example, "A7;<time>;" gives three parts
        // with an empty plate, and "A7;<time>" gives two.
        String[] parts = code.trim().split(";", -1);
        String ticketId = parts[0].trim();
        Date entry = null;
        // Anything other than two or three parts, or an empty ticket id, leaves entry null and
        // shows the format error.
        if (parts.length >= 2 && parts.length <= 3 && !ticketId.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_MONTH_DAY_HOUR_MIN);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            sdf.setLenient(false);
            String entryStr = parts[1].trim();
            ParsePosition position = new ParsePosition(0);
            entry = sdf.parse(entryStr, position);
            // parse with a ParsePosition stops at the first character it cannot use, so trailing
            // text would still yield a Date. The whole string must be consumed. A failed parse
            // returns null, which also ends up at the error.
            if (position.getIndex() != entryStr.length()) {
                entry = null;
            }
        }
        if (entry == null) {
            showError("No se pudo leer el código del ticket. Intenta nuevamente.");
            return;
        }

        long elapsed = System.currentTimeMillis() - entry.getTime();
        // An entry time after the current clock is refused rather than giving negative minutes.
        if (elapsed < 0) {
            showError(getString(R.string.time_no_valid_error_msg));
            return;
        }

        Calendar initCalendar = Calendar.getInstance();
        initCalendar.setTime(entry);
        // Integer division drops the partial minute: 150 seconds since entry gives 2.
        int minutes = (int) (elapsed / (60 * 1000));
        String dateStr = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_SHORT_MONTH_DAY_FULL).format(entry);
        // Whitespace is removed and letters upper-cased, so " ab 12 " becomes "AB12". Two-part
        // codes give an empty plate.
        String plate = parts.length == 3 ? parts[2].replaceAll("\\s", "").toUpperCase() : "";

        vMsg.setVisibility(View.GONE);
        CShowProgress.getInstance().showProgress(getActivity());
        ((AirportActivity) getActivity()).startPaymentSummaryFragment(initCalendar, minutes, dateStr, plate, ticketId);
    }

    private void showError(String msg) {
        vMsg.setText(msg);
        vMsg.setVisibility(View.VISIBLE);
    }

    /**
     * The subtitle and logo are cleared so nothing set on the shared toolbar by an earlier screen
     * stays visible.
     */
    @Override
    protected void bindToolbar(Toolbar toolbar) {
        toolbar.setTitle(R.string.title_scan_instructions);
        toolbar.setSubtitle(null);
        toolbar.setLogo(null);
    }
}
