/*
 * Searches a remote catalogue of trainings and imports a chosen one into the local database. The
 * search menu item posts a name filter, a time range and a sort order taken from the text field
 * and spinners, and the response listener fills the list. A list tap shows details, and confirming
 * posts the training's web id so the intervals listener can compute calories and insert the
 * training with its intervals. Both requests share one Volley queue and tag, so onStop cancels
 * whichever is pending, and errors from either hide the progress bar and show a toast.
 */
package sk.dorvaro.newintervaltimerad1;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvaro.newintervaltimerad1.adapters.TrainingsWithSizeAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

public class DownloadActivity extends ListActivity {

    /**
     * Tag set on every request this activity queues, so onStop can cancel them all with one call.
     */
    private static final String DOWNLOAD_TAG = "download.tag";
    /**
     * One Volley queue, created in onCreate and reused for both search and download requests.
     */
    private RequestQueue downloadQueue;
    /**
     * Lower and upper bounds as raw strings from the time_values array, filled by the spinner
     * listener. A value of "-" means no bound.
     */
    private String timeFrom;
    private String timeTo;
    /**
     * Position of the order spinner, translated to a sort key by formatOrder.
     */
    private int order;
    private String name;
    /**
     * Search results shown in the list, replaced on each search response. List positions index
     * into it.
     */
    private ArrayList<DBTraining> trainings;

