/*
 * Reuses HelpActivity's screen and swaps in the find-my-car title and text through its two
 * overridable getters.
 */
package uy.ixtera.multimedios;

/**
 * How the find-my-car map works.
 */
public class FindMyCarHelpActivity extends HelpActivity {

    @Override
    protected int getHelpTitle() {
        return R.string.m_find_my_car_help_title;
    }

    @Override
    protected int getHelpText() {
        return R.string.m_find_my_car_help_text;
    }
}
