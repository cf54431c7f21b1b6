/*
 * Stand-in for toan.android.floatingactionmenu.FloatingActionsMenu (a fork of the
 * com.getbase:floatingactionbutton menu that no registry here serves): the served menu, plus the
 * member the app calls that the served one lacks, setIcon.
 */
package toan.android.floatingactionmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.AddFloatingActionButton;

public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public FloatingActionsMenu(Context context) {
        super(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the icon on the menu's main button, in place of its plus sign. */
    public void setIcon(Drawable icon) {
        AddFloatingActionButton button = findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button);
        button.setPlusColor(Color.TRANSPARENT);
        button.setImageDrawable(icon);
    }
}
