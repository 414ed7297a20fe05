/*
 * Shows a help screen made of a toolbar with a back arrow, which finishes the activity, and one
 * text view. The title and the body are string resources taken from getHelpTitle and getHelpText,
 * so a subclass reuses the same layout for another topic by overriding only those two getters.
 */
package uy.ixtera.multimedios;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * How to use the app: a title and a text.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_help);

        Toolbar vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        // The action bar title is cleared so that only the toolbar title set on the next line,
        // from getHelpTitle, is shown.
        getSupportActionBar().setTitle(null);
        vToolbar.setTitle(getHelpTitle());
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.vMsg1)).setText(getHelpText());
    }

    protected int getHelpTitle() {
        return R.string.m_help_title;
    }

    protected int getHelpText() {
        return R.string.m_help_text;
    }
}
