/*
 * Starts a local HTTP server from server.WebServer on port 8765, uploads four trainings to it as
 * the app's upload does, empties the local trainings and intervals tables, and then searches and
 * downloads through DownloadActivity. Results arrive asynchronously, so waitFor polls a condition,
 * idling the main looper, until it holds or ten seconds pass. The server is stopped in finally, so
 * a failure does not leave the port bound for the next run.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.objects.Training;

/** Search the stand-in server by name, time range and order, then download one training. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Test
    public void searchListsMatchesAndDownloadStoresTrainingWithIntervals() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HttpServer web = server.WebServer.start(8765);
        try {
            // The uploads below run with this account stored in the preferences.
            Prefs.setUserAccount(ctx, "author@example.com");
            upload(ctx, "Hill sprints", 200, 400);   // total 600, in range, sorts last by total
            upload(ctx, "Hill run", 100, 300);       // total 400, in range
            upload(ctx, "Hill walk", 2000);          // total 2000, out of range
            upload(ctx, "Plank", 450);               // name does not match
            // An id of -1 clears these tables, so the single training counted later is the one the
            // download added.
            DB.deleteEntry(ctx, DB.TABLE_TRAININGS, -1);
            DB.deleteEntry(ctx, DB.TABLE_INTERVALS, -1);

            DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.e_name)).setText("hill");
            ((Spinner) activity.findViewById(R.id.min_total)).setSelection(1); // 300
            ((Spinner) activity.findViewById(R.id.max_total)).setSelection(3); // 900
            ((Spinner) activity.findViewById(R.id.order)).setSelection(1);     // total
            // Idling lets the spinner selection listeners run before the search starts.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(activity).clickMenuItem(R.id.action_search);
            final ListView list = activity.getListView();
            // Only Hill run (400) and Hill sprints (600) match both the name and the range from
            // 300 to 900, and ordering by total puts 400 first.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            ListAdapter adapter = list.getAdapter();
            assertEquals("Hill run", ((DBTraining) adapter.getItem(0)).getName());
            assertEquals("Hill sprints", ((DBTraining) adapter.getItem(1)).getName());

            // Clicking the second result shows a confirmation naming the training and its interval
            // count, and its OK button starts the download.
            shadowOf(list).performItemClick(1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("Hill sprints"));
            assertTrue(shadowOf(dialog).getMessage().toString().contains("Intervals: 2"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> DB.getTrainings(ctx).size() == 1);

            DBTraining stored = DB.getTrainings(ctx).get(0);
            assertEquals("Hill sprints", stored.getName());
            // The stored total is the uploaded sum, 200 + 400 = 600, and the training is marked as
            // downloaded.
            assertEquals(600, stored.getTotal());
            assertTrue(stored.isDownloaded());
            ArrayList<Interval> intervals = DB.getIntervals(ctx, stored.getId());
            assertEquals(2, intervals.size());
            // The intervals come back as upload built them: named after the training with their
            // index, and with lengths 200 and 400.
            assertEquals("Hill sprints 0", intervals.get(0).getName());
            assertEquals(200, intervals.get(0).getTotal());
            assertEquals(400, intervals.get(1).getTotal());
            assertEquals(activity.getString(R.string.sucess_insert), ShadowToast.getTextOfLatestToast());

            // the same training again: refused by its web id, nothing added
            shadowOf(list).performItemClick(1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String refused = activity.getString(R.string.insert_name_exists);
            // The refusal arrives as a toast; waiting for its text and then counting trainings
            // shows that no second copy was stored.
            waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, DB.getTrainings(ctx).size());

            // a search that finds nothing empties the list
            ((EditText) activity.findViewById(R.id.e_name)).setText("zumba");
            shadowOf(activity).clickMenuItem(R.id.action_search);
            // The list keeps an adapter after an empty search, so its count can be read without a
            // null check.
            waitFor(() -> list.getAdapter().getCount() == 0);
        } finally {
            web.stop(0);
        }
    }

    /** Stores a training with intervals of the given lengths, posts its upload JSON, as the app's upload does. */
    private static void upload(Context ctx, String name, int... times) throws Exception {
        // Each interval takes one given length and is named after the training plus its index;
        // total sums the lengths, so 200 and 400 give 600.
        int total = 0;
        ArrayList<Interval> intervals = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            intervals.add(new Interval(-1, -1, i, name + " " + i, times[i], 0, 5F, "30", 3, "26", 0, "0"));
            total += times[i];
        }
        // The training is stored locally first because prepareJSONTraining builds the JSON from
        // the stored training's id.
        long id = DB.insertTraining(ctx, new DBTraining(-1, -1, name, -1, false, total, 0, 0), false, false, false);
        DB.insertIntervals(ctx, intervals, id);
        // The JSON goes form-encoded as the data field of the POST body.
        String body = "data=" + URLEncoder.encode(Training.prepareJSONTraining(ctx, id), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response is required here, so a failed upload stops the test at once instead of
        // surfacing later in the search.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper so posted results are delivered, then sleeps 10 ms to
        // let background threads progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with this message.
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
