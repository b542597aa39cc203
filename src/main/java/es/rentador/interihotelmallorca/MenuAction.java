/*
 * One-method callback that the drawer can call with the current activity instead of opening a
 * screen.
 */
package es.rentador.interihotelmallorca;

import android.app.Activity;

/** A drawer option that runs an action instead of opening a screen. */
public interface MenuAction {
    void execute(Activity activity);
}
