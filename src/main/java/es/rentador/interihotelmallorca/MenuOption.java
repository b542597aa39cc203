/*
 * Plain holder for one navigation drawer entry, filled through three chained constructors. Each
 * longer constructor calls the shorter one and then sets its extra field.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;

/**
 * An option of the navigation drawer. fragmentClass is an Activity to start, a MenuAction to run
 * or a Fragment to show; a fragment option with a url shows that page instead (VotacionFragment).
 */
public class MenuOption {
    public String tag;
    public String title;
    public int icon;
    public Class<?> fragmentClass;
    /** 0 for a main option, 1 for one shown under the option before it. */
    public int level;
    /** Networking options, which need the user's login. */
    public boolean requiresLogin;
    public String url;
    /** SQL fragment that the screen appends to its where clause, as the "filtro" argument. */
    public String filter = "";
    /** Arguments handed to the fragment; null for none. */
    public Bundle arguments;

    /**
     * Base constructor. filter keeps its "" default and arguments stays null.
     */
    public MenuOption(String tag, String title, int icon, Class<?> fragmentClass, int level, boolean requiresLogin, String url) {
        this.tag = tag;
        this.title = title;
        this.icon = icon;
        this.fragmentClass = fragmentClass;
        this.level = level;
        this.requiresLogin = requiresLogin;
        this.url = url;
    }

    /**
     * The filter is stored as given, so it must fit straight after the screen's where clause. An
     * empty filter adds nothing.
     */
    public MenuOption(String tag, String title, int icon, Class<?> fragmentClass, int level, boolean requiresLogin, String url, String filter) {
        this(tag, title, icon, fragmentClass, level, requiresLogin, url);
        this.filter = filter;
    }

    /**
     * arguments is stored as given and may be null.
     */
    public MenuOption(String tag, String title, int icon, Class<?> fragmentClass, int level, boolean requiresLogin, String url, String filter, Bundle arguments) {
        this(tag, title, icon, fragmentClass, level, requiresLogin, url, filter);
        this.arguments = arguments;
    }
}
