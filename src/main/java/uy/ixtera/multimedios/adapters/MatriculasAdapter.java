/*
 * Lists the user's plates as rows with a radio-style button marking the default one. Clicking a
 * button clears the first plate found selected in items, marks the clicked plate selected, saves
 * both, refreshes the list and notifies the optional OnMatriculaDefaultListener. The country is
 * read once from SessionStore in the constructor. A vehicle type icon appears only when that
 * country is "BR".
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.widgets.PlateView;

public class MatriculasAdapter extends BaseAdapter<Matricula> {
    private Resources mResources;
    private String country;
    /**
     * Optional callback; a click still updates and saves selection when none is set.
     */
    private OnMatriculaDefaultListener mOnSelectDefaultListener;

    public void setOnSelectDefaultListener(OnMatriculaDefaultListener onSelectDefaultListener) {
        mOnSelectDefaultListener = onSelectDefaultListener;
    }

    public interface OnMatriculaDefaultListener {
        void onSelectDefault(Matricula item);
    }

    private class ViewHolder {
        public ImageView vBtnDefault;
        public PlateView vPlate;
        public ImageView iViewTypeVehicle;
    }

    /**
     * One shared listener serves every row's button and finds the clicked plate through the
     * button's tag, set in bindView.
     */
    private View.OnClickListener mOnSelectDefaultMatricula = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The old default is cleared and saved before the clicked plate is marked, so if the
            // user clicks the current default it is cleared and then selected again.
            Matricula mat = getMatriculaSelected();
            if (mat != null) {
                mat.selected = false;
                mat.save();
            }
            mat = (Matricula) view.getTag();
            mat.selected = true;
            mat.save();
            notifyDataSetChanged();
            if (mOnSelectDefaultListener != null)
                mOnSelectDefaultListener.onSelectDefault(mat);
        }
    };

    public MatriculasAdapter(Context context, List<Matricula> items) {
        super(context, 0, items);
        country  = SessionStore.getCountry(context);
        mResources = this.getContext().getResources();
    }

    @Override
    protected View newView(int position, ViewGroup parent, Matricula item) {
        View v = mInflater.inflate(R.layout.m_row_matriculas, parent, false);
        ViewHolder tag = new ViewHolder();
        tag.vBtnDefault = v.findViewById(R.id.vBtnDefault);
        tag.vPlate = v.findViewById(R.id.vPlate);
        tag.iViewTypeVehicle = v.findViewById(R.id.iViewTypeVehicle);
        v.setTag(tag);
        return v;
    }

    @Override
    protected void bindView(View v, Matricula item, int position) {
        ViewHolder tag = (ViewHolder) v.getTag();

        // The radio_btn drawable is wrapped and tinted with m_app_colorButtonNormal on every bind.
        // The view's selected flag carries item.selected.
        final Drawable icoBtnNormal = DrawableCompat.wrap(mResources.getDrawable(R.drawable.radio_btn));
        DrawableCompat.setTint(icoBtnNormal, this.mResources.getColor(R.color.m_app_colorButtonNormal));


        tag.vBtnDefault.setSelected(item.selected);
        tag.vBtnDefault.setImageDrawable(icoBtnNormal);
        // The tag stores the item itself so the shared click listener can recover which plate was
        // tapped.
        tag.vBtnDefault.setTag(item);
        tag.vBtnDefault.setOnClickListener(mOnSelectDefaultMatricula);
        tag.vPlate.setPlateVal(item.getVal());
        tag.vPlate.getPlateLbl().setText(item.lbl);

        // Outside "BR" the type icon is always hidden. Inside "BR" the strings AUTO, MOTOCICLETA
        // and UTILITARIO pick a drawable, and any other non-empty value shows the view with its
        // current image.
        if (country.equals("BR")){
            if (item.getTipoVehiculo() != null && !item.getTipoVehiculo().isEmpty()) {
                switch (item.getTipoVehiculo()) {
                    case "AUTO":
                        tag.iViewTypeVehicle.setImageResource(R.drawable.auto);
                        break;
                    case "MOTOCICLETA":
                        tag.iViewTypeVehicle.setImageResource(R.drawable.moto);
                        break;
                    case "UTILITARIO":
                        tag.iViewTypeVehicle.setImageResource(R.drawable.utilitario);
                        break;
                }
                tag.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }
        }else {
            tag.iViewTypeVehicle.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan that returns the first item with selected set, or null when none is.
     */
    private Matricula getMatriculaSelected() {
        for (Matricula m : items) {
            if (m.selected) return m;
        }
        return null;
    }
}