    /**
     * Handles the search answer. Each array element becomes a DBTraining with -1 as its first
     * argument, the web id parsed from the "id" string, and the name, rounds, total and current
     * time. These are only displayed, and nothing is written to the database here.
     */
    Response.Listener responseListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // parse json
            trainings = new ArrayList<DBTraining>();
            Prefs.getUserWeightFloat(DownloadActivity.this);
            try {
                JSONArray arr = new JSONArray(response.toString());
                for (int i = 0, l = arr.length(); i < l; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    DBTraining training = new DBTraining(-1, Long.parseLong(obj.getString("id")), obj.getString("name"), 
                            obj.getInt("rounds"), true, obj.getInt("total"), 0, System.currentTimeMillis());
                    trainings.add(training);
                }
                refreshList();
            } catch (JSONException e) {
                Log.e(Constants.tag, "couldn't parse json!", e);
                // the list shows only what was read, and the broken answer is reported
                refreshList();
                Toast.makeText(DownloadActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            Toast.makeText(DownloadActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles a single training download. For each element it builds the training and its
     * intervals, sums their calories, inserts the training, and then inserts the intervals under
     * the returned id. A parse error is only logged, so elements already processed stay inserted.
     */
    Response.Listener responseIntervalsListener = new Response.Listener() {

        @Override
        public void onResponse(Object response) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            float userWeight = Prefs.getUserWeightFloat(DownloadActivity.this);
            // parse json
            try {
                JSONArray arr = new JSONArray(response.toString());
                for (int i = 0, l = arr.length(); i < l; i++) {
                    // get training
                    JSONObject obj = arr.getJSONObject(i);
                    DBTraining training = new DBTraining(-1, Long.parseLong(obj.getString("id")),
                            obj.getString("name"), obj.getInt("rounds"), true, obj.getInt("total"), 0, System.currentTimeMillis());
                    // now let's get intervals
                    JSONArray jsonIntervals = obj.getJSONArray("trainings");
                    int intervalsLength = jsonIntervals.length();
                    ArrayList<Interval> intervals = new ArrayList<Interval>();
                    float kcalForTraining = 0;
                    // Each interval adds difficulty × 3.5 × weight / 200 × (total / 60), and the
                    // sum is truncated to int. For example, difficulty 8, weight 70 and a total of
                    // 60 give 8 × 3.5 × 70 / 200 × 1 = 9.8. Two such intervals give 19.6, which is
                    // stored as 19.
                    float kcality = 3.5f;
                    for (int j = 0; j < intervalsLength; j++) {
                        JSONObject jObj = jsonIntervals.getJSONObject(j);
                        float difficulty = (float) jObj.getDouble("difficulty");
                        // The colour index and default sound are derived from the difficulty,
                        // while the two string arguments are the same fixed values for every
                        // downloaded interval.
                        Interval interval = new Interval(-1, -1, jObj.getInt("order"), jObj.getString("name"),
                                jObj.getInt("time"), Utils.getColorIndex(difficulty), difficulty,
                                Constants.getDefaultSoundForDifficulty(difficulty),
                                jObj.getInt("warn_start"), "26", jObj.getInt("warn_end"), "11");
                        intervals.add(interval);
                        kcalForTraining += interval.getDifficulty() * kcality * userWeight/200 * (interval.getTotal() / 60f);
                    }
                    // use kcal for training
                    training.setKcal((int) kcalForTraining);
                    // insert training 
                    long id = DB.insertTraining(DownloadActivity.this, training, false, true, false);
                    // A returned id of -1 is reported with the name-exists message. The method
                    // then returns at once, so this training gets no intervals and any later
                    // elements are skipped.
                    if (-1 == id) {
                        Toast.makeText(DownloadActivity.this, R.string.insert_name_exists, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DB.insertIntervals(DownloadActivity.this, intervals, id);
                    Toast.makeText(DownloadActivity.this, R.string.sucess_insert, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e(Constants.tag, "couldn't parse json!", e);
            }

        }
    };

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String[] values = getResources().getStringArray(R.array.time_values);
            // Only the min_total spinner sets timeFrom; any other spinner using this listener,
            // here max_total, sets timeTo. Both read the same time_values array by position.
            switch (parent.getId()) {
                case R.id.min_total:
                    timeFrom = values[position];
                    break;
                default:
                    timeTo = values[position];
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    AdapterView.OnItemSelectedListener onOrderChangedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            order = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!"Light".equals(Prefs.getTheme(this))) {
            setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_download);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this))));
        // setup spinners
        ((Spinner)findViewById(R.id.min_total)).setOnItemSelectedListener(onItemSelectedListener);
        ((Spinner)findViewById(R.id.max_total)).setOnItemSelectedListener(onItemSelectedListener);
        ((Spinner)findViewById(R.id.order)).setOnItemSelectedListener(onOrderChangedListener);
        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // setup queue
        downloadQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, "download");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search:
                search();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void search() {
        // Without a connection only a dialog is shown and nothing is queued.
        if (!Utils.isOnline(this)) {
            Utils.showOKDialog(this, R.string.warning, R.string.network_off);
            return;
        }
        // show progress
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // A null request string stops the search before anything is queued.
        final String requestJson = getRequestString();
        if (requestJson == null) {
            return;
        }
        // search
        String url = getString(R.string.download_trainings_url);
        // Volley sends the map from getParams as form fields of the POST body, so the server
        // receives the search JSON in a single "data" field.
        StringRequest downloadRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", requestJson);
                return params;
            }
        };
        downloadRequest.setTag(DOWNLOAD_TAG);
        downloadQueue.add(downloadRequest);
    }
    
    /**
     * Does nothing until a search response has set trainings. Each call builds a new adapter with
     * the row layout chosen in preferences.
     */
    private void refreshList() {
        if (trainings != null) {
            TrainingsWithSizeAdapter adapter = new TrainingsWithSizeAdapter(this, Prefs.getTrainingLayout(this), trainings);
            getListView().setAdapter(adapter);
        }
    }

    private String getRequestString() {
        int from = 0;
        int to = 0;
        String json = null;
        name = ((EditText)findViewById(R.id.e_name)).getText().toString();
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.e_name).getWindowToken(), 0);
        // get values
        from = "-".equals(timeFrom) ? 0 : Integer.parseInt(timeFrom);
        to = "-".equals(timeTo) ? Integer.MAX_VALUE : Integer.parseInt(timeTo);
        try {
            JSONObject obj = new JSONObject();
            // The name key is left out when the field is empty, so only total and order are sent
            // in that case. With a name the object looks like
            // {"name":"abs","total":[0,300],"order":"name"}.
            if (name != null && !"".equals(name)) {
                obj.put("name", name);
            }
            ArrayList<Integer> times = new ArrayList<Integer>(2);
            times.add(from);
            times.add(to);
            obj.put("total", new JSONArray(times));
            obj.put("order", formatOrder(order));
            json = obj.toString();
        } catch (JSONException e) {
            Log.e(Constants.tag, "couldn't make json!", e);
        }
        return json;
    }
    
    /**
     * Maps the spinner position to a sort key: 0 gives "name", 1 gives "total", and any other
     * value, including 2, falls back to "rounds".
     */
    private String formatOrder(int order) {
        String result = "rounds";
        switch (order) {
            case 0:
                result = "name";
                break;
            case 1:
                result = "total";
                break;
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling by tag drops pending requests, so their listeners do not run on a stopped
        // activity.
        if (downloadQueue != null) {
            downloadQueue.cancelAll(DOWNLOAD_TAG);
        }
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only a position within the listed search result opens its details.
        if (position < trainings.size()) {
            final DBTraining training = trainings.get(position);
            showTrainingDetails(training);
        }
    }

    /**
     * Confirming the dialog starts the download by web id. The message shows the name, the
     * formatted total and the training's user id.
     */
    private void showTrainingDetails(final DBTraining training) {
        (new AlertDialog.Builder(this))
        .setTitle(R.string.action_download)
        .setMessage(getString(R.string.download_training_details, training.getName(), Utils.formatTime(training.getTotal()), training.getUserId()))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadTraining(training.getWebId());
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create().show();
    }

    private void downloadTraining(final long webId) {
        if (!Utils.isOnline(this)) {
            Utils.showOKDialog(this, R.string.warning, R.string.network_off);
            return;
        }
        // show progress
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // download
        String url = getString(R.string.download_intervals_url);
        StringRequest downloadRequest = new StringRequest(Request.Method.POST, url, responseIntervalsListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The web id is sent as a decimal string in the "data" field, the same field name
                // the search uses for its JSON.
                params.put("data", "" + webId);
                return params;
            }
        };
        downloadRequest.setTag(DOWNLOAD_TAG);
        downloadQueue.add(downloadRequest);
    }

}
