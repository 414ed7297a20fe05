/*
 * Shows the confirmation screen after a phone number has been verified. The second message is
 * filled with the app name once the activity exists. The Next button loads every stored Matricula
 * record and sends the user home if any exist, or to adding a plate if none do. As the keyboard
 * shows and hides, the title pane shrinks and grows through reflective ObjectAnimator properties.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.uk.rushorm.core.RushSearch;

import java.util.List;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;
import uy.ixtera.multimedios.utils.Utils;

public class VerifyCodeSuccessfulFragment extends Fragment
        implements View.OnClickListener, SoftKeyboardManager.SoftKeyboardListener {

    private RelativeLayout vPaneTitle;
    private TextView vTitle;
    /**
     * Kept as a field because onActivityCreated fills it in after the view is built.
     */
    private TextView vMsg2;


    public static VerifyCodeSuccessfulFragment newInstance() {
        return new VerifyCodeSuccessfulFragment();
    }

    public VerifyCodeSuccessfulFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_verify_code_successful, container, false);

        vPaneTitle = (RelativeLayout) view.findViewById(R.id.vPaneTitle);
        vTitle = (TextView) view.findViewById(R.id.vTitle);
        // These views are looked up but not retained, unlike the title pane, title and second
        // message.
        ScrollView vScrollView = (ScrollView) view.findViewById(R.id.vScrollView);
        TextView vMsg1 = (TextView) view.findViewById(R.id.vMsg1);
        vMsg2 = (TextView) view.findViewById(R.id.vMsg2);
        RelativeLayout vPanelBtn = (RelativeLayout) view.findViewById(R.id.vPanelBtn);

        Button btnNext = (Button) view.findViewById(R.id.vBtnNext);
        btnNext.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The string resource is used as a format pattern, with the app name as its only argument.
        vMsg2.setText(String.format(getString(R.string.m_verify_code_successful_msg2), getString(R.string.mapp_name)));
    }

    public void onClick(View v) {
        if (v.getId() == R.id.vBtnNext) {
            // A RushSearch with no conditions returns all Matricula rows.
            List<Matricula> matriculas = new RushSearch().find(Matricula.class);

            // A null or empty result counts as having no plates and routes to the new-plate
            // screen.
            if(matriculas!=null && !matriculas.isEmpty()){
                ((AuthActivity) getActivity()).goToHome();
            }else {
                ((AuthActivity) getActivity()).goToNewPlate();
            }
        }
    }


    /**
     * ObjectAnimator calls setTitleHeight reflectively through the name "titleHeight", going from
     * 140dp to 56dp in pixels over 200ms. The setter must keep that name.
     */
    public ObjectAnimator colapseTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(140), Utils.dpToPx(56)).setDuration(200);
    }

    public ObjectAnimator expandTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(56), Utils.dpToPx(140)).setDuration(200);
    }

    public ObjectAnimator colapseTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(20), Utils.spToPx(16)).setDuration(200);
    }

    public ObjectAnimator expandTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(16), Utils.spToPx(20)).setDuration(200);
    }

    /**
     * The height is truncated to int, and requestLayout applies the changed params.
     */
    public void setTitleHeight(float height) {
        vPaneTitle.getLayoutParams().height = (int) height;
        vPaneTitle.requestLayout();
    }

    public void setTitleSize(float size) {
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Both animators join the builder's set, so the pane height and title size shrink together
     * when the keyboard appears.
     */
    public void onShowSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        animatorBuilder.with(colapseTitle());
        animatorBuilder.with(colapseTextSize());

    }

    public void onHideSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        animatorBuilder.with(expandTitle());
        animatorBuilder.with(expandTextSize());
    }

}
