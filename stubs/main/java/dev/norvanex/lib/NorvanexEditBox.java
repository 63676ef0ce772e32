/*
 * Stand-in for the Norvanex engine's edit box, a host that is not part of this project: the text
 * field the engine lays out under its GL view.
 */
package dev.norvanex.lib;

import android.content.Context;
import android.widget.EditText;

public class NorvanexEditBox extends EditText {
    public NorvanexEditBox(Context context) {
        super(context);
    }
}
