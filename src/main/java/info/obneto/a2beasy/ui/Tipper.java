/*
 * Shows one tip at a time as a long toast, walking through the tips_array string resource in order
 * and wrapping back to the start. All state lives in the default shared preferences: the index of
 * the next tip, an enabled flag and the tips version last seen. showTip checks the enabled state,
 * then getNextTip reads the stored index, writes the following index and returns that tip. A user
 * who has turned tips off gets them back once the tips_version resource no longer matches the
 * stored version.
 */
package info.obneto.a2beasy.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import info.obneto.a2beasy.R;
import info.obneto.lib.LibFuncs;

public class Tipper {
    // --------------------------------------------------------------------------------------
    // Class level constants and variables.
    // --------------------------------------------------------------------------------------
    private static final String _pNextTipIndex = "pNextTipIndex";
    private static final String _pTipsEnabled = "pTipsEnabled";
    private static final String _pTipsVersion = "pTipsVersion";
    /**
     * Cache of the tip strings shared by all callers in the process; it starts empty so the first
     * getTipArray call loads it, and an empty resource array would be read again on every call.
     */
    private static String[] _tipArray = new String[0];

    /**
     * The toast is skipped when getNextTip returns an empty or null string.
     */
    public static void showTip(Context context) {
        if(isTipsEnabled(context)) {
            String tipText = getNextTip(context);
            if(!LibFuncs.isNullOrEmpty(tipText)) {
                Toast.makeText(context, tipText, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Unless tips have been turned off, the flag is unset and reads as true; this check can write
     * preferences as a side effect.
     */
    public static boolean isTipsEnabled(Context context) {
        // tips are enabled if the tips preference is enabled, or are re-enabled
        // when the tips version preference differs from the tips version resource
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(_pTipsEnabled, true);
        if(!isEnabled) {
            int tipsVersionPreference = PreferenceManager.getDefaultSharedPreferences(context).getInt(_pTipsVersion, 0);
            String tipsVersionResource = context.getResources().getString(R.string.tips_version,"0");
            // The resource must hold a plain integer, otherwise parseInt throws
            // NumberFormatException.
            int tipsVersion = Integer.parseInt(tipsVersionResource);
            // Example: stored version 0 (never written) and resource "3" differ, so tips are
            // turned back on and 3 is stored; a later disable then holds until the resource
            // changes from 3.
            if(tipsVersionPreference == tipsVersion) {
                // user has disabled tips. return false.
                isEnabled = false;
            }
            else {
                // version has changed so re-enable tips.
                isEnabled = true;
                setTipsEnabled(context, isEnabled);
                setTipsVersion(context, tipsVersion);
            }
        }
        return isEnabled;
    }

    /**
     * apply() writes to disk in the background, but later reads through the same preferences
     * object see the new value at once.
     */
    public static void setTipsEnabled(Context context, boolean isTipsEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(_pTipsEnabled, isTipsEnabled);
        editor.apply();
    }

    /**
     * Returns an empty string when tips are off, which showTip treats as nothing to show.
     */
    private static String getNextTip(Context context) {
        String tip = "";
        if(isTipsEnabled(context)) {
            // return the next tip and advance the tip index
            int tipIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt(_pNextTipIndex, 0);
            int tipIndexMax = getTipArray(context).length - 1;
            // Wraps the index: with 5 tips the largest index is 4, so a stored 5 becomes 0 and 1
            // is saved for the next call.
            if (tipIndex > tipIndexMax)
                tipIndex = 0;
            // advance counter for next run
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The stored value may run one past the end; the wrap check above resets it on the
            // following call.
            editor.putInt(_pNextTipIndex, tipIndex+1);
            editor.apply();

            String[] tipArray = getTipArray(context);
            tip = tipArray[tipIndex];
        }
        return tip;
    }

    private static void setTipsVersion(Context context, int version) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(_pTipsVersion, version);
        editor.apply();
    }

    /**
     * Only the first load goes to resources while the array is non-empty.
     */
    private static String[] getTipArray(Context context) {
        if(_tipArray.length == 0) {
            _tipArray = context.getResources().getStringArray(R.array.tips_array);
        }
        return  _tipArray;
    }
}
