/*
 * Shows the saved trainings in a swipeable list or a grid and lets the user open, create, sort,
 * copy, delete, share or upload them. On a first run with no trainings it also imports data handed
 * back by another app. refreshList reloads every training from DB into a new TrainingsAdapter when
 * the view is created, on start, and after a copy, delete or import. A long press opens a
 * contextual action mode and stores the training's id in idLongClicked, which the action callback,
 * the upload, the share and the interval check all read later. Uploads go through a Volley queue
 * that onStop cancels by tag; when no account is stored, the account picker calls back into
 * accountSelected, which saves the account and retries.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sk.dorvaro.newintervaltimerad1.DownloadActivity;
import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.TrainingActivity;
import sk.dorvaro.newintervaltimerad1.adapters.TrainingsAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.objects.Training;

/**
 * Serves item clicks for both list widgets and receives the account picked for an upload.
 */
public class TrainingFragment extends Fragment implements AdapterView.OnItemClickListener, Utils.AccountSelectedInterface {

    /**
     * Made visible by refreshList when there are no trainings, and hidden otherwise.
     */
    private View mEmptyListView;

    /**
     * Either an EnhancedListView or a GridView, depending on the inflated layout. It is typed as
     * View so onCreateView can attach listeners by instanceof, and refreshList casts it to
     * AdapterView to set the adapter.
     */
    private View mListView;
    /**
     * Tag of upload requests, used to cancel them when the fragment stops.
     */
    private static final String UPLOAD_TAG = "download.tag";

    /**
     * Non-null while the contextual action bar is open. Both long-press handlers return false when
     * it is set, so only one mode runs at a time. onDestroyActionMode resets it to null.
     */
    ActionMode mActionMode;

    /**
     * Replaced by a new instance on every refreshList. Listeners read the field at call time, so
     * they always use the current adapter.
     */
    private TrainingsAdapter mAdapter;
    /**
     * Training id from the most recent long press. The action callback, hasIntervals and the retry
     * in accountSelected read it after the action mode has closed, and nothing resets it.
     */
    private long idLongClicked;
    /**
     * Returns a new instance of this fragment.
     */
    public static TrainingFragment newInstance() {
        // Needs no arguments; the fragment reads all of its state from DB and Prefs.
        TrainingFragment fragment = new TrainingFragment();

        return fragment;
    }

