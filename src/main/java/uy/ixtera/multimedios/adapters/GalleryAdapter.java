/*
 * Shows every stored entry, phone or card, as a tile. onCreateViewHolder attaches the tap, mark
 * and long-press listeners once per holder, and each one looks up its entry by the holder's
 * current position when it fires. onBindViewHolder only paints the tile from the entry and from
 * the shared Utils.listPhonesToDelete set. Changing the default writes the database through
 * RushSearch and updates the in-memory list. Editing a card hands the entry and its card to
 * CardActivity through the static Consts fields, and the result comes back to the hosting
 * activity. RecyclerTouchListener works apart from the adapter: it reports tile taps and long
 * presses to a ClickListener.
 */
package uy.ixtera.multimedios.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.uk.rushorm.core.RushSearch;

import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.JsonUtil;

import java.util.List;

import uy.ixtera.multimedios.PhonesActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Telco;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Grid of the stored phone accounts and MercadoPago cards. A tile shows the number, the carrier
 * logo (or the card brand) and the default mark. Tapping the mark makes that entry the default;
 * tapping a card opens CardActivity to edit it; a long press marks or unmarks the entry for
 * deletion (Utils.listPhonesToDelete).
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {

    /**
     * Background of an unmarked tile; onBindViewHolder switches between this and the next color on
     * each bind.
     */
    private static final int COLOR_TILE = Color.WHITE;
    /**
     * Background of a tile that is in Utils.listPhonesToDelete.
     */
    private static final int COLOR_TILE_TO_DELETE = Color.parseColor("#FFCDD2");

    private final Activity mActivity;
    /**
     * The list is kept by reference, and positions from the holders index straight into it, so a
     * change to it needs a matching notify call.
     */
    private final List<Phone> phones;

    public GalleryAdapter(Activity activity, List<Phone> phones) {
        this.mActivity = activity;
        this.phones = phones;
    }

    /**
     * Caches the number text, the logo and the default mark so a bind does not repeat the
     * findViewById lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textViewPhone;
        ImageView company_pic_main;
        ImageView vBtnDefault;

        MyViewHolder(View view) {
            super(view);
            textViewPhone = (TextView) view.findViewById(R.id.textViewPhone2);
            company_pic_main = (ImageView) view.findViewById(R.id.company_pic_main2);
            vBtnDefault = (ImageView) view.findViewById(R.id.vBtnDefault);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_item_gallery, parent, false);
        final MyViewHolder holder = new MyViewHolder(view);

        // The listeners are set once per holder and not on each bind, so the position is read at
        // click time. A recycled holder then acts on the entry it currently shows, and NO_POSITION
        // (item removed or layout pending) is ignored.
        holder.vBtnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    setDefault(phones.get(position));
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                // Only cards open the editor; a tap on a phone account does nothing.
                if (position != RecyclerView.NO_POSITION && !phones.get(position).is_phone()) {
                    editCard(phones.get(position));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                // The toggle only changes the shared set, so notifyItemChanged is needed for
                // onBindViewHolder to repaint this tile's background.
                toggleToDelete(phones.get(position));
                notifyItemChanged(position);
                // Returning true consumes the long press, so no tap click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Phone phone = phones.get(position);

        holder.textViewPhone.setText(phone.getNumber());
        holder.company_pic_main.setImageResource(getLogo(phone));
        // The selected state switches the mark's drawable to its selected look for the current
        // default.
        holder.vBtnDefault.setSelected(phone.isSelected());
        // Phone.equals compares numbers, so the marks survive the list being reloaded.
        holder.itemView.setBackgroundColor(Utils.listPhonesToDelete.contains(phone) ? COLOR_TILE_TO_DELETE : COLOR_TILE);
    }

    @Override
    public int getItemCount() {
        return phones.size();
    }

    /**
     * Carrier logo from the number's prefix; cards show their brand. 0 (no image) for a number
     * of no known carrier.
     */
    private int getLogo(Phone phone) {
        // No carrier found returns 0, so setImageResource leaves the logo empty.
        Telco telco = ServerConfig.getTecloBy(phone);
        if (telco == null) {
            return 0;
        }
        switch (telco) {
            case MOVISTAR:
                return R.drawable.m_movistar;
            case CLARO:
                return R.drawable.claro;
            case ANTEL:
                return R.drawable.antel;
            // Any Telco value other than the three carriers lands here: the icon of the entry's
            // payment method when one is set, otherwise the generic card icon.
            default:
                return phone.getPayment_method() != null
                        ? Utils.getPaymentMethodResourceIdIcon(phone.getPayment_method())
                        : R.drawable.m_ico_tc_default;
        }
    }

    /**
     * Only the chosen number keeps the selected flag, in the database and in the shown list.
     */
    private void setDefault(Phone chosen) {
        // Walks every stored Phone and saves only the rows whose selected flag actually changes,
        // so re-choosing the current default writes nothing.
        for (Phone stored : new RushSearch().find(Phone.class)) {
            boolean selected = stored.equals(chosen);
            if (stored.isSelected() != selected) {
                stored.setSelected(selected);
                stored.save();
            }
        }
        // The shown list is updated in memory too, so the marks move without a reload from the
        // database.
        for (Phone phone : phones) {
            phone.setSelected(phone.equals(chosen));
        }
        // A full refresh is needed because both the old default tile and the new one change.
        notifyDataSetChanged();
        if (mActivity instanceof PhonesActivity) {
            ((PhonesActivity) mActivity).notifyDataChanged();
        }
    }

    /**
     * Each long press flips membership: a first press marks the entry, a second press on the same
     * entry unmarks it.
     */
    private void toggleToDelete(Phone phone) {
        if (Utils.listPhonesToDelete.contains(phone)) {
            Utils.listPhonesToDelete.remove(phone);
        } else {
            Utils.listPhonesToDelete.add(phone);
        }
    }

    /**
     * Opens CardActivity on the stored card of this entry, with the card's own payment method so
     * its brand stays chosen. CardActivity saves the changes into Consts.phoneToEdit and
     * Consts.cardMPToEdit and flags "changesPhone" on the PhonesActivity result.
     */
    private void editCard(Phone phone) {
        // The card is looked up by the entry's id. Nothing opens when there is no card or when no
        // payment methods are loaded, because the fallback below needs at least one method.
        CardMP card = phone.getCardMP(phone.getId());
        if (card == null || Consts.paymentMethods == null || Consts.paymentMethods.isEmpty()) {
            return;
        }
        // Falls back to the first method when none matches the entry's id. For example, with
        // loaded ids a and b, an entry with b gets b, and an entry with c gets a.
        PaymentMethod paymentMethod = Consts.paymentMethods.get(0);
        for (PaymentMethod method : Consts.paymentMethods) {
            if (method.getId() != null && method.getId().equals(phone.getPayment_method())) {
                paymentMethod = method;
                break;
            }
        }
        Consts.phoneToEdit = phone;
        Consts.cardMPToEdit = card;

        Intent intent = new Intent(mActivity, CardActivity.class);
        // The public key is picked by the session country: one for BR and another for every other
        // country.
        intent.putExtra("merchantPublicKey", SessionStore.getCountry(mActivity.getApplicationContext()).equals("BR")
                ? "MP_PUBLIC_KEY_BR_PLACEHOLDER" : "MP_PUBLIC_KEY_DEFAULT_PLACEHOLDER");
        intent.putExtra("paymentMethod", JsonUtil.getInstance().toJson(paymentMethod));
        // The result goes to the hosting activity's onActivityResult under NEW_PHONES, not to this
        // adapter.
        mActivity.startActivityForResult(intent, Consts.Requests.NEW_PHONES);
    }

    /**
     * Callbacks that RecyclerTouchListener fires with the touched tile and its adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns taps and long presses on the list's tiles into ClickListener calls with the tile's
     * position. It never consumes the touch, so the tiles' own listeners still run.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true on the up event
                    // of a single tap. That is the signal onInterceptTouchEvent uses to report a
                    // click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The tile is found from the press coordinates, because the detector knows
                    // nothing of the list.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        int position = recyclerView.getChildAdapterPosition(child);
                        if (position != RecyclerView.NO_POSITION) {
                            clickListener.onLongClick(child, position);
                        }
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Because of the short-circuit, the detector is only fed events that land on a tile
            // while a listener is set. A gesture whose events fall outside any tile is never seen
            // by it.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                int position = rv.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onClick(child, position);
                }
            }
            // Always false: the list never takes over the touch stream, so scrolling and the
            // tiles' own listeners keep working.
            return false;
        }

        /**
         * Left empty because onInterceptTouchEvent never returns true, so no events are routed
         * here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
