/*
 * Opens MainActivity under Robolectric, picks the settings section from the navigation drawer, and
 * checks several preferences by tapping their rows and answering the dialogs or activities they
 * open. Setup keeps the activity and the SettingsFragment found in R.id.container. click finds a
 * preference's row in the screen's root adapter and calls onItemClick, and ok presses a dialog's
 * positive button. Both then drain the main looper, so the preference handler and any summary
 * update have run before the assertions. Results are read back through Prefs, DB and the
 * preference summaries.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.newintervaltimerad1.DesignActivity;
import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

/** The settings section, hosted in MainActivity and picked from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    /**
     * Set in openSettings; click and the summary checks look preferences up in it.
     */
    private SettingsFragment fragment;

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer position 3 is the settings entry; performItemClick goes through the list's own
        // item-click listener.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(3);
        idle();
        // Looked up only after idling, once the fragment transaction has been committed.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void newWeightRecomputesEveryTrainingsKcal() {
        ArrayList<DBTraining> before = DB.getTrainings(activity);
        assertEquals(2, before.size()); // the defaults imported on first run, at 80 kg

        click("user_weight_string");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens on the stored weight, 80.0, with the units switch on.
        assertEquals("80.0", ((EditText) dialog.findViewById(R.id.e_weight)).getText().toString());
        assertTrue(((Switch) dialog.findViewById(R.id.switch_units)).isChecked());
        ((EditText) dialog.findViewById(R.id.e_weight)).setText("100");
        ok(dialog);

        // The typed 100 is saved as a float and shown in the summary with kg.
        assertEquals(100f, Prefs.getUserWeightFloat(activity), 0.001f);
        assertEquals("100 kg", fragment.findPreference("user_weight_string").getSummary().toString());
        // Every training's kcal is recomputed for the new weight: going from 80 to 100 kg gives a
        // factor of 100/80 = 1.25, so 40 kcal becomes 50; the 1.5 tolerance allows for rounding of
        // the stored kcal.
        for (DBTraining old : before) {
            DBTraining now = DB.getTraining(activity, old.getId());
            // A kcal of zero would pass the proportional check trivially, so each old value must
            // be positive.
            assertTrue(old.getKcal() > 0);
            assertEquals(old.getKcal() * 1.25f, now.getKcal(), 1.5f);
        }
    }

    @Test
    public void vibrationPatternDialogSavesAValidPatternAndKeepsItOnAnEmptyOne() {
        click("vib_tick");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(R.id.e_pattern);
        // The field starts on the current pattern for the vib_tick key.
        assertEquals("0.100", field.getText().toString());
        field.setText("0.200.100");
        ok(dialog);
        // The new pattern is saved under the same key and shown as the summary.
        assertEquals("0.200.100", Prefs.getPattern(activity, "vib_tick"));
        assertEquals("0.200.100", fragment.findPreference("vib_tick").getSummary().toString());

        click("vib_tick");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.e_pattern)).setText("");
        ok(dialog);
        // The empty entry was refused, and the earlier pattern is still saved.
        assertEquals("0.200.100", Prefs.getPattern(activity, "vib_tick"));
    }

    @Test
    public void themeAndFinishSoundListsUpdateSummariesAndPrefs() {
        click("theme");
        // Item 1 of the theme list is saved as Dark, and the summary gains the restart note.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Dark", Prefs.getTheme(activity));
        assertEquals(activity.getString(R.string.dark) + " (" + activity.getString(R.string.restart) + ")",
                fragment.findPreference("theme").getSummary().toString());

        // Before any choice, the summary shows the default finish sound name.
        assertEquals("Whistle", fragment.findPreference("finish_sound").getSummary().toString());
        // no media decoder here: every data source gets a one-second length so create() can prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        click("finish_sound");
        // Picking item 1 stores both its name, index 1 of finish_sounds_names, and its index as
        // the sound id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        String name = activity.getResources().getStringArray(R.array.finish_sounds_names)[1];
        assertEquals(name, fragment.findPreference("finish_sound").getSummary().toString());
        assertEquals(name, Prefs.getFinishSoundName(activity));
        assertEquals(1, Prefs.getFinishSoundId(activity));
    }

    @Test
    public void designPreferenceStartsDesignActivityAndItsResultSetsTheDesign() {
        click("design");
        // The design preference starts DesignActivity for a result rather than with a plain start.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DesignActivity.class.getName(), request.getComponent().getClassName());

        // DesignActivity is built from the same intent, so the result it sets can be handed back
        // to the caller.
        DesignActivity design = Robolectric.buildActivity(DesignActivity.class, request).setup().get();
        GridView grid = (GridView) design.findViewById(android.R.id.list);
        // Choosing grid cell 1 makes DesignActivity set its result intent.
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
        // Delivers that result to MainActivity as if DesignActivity had finished with RESULT_OK;
        // the settings fragment then stores the design.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(design).getResultIntent());
        idle();

        // Cell 1 maps to the design "digital" and to index 1 of design_list_titles.
        assertEquals("digital", Prefs.getDesign(activity));
        String name = activity.getResources().getStringArray(R.array.design_list_titles)[1];
        assertEquals(name, Prefs.getDesignName(activity));
        assertEquals(name, fragment.findPreference("design").getSummary().toString());
    }

    @Test
    public void callerIdPreferenceOpensTheStandInSettings() {
        // The Caller_id key opens an activity in another package; only the class name of the
        // started component is checked.
        click("Caller_id");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.calldorado.android.ui.SettingsActivity", started.getComponent().getClassName());
    }

    @Test
    public void accountPreferenceAsksForAnEmailAndAnEmptyChoiceSelectsNothing() {
        click("user_account");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK with nothing chosen shows the email toast and leaves the account empty.
        ok(dialog);
        assertEquals(activity.getString(R.string.email_account_necessary), ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.getUserAccount(activity));

        click("user_account");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the dialog's decor view receives the address.
        findEditText(dialog.getWindow().getDecorView()).setText("runner@example.com");
        ok(dialog);
        assertEquals("runner@example.com", Prefs.getUserAccount(activity));
        assertEquals("runner@example.com", fragment.findPreference("user_account").getSummary().toString());
    }

    /** Taps the preference's row, as PreferenceScreen's list does. */
    private void click(String key) {
        // Rows in the root adapter are compared by identity with the preference, and the matching
        // index is the position passed to onItemClick, which is how PreferenceScreen dispatches a
        // row tap to its preference.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference pref = fragment.findPreference(key);
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                screen.onItemClick(null, null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        // A key that has no row fails the test rather than doing nothing.
        throw new AssertionError("no row for " + key);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including dialog and fragment callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
