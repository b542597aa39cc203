/*
 * Static helpers used across the screens. parseDate turns server dates into epoch milliseconds for
 * formatSchedule. getEventDays steps from Config.FECHA_EVENTO to FECHA_EVENTO_FIN, and
 * getEventDayLabels formats that same list, so labels and dates share indexes. The remaining
 * helpers wrap platform calls for language, network, sizes and back navigation, or rewrite text
 * for searching.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: dates of the event, language, connectivity and text.
 */
public class AppUtils {

    /**
     * Computed in int arithmetic, giving 86,400,000, which is below the int limit, and then
     * widened to long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Reads a date sent by the server, "/Date(1524650400000+0200)/" or plain epoch milliseconds.
     * The zone suffix is informative only: the milliseconds are already absolute.
     */
    public static long parseDate(String value) {
        // Takes the first run of digits, with an optional minus sign, so a zone suffix after it is
        // never read. Text with no digits gives 0. A run of digits too long for a long makes
        // parseLong throw NumberFormatException.
        Matcher m = Pattern.compile("-?\\d+").matcher(value);
        return m.find() ? Long.parseLong(m.group()) : 0;
    }

    /** The event days, one a day from Config.FECHA_EVENTO up to, not including, FECHA_EVENTO_FIN. */
    public static List<Date> getEventDays() {
        List<Date> days = new ArrayList<Date>();
        // Fixed 24-hour steps keep every day at the start's UTC time of day. If the start is at or
        // after the end, the list is empty. Example: a start and an end exactly three days apart
        // give three dates.
        for (long t = Config.FECHA_EVENTO.getTime(); t < Config.FECHA_EVENTO_FIN.getTime(); t += DAY_MILLIS) {
            days.add(new Date(t));
        }
        return days;
    }

    /** The event days formatted with the pattern, index for index with getEventDays. */
    public static List<String> getEventDayLabels(String pattern) {
        List<String> labels = new ArrayList<String>();
        // Formats in the device's default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        for (Date day : getEventDays()) {
            labels.add(format.format(day));
        }
        return labels;
    }

    /**
     * Now on the event's clock: the server keeps times of day as GMT, so the current instant is
     * shifted by Config.GMT_OFFSET, as ConferenciaFragment does for its windows.
     */
    public static long getCurrentTime() {
        // Config.GMT_OFFSET is added, as milliseconds, to the current instant.
        return new Date().getTime() + Config.GMT_OFFSET;
    }

    /** An activity's schedule: a server date is shown as day and time, any other text as it is. */
    public static String formatSchedule(String horario) {
        // Only the start of the text is checked: an optional "/Date(" then digits, with anything
        // after them. So any text that begins with digits goes to parseDate. Example:
        // "/Date(3600000)/" is read as 3,600,000 ms and shown with time 01:00, while "Por la
        // tarde" is returned unchanged.
        if (!horario.matches("(/Date\\()?-?\\d+.*")) {
            return horario;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm");
        // Uses GMT, so the stored time of day is shown as it is and not shifted to the device's
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(parseDate(horario)));
    }

    /** The app's language for its texts: "es" or "ca" as the device has it, otherwise "en". */
    public static String getLanguage(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Only the language code is compared, so Catalan from any country stays "ca", and a
        // language such as "fr" becomes "en".
        return language.equals("es") || language.equals("ca") ? language : "en";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the device has no active network, and that case counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Leaves the screen on top, returning to the one below it. */
    public static void goBack(FragmentActivity activity) {
        // Pops only the top entry of the back stack. With an empty back stack, nothing is popped.
        activity.getSupportFragmentManager().popBackStack();
    }

    /** "Ábaco" gives "Abaco". */
    public static String removeAccents(String text) {
        // NFD splits each accented letter into its base letter plus combining marks, and \p{M}
        // deletes the marks, so "ñ" also becomes "n".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Wraps every match of query in text, ignoring case, between the given tags, e.g. "Expo" in
     * "La expo" with b tags gives "La <b>expo</b>". A null text gives "".
     */
    public static String highlight(String text, String query, String open, String close) {
        if (text == null) {
            return "";
        }
        // Without this check, an empty pattern would match between every pair of characters and
        // put the tags all through the text.
        if (query.equals("")) {
            return text;
        }
        // Pattern.quote makes the query literal. quoteReplacement stops a "$" or "\" in the tags
        // from being read as a group reference. $0 puts back the matched text in its own case.
        return Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(text)
                .replaceAll(Matcher.quoteReplacement(open) + "$0" + Matcher.quoteReplacement(close));
    }
}
