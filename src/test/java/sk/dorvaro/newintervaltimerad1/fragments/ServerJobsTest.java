/*
 * Drives MainActivity under Robolectric against a local HTTP server on port 8765 to check three
 * server jobs: uploading a training from the trainings list, backing up and restoring data from
 * Settings, and reporting failures when the server is gone. Before each test the server is started
 * and a user account is set, and after each test the server is stopped. Results arrive
 * asynchronously, so waitFor keeps draining the main looper until a toast or dialog carries the
 * expected text. uploadRow and clickAndConfirm reproduce the taps a user makes, and post queries
 * the server directly to see what an upload stored.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

/** Upload a training from the trainings list; back up and restore all data from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The running server; failedBackupAndRestoreAreReported replaces it with a freshly started
     * one, so stopServer stops whichever instance is current.
     */
    private HttpServer web;
    /**
     * Application context used for the Prefs and DB calls; the activity reads and writes the same
     * preferences and database.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The port must match the URL that post builds.
        web = server.WebServer.start(8765);
        // The no-backup message checked in the backup test is formatted with this same account
        // address.
        Prefs.setUserAccount(ctx, "me@example.com");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        web.stop(0);
    }

    @Test
    public void uploadFromTrainingsListStoresThenUpdatesOnServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work queued during setup run, such as the fragment transaction and the list
        // filling, before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The loop does not break, so it keeps the last row whose training has that name.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("4 minute tabata".equals(((DBTraining) list.getItemAtPosition(i)).getName())) {
                row = i;
            }
        }
        // Read before the first upload so that waitFor can compare the latest toast with it.
        String exported = activity.getString(R.string.sucess_export);
        uploadRow(activity, list, row);
        waitFor(() -> exported.equals(ShadowToast.getTextOfLatestToast()));
        // Asks the server for trainings whose name matches "tabata", with a total between 0 and
        // 100000, ordered by name; the JSON is sent form-encoded as the data field.
        String found = post("search", "{\"name\":\"tabata\",\"total\":[0,100000],\"order\":\"name\"}");
        // The id may be any run of digits the server assigns; rounds 18 and total 260 must come
        // from the uploaded training, and the one-element array shows that nothing else matched.
        assertTrue(found, found.matches("\\[\\{\"id\":\"\\d+\",\"name\":\"4 minute tabata\",\"rounds\":18,\"total\":260}]"));

        // A second upload of the same row must give the update message rather than the export one,
        // so the server has recognised the training as already stored.
        String updated = activity.getString(R.string.sucess_update);
        uploadRow(activity, list, row);
        waitFor(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void uploadRow(MainActivity activity, ListView list, int row) {
        // getChildAt counts only the laid-out rows, so the adapter position is shifted by the
        // first visible position; for row 5 with the list scrolled to 2, that is child 3.
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        // Calls the long-click listener directly, as the list does on a long press; the listener
        // must report the event as consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, list.getItemIdAtPosition(row)));
        shadowOf(Looper.getMainLooper()).idle();
        // the contextual action bar opened by the long press; "upload" sits in its overflow on a phone
        TrainingFragment fragment = (TrainingFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // mActionMode is read straight from the fragment in the same package;
        // performIdentifierAction runs the item by its id and returns true when it was handled.
        assertTrue(fragment.mActionMode.getMenu().performIdentifierAction(R.id.action_upload, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupThenRestoreBringsBackTrainingsStatsAndAwards() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One stat and one award are added beside the trainings already present, so the backup
        // holds rows from every table that is cleared later.
        DB.insertStat(ctx, new DBStat(-1, "4 minute tabata", 5000, 240, 20, 260, 58));
        DB.insertAward(ctx, new Award(-1, 6000, 3));
        // Drawer position 3 opens the settings section, which then becomes the fragment in
        // R.id.container.
        activity.onItemClick(null, null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        // no backup stored yet for this address
        clickAndConfirm(settings, "restore");
        // This is the message of the dialog that restore shows when the server holds no backup for
        // the account.
        String none = activity.getString(R.string.no_backup_for_email, "me@example.com");
        // Polls until the newest dialog, no longer the confirmation, carries that message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && none.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Snapshot taken before the backup, to compare with the trainings after the restore.
        String before = describeTrainings();
        clickAndConfirm(settings, "backup");
        String backedUp = activity.getString(R.string.sucess_backup);
        waitFor(() -> backedUp.equals(ShadowToast.getTextOfLatestToast()));

        // deleteEntry is called with id -1 on all four tables before restoring; the counts of
        // exactly one stat and one award afterwards depend on nothing being left behind.
        for (String table : new String[] {DB.TABLE_TRAININGS, DB.TABLE_INTERVALS, DB.TABLE_STATS, DB.TABLE_AWARDS}) {
            DB.deleteEntry(ctx, table, -1);
        }
        clickAndConfirm(settings, "restore");
        String restored = activity.getString(R.string.restore_success);
        waitFor(() -> restored.equals(ShadowToast.getTextOfLatestToast()));

        // The restored trainings must describe the same as before: same names, totals, and
        // interval names and lengths.
        assertEquals(before, describeTrainings());
        ArrayList<DBStat> stats = DB.getStats(ctx, -1, -1);
        assertEquals(1, stats.size());
        assertEquals("4 minute tabata", stats.get(0).getTraining());
        // 5000 and 6000 are the timestamps stored at the start of the test, so these values have
        // passed unchanged through backup and restore.
        assertEquals(5000, stats.get(0).getWhen());
        assertEquals(240, stats.get(0).getWorkout());
        assertEquals(20, stats.get(0).getRest());
        assertEquals(260, stats.get(0).getTotal());
        assertEquals(58, stats.get(0).getKcal());
        ArrayList<Award> awards = DB.getAwards(ctx, -1, -1);
        assertEquals(1, awards.size());
        assertEquals(3, awards.get(0).getAward());
        assertEquals(6000, awards.get(0).getTimestamp());
    }

    /** With the server gone, a backup or restore request that fails is reported. */
    @Test
    public void failedBackupAndRestoreAreReported() throws Exception {
        // The server is stopped before the activity starts, so every request in the loop fails.
        web.stop(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onItemClick(null, null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        String warning = activity.getString(R.string.warning);
        for (String key : new String[] {"backup", "restore"}) {
            // The confirmation dialog is kept so that waitFor can wait for a different, newer
            // dialog.
            AlertDialog confirm = clickAndConfirm(settings, key);
            // Both backup and restore must end in a dialog titled with the warning string.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                    && warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        }
        // A new server is started on the same port, so stopServer has a running instance to stop.
        web = server.WebServer.start(8765);
    }

    /** Each training's name, total and its intervals' names and lengths, sorted by name. */
    private String describeTrainings() {
        ArrayList<String> out = new ArrayList<>();
        // Each training becomes one line of text, so two database states can be compared as
        // strings.
        for (DBTraining t : DB.getTrainings(ctx)) {
            StringBuilder b = new StringBuilder(t.getName() + " " + t.getTotal() + ":");
            for (Interval in : DB.getIntervals(ctx, t.getId())) {
                // For example, a training named X with total 260 and one interval "Work" of length
                // 20 becomes "X 260: Work=20".
                b.append(' ').append(in.getName()).append('=').append(in.getTotal());
            }
            out.add(b.toString());
        }
        // Sorting removes any dependence on the order in which DB.getTrainings returns rows.
        Collections.sort(out);
        // Exactly two trainings are expected, the ones present when the app starts.
        assertEquals(2, out.size());
        return out.toString();
    }

    /** Returns the confirmation dialog, so that a later dialog can be told from it. */
    private static AlertDialog clickAndConfirm(SettingsFragment settings, String key) {
        Preference pref = settings.findPreference(key);
        // Calls the click listener directly; it must show a confirmation dialog, which then
        // becomes the latest one.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button starts the job, and idling runs whatever it has posted to the main
        // thread.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return confirm;
    }

    private static String post(String path, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        // setDoOutput makes the connection send a body, which turns the request into a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) {
            // The JSON is URL-encoded as the value of the data field, matching the content type
            // header.
            os.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed server call fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The ten-second deadline is measured on the wall clock, because the server answers from
        // real threads.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass runs main-thread work posted by the background job, such as showing a
            // toast.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that became true right at the
        // deadline still passes.
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
