package uy.ixtera.multimedios;

import androidx.appcompat.widget.Toolbar;

/**
 * A screen whose toolbar its fragments set up (see fragments.ToolbarFragment).
 */
public interface ToolbarActivity {

    Toolbar getToolbar();
}