    public TrainingFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from the database each time the fragment starts, so trainings changed in other
        // activities show up when the user comes back.
        refreshList();
    }

    /**
     * Builds a new adapter from the stored trainings, using the saved layout and sort order. A
     * null or empty result still gets an empty adapter, so old rows are cleared. On the first run
     * the default trainings are inserted into the database, but this call keeps the empty list;
     * they appear on the next reload, such as the one in onStart.
     */
    private void refreshList() {
        ArrayList<DBTraining> trainings = DB.getTrainings(getActivity());
        if (trainings == null || trainings.size() == 0) {
            mEmptyListView.setVisibility(View.VISIBLE);
            trainings = new ArrayList<>();
            if (Prefs.isFirstRun(getActivity())) {
                Training.importDefaultTrainings(getActivity());
                startImportActivity();
                // Cleared after the default import and the import prompt, so both happen on one
                // run only.
                Prefs.setFirstRun(getActivity(), false);
            }

        } else {
            mEmptyListView.setVisibility(View.GONE);
        }
        mAdapter = new TrainingsAdapter(getActivity(), Prefs.getTrainingLayout(getActivity()), trainings);
        ((AdapterView) mListView).setAdapter(mAdapter);
        // Sorting runs after the adapter is attached, using the stored order, so every reload
        // comes back in the saved order.
        mAdapter.sortBy(Prefs.getTrainingsOrder(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The promo unlock flag chooses which of two menu resources is inflated.
        if (Prefs.isUnlockedViaPromo(getActivity())) {
            inflater.inflate(R.menu.main, menu);
        } else {
            inflater.inflate(R.menu.main_ad, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Every case breaks to the super call, so the result is always Fragment's default rather
        // than true.
        switch (item.getItemId()) {
            case R.id.action_share:
                Utils.shareThis(getActivity(), getString(R.string.app_name), Utils.getAppURL(getActivity()));
                break;
            case R.id.action_new:
                intent = new Intent(getActivity(), TrainingActivity.class);
                startActivity(intent);
                break;
            case R.id.action_download:
                intent = new Intent(getActivity(), DownloadActivity.class);
                startActivity(intent);
                break;
            case R.id.action_sort:
                showSortDialog();
                break;
            case R.id.action_rate:
                Utils.goToURL(getActivity(), Utils.getAppURL(getActivity()));
                Prefs.hasRated(getActivity());
                break;
            case R.id.action_facebook:
                Utils.goToURL(getActivity(), getString(R.string.facebook_url));
                break;
            case R.id.action_email:
                Utils.emailMe(getActivity());
                break;
            case R.id.action_more:
                Utils.showMoreApps(getActivity());
                break;
            case R.id.action_full_version:
                Utils.showBuyDialog(getActivity(), R.string.upgrade, R.string.full_version);
                break;
            case R.id.action_unlock_code:
                MainActivity.showPromoCodeDialog(getActivity());
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a dialog that is preset from the stored order. On Sort, the switch gives the direction
     * and the checked radio button gives the field.
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View sortDialogView = inflater.inflate(R.layout.dialog_sort_trainings, null);
        setSortDefaults(sortDialogView);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(sortDialogView)
                // Add action buttons
                .setPositiveButton(R.string.sort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // A checked switch means ascending. If no radio button is checked, sortBy
                        // is not called and the order stays as it was.
                        boolean asc = ((Switch) sortDialogView.findViewById(R.id.switch_order)).isChecked();
                        // Even sort orders are ascending, odd ones descending
                        if (asc) {
                            if (((RadioButton) sortDialogView.findViewById(R.id.rb_name)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.NAME_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_kcal)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.KCAL_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_time)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.TOTAL_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_last_used)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.LAST_USED_ASC);
                            }
                        } else {
                            if (((RadioButton) sortDialogView.findViewById(R.id.rb_name)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.NAME_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_kcal)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.KCAL_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_time)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.TOTAL_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_last_used)).isChecked()) {
                                mAdapter.sortBy(TrainingsAdapter.LAST_USED_DESC);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.title_sort);
        builder.create().show();
    }

    /**
     * Even order values are ascending and odd ones descending. For example, a stored order of 3
     * gives 3 % 2 == 1, so the switch is turned off.
     */
    private void setSortDefaults(View sortDialogView) {
        int sort = Prefs.getTrainingsOrder(getActivity());
        boolean asc = sort % 2 == 0;
        if (asc) {
            ((Switch) sortDialogView.findViewById(R.id.switch_order)).setChecked(true);
        } else {
            ((Switch) sortDialogView.findViewById(R.id.switch_order)).setChecked(false);
        }
        // The ascending and descending constant of one field select the same radio button. A value
        // that matches no case leaves every button unchecked.
        switch (sort) {
            case TrainingsAdapter.NAME_ASC:
            case TrainingsAdapter.NAME_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_name)).setChecked(true);
                break;
            case TrainingsAdapter.TOTAL_ASC:
            case TrainingsAdapter.TOTAL_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_time)).setChecked(true);
                break;
            case TrainingsAdapter.KCAL_ASC:
            case TrainingsAdapter.KCAL_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_kcal)).setChecked(true);
                break;
            case TrainingsAdapter.LAST_USED_ASC:
            case TrainingsAdapter.LAST_USED_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_last_used)).setChecked(true);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training, container, false);

        // Both views must be found before refreshList below, which uses both of them.
        mListView = view.findViewById(android.R.id.list);
        mEmptyListView = view.findViewById(R.id.t_empty_list);

        // The layout resource decides the widget. An EnhancedListView gets swipe-to-dismiss with
        // undo as well as the click listeners; a GridView gets only the click and long-press
        // listeners.
        if (mListView instanceof EnhancedListView) {

            ((EnhancedListView) mListView).setDismissCallback(new EnhancedListView.OnDismissCallback() {
                @Override
                public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                    // The intervals are read before anything is deleted, so the undo can rebuild
                    // them. The row leaves the adapter first, then the intervals and the training
                    // row are deleted from the database.
                    final DBTraining training = mAdapter.getItem(position);
                    final ArrayList<Interval> intervals = DB.getIntervals(getActivity(), training.getId());
                    mAdapter.remove(position);
                    DB.deleteIntervals(getActivity(), training.getId());
                    DB.deleteEntry(getActivity(), DB.TABLE_TRAININGS, training.getId());
                    return new EnhancedListView.Undoable() {
                        @Override
                        public void undo() {
                            // Undo inserts the training as a new row and takes the id that insert
                            // returns. Each saved interval is pointed at that new id before it is
                            // inserted, because the old id was deleted. The training then goes
                            // back to its old position.
                            long trainingID = DB.insertTraining(getActivity(), training, false, false, false);
                            training.setId(trainingID);
                            if (intervals != null) {
                                for (Interval interval : intervals) {
                                    interval.setTraining_id(trainingID);
                                    DB.insertInterval(getActivity(), interval);
                                }
                            }
                            mAdapter.insert(training, position);
                        }
                    };
                }
            });
            ((EnhancedListView) mListView).setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
            ((EnhancedListView) mListView).enableSwipeToDismiss();
            ((EnhancedListView) mListView).setSwipeDirection(EnhancedListView.SwipeDirection.START);
            ((EnhancedListView) mListView).setSwipingLayout(R.id.swiping_layout);
            ((EnhancedListView) mListView).setOnItemClickListener(this);
            ((EnhancedListView) mListView).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // While an action mode is open, the long press returns false and is not
                    // consumed.
                    if (mActionMode != null) {
                        return false;
                    }

                    // Start the CAB using mActionModeCallback
                    mActionMode = getActivity().startActionMode(mActionModeCallback);
                    view.setSelected(true);
                    DBTraining item = mAdapter.getItem(i);
                    // Stored so the action menu and any later account callback know which training
                    // was pressed.
                    idLongClicked = item.getId();
                    return true;
                }
            });


        } else if (mListView instanceof GridView) {
            ((GridView) mListView).setOnItemClickListener(this);
            ((GridView) mListView).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (mActionMode != null) {
                        return false;
                    }

                    // Start the CAB using mActionModeCallback
                    mActionMode = getActivity().startActionMode(mActionModeCallback);
                    view.setSelected(true);
                    DBTraining item = mAdapter.getItem(i);
                    idLongClicked = item.getId();
                    return true;
                }
            });
        }

        refreshList();

        // Enables the menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Created each time the view is created. Requests are tagged with UPLOAD_TAG so onStop can
        // cancel pending uploads.
        uploadQueue = Volley.newRequestQueue(getActivity());
        return view;
    }

    /**
     * Runs the contextual menu opened by a long press. Every action reads idLongClicked, and the
     * mode closes after any item is chosen.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_training, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is left unchanged when the mode is re-shown.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Deletion waits for the confirmation dialog; the action mode closes right
                    // away regardless.
                    showDeleteTrainingDialog(idLongClicked);
                    break;
                case R.id.action_copy:
                    // Copies the training under a localized "copy of" name. The intervals are read
                    // by training.getId() and inserted under the id returned by the new insert,
                    // then the list is reloaded.
                    DBTraining training = DB.getTraining(getActivity(), idLongClicked);
                    training.setName(getString(R.string.copy_of, training.getName()));
                    long newTrainingID = DB.insertTraining(getActivity(), training, false, false, false);
                    DB.insertIntervals(getActivity(),
                            DB.getIntervals(getActivity(), training.getId()),
                            newTrainingID);
                    refreshList();
                    break;
                case R.id.action_upload:
                    uploadTraining(idLongClicked);
                    break;
                case R.id.action_share:
                    shareTraining(idLongClicked);
                    break;
                default:
                    break;
            }
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Lets the next long press start a new mode.
            mActionMode = null;
        }
    };
    private RequestQueue uploadQueue;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(0);
        getActivity().getActionBar().setIcon(R.drawable.clock);
        // An analytics event is logged on every attach.
        Analytics.logEvent("trainings");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the training editor and passes the tapped row's training id as an extra.
        Intent editTraining = new Intent(getActivity(), TrainingActivity.class);
        editTraining.putExtra(Constants.TRAINING_ID, mAdapter.getItem(position).getId());
        startActivity(editTraining);
    }

    /**
     * The parameter has the same name as the field. Confirming deletes the intervals, then the
     * training row, then reloads the list; cancel only closes the dialog.
     */
    private void showDeleteTrainingDialog(final long idLongClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning)
                .setMessage(R.string.delete_training)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        DB.deleteIntervals(getActivity(), idLongClicked);
                        DB.deleteEntry(getActivity(), DB.TABLE_TRAININGS, idLongClicked);
                        refreshList();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    private void startImportActivity() {
        // Runs only when one of two specific packages is installed. It sends an implicit intent
        // with a custom action through a chooser, and onActivityResult picks up the result by
        // IMPORT_REQ_CODE.
        if (Utils.isPackageInstalled("sk.dorvaro.itimer", getActivity()) || Utils.isPackageInstalled("sk.dorvaro.itimerad", getActivity())) {
            try {
                Intent i = new Intent("sk.dorvaro.itimer.intent.action.export2new");
                Intent chooser = Intent.createChooser(i, getString(R.string.action_import));
                startActivityForResult(chooser, Constants.IMPORT_REQ_CODE);
            } catch (Exception ex) {
            }

        }
    }

    /**
     * The progress dialog cannot be cancelled, so it stays open until the task's onPostExecute
     * dismisses it.
     */
    private void showImportDialog(Intent data) {
        final Dialog importDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_import)
                .setCancelable(false)
                .setView(new ProgressBar(getActivity()))
                .create();
        new ImportAsyncTask(importDialog, data).execute();
        importDialog.show();
    }

    /**
     * Reads each import extra that is present off the main thread. Stats, awards, trainings and
     * extended trainings are imported in that order, and an extra that is missing is skipped.
     */
    private class ImportAsyncTask extends AsyncTask<Void, Void, Void> {

        private Dialog importDialog;

        private Intent data;

        private ImportAsyncTask(Dialog importDialog, Intent data) {
            this.importDialog = importDialog;
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Defaults to 0 when absent. The same value is passed to both training parsers.
            int constant = data.getIntExtra("constant", 0);
            if (data.hasExtra(DBStat.IMPORT_STATS)) {
                DBStat.importFromString(getActivity(), data.getStringExtra(DBStat.IMPORT_STATS));
            }
            if (data.hasExtra(Award.IMPORT_AWARDS)) {
                Award.importFromString(getActivity(), data.getStringExtra(Award.IMPORT_AWARDS));
            }
            if (data.hasExtra(Training.IMPORT_TRAININGS)) {
                Training.parseAndInsertToDB(getActivity(), data.getStringExtra(Training.IMPORT_TRAININGS), constant);
            }
            if (data.hasExtra(Training.IMPORT_EXTENDEDS)) {
                Training.parseExtendedsAndInsertToDB(getActivity(), data.getStringExtra(Training.IMPORT_EXTENDEDS), constant);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the import, so the new trainings show up.
            refreshList();

            try {
                // Any exception from dismissing is ignored, so the toast still appears.
                importDialog.dismiss();
            } catch (Exception e) {
            }

            Toast.makeText(getActivity(), R.string.import_finished, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results carrying the import request code start an import.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.IMPORT_REQ_CODE) {
                showImportDialog(data);
            }
        }
    }

    /**
     * Uploads need a stored account. Without one, the account picker is shown and this call ends;
     * the upload is retried from accountSelected.
     */
    private void uploadTraining(long idLongClicked) {
        String email = Prefs.getUserAccount(getActivity());
        if (email == null || "".equals(email)) {
            // With no stored account, the user is asked to pick one. The purpose must match the
            // case in accountSelected, which saves the account and retries the upload.
            Utils.showNonGoogleEmails(getActivity(), this, Constants.ACCOUNT_REQUEST_CODE);
            return;
        }
        // hasIntervals shows a dialog and stops the upload when the training has no intervals.
        if (hasIntervals()) {
            // The JSON is built before the request is queued and is sent as the POST form
            // parameter "data".
            final String trainingJSON = Training.prepareJSONTraining(getActivity(), idLongClicked);
            String url = getString(R.string.upload_trainings_url);
            StringRequest uploadRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("data", trainingJSON);

                    return params;
                }
            };
            // The tag is what lets onStop cancel this request.
            uploadRequest.setTag(UPLOAD_TAG);
            uploadQueue.add(uploadRequest);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (uploadQueue != null) {
            // Pending uploads are cancelled when the fragment stops.
            uploadQueue.cancelAll(UPLOAD_TAG);
        }
    }

    /**
     * A raw Listener, so the reply arrives as Object and is read through toString.
     */
    Response.Listener responseListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            try {
                // The reply must be a plain integer. 0 shows the export message, any other number
                // shows the update message, and a non-numeric body is shown as a warning.
                int responseCode = Integer.parseInt(response.toString());
                if (responseCode == 0) {
                    Toast.makeText(getActivity(), R.string.sucess_export, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.sucess_update, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                Log.e(Constants.tag, "couldn't parse: " + response.toString(), e);
                Utils.showOKDialog(getActivity(), R.string.warning, response.toString());
            }
        }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // a failed upload is shown, not left as if it had worked
            Utils.showOKDialog(getActivity(), R.string.warning, volleyError.toString());
        }
    };

    /**
     * Sends the training's JSON as a file named after its id. For example, id 42 gives
     * "training-42.hiittrain". Nothing is sent when the training has no intervals.
     */
    private void shareTraining(long idLongClicked) {
        if (hasIntervals()) {
            final String trainingString = Training.prepareJSONTraining(getActivity(), idLongClicked);
            Utils.sendFile(getActivity(), "training-" + idLongClicked + ".hiittrain", trainingString);
        }
    }

    /**
     * Checks the training in idLongClicked. A null or empty interval list shows a warning dialog
     * and returns false.
     */
    private boolean hasIntervals(){
        ArrayList<Interval> intervals = DB.getIntervals(getActivity(), idLongClicked);
        if (intervals == null || intervals.size() == 0) {
            Utils.showOKDialog(getActivity(), R.string.oh_no, R.string.no_intervals);
            return false;
        }
        return true;
    }

    @Override
    public void accountSelected(String account, int purpose) {
        switch (purpose) {
            case Constants.ACCOUNT_REQUEST_CODE:
                Prefs.setUserAccount(getActivity(), account);
                uploadTraining(idLongClicked);
                break;
        }
    }
}
