/*
 * Shows the log of finished trainings: every stat is read from DB into a StatsAdapter, which is
 * sorted by the order code saved in Prefs. The options menu opens a sort dialog: the saved code
 * presets a switch and a radio button, and OK maps them back to one of the adapter's sort codes. A
 * long press opens a context menu whose delete item asks for confirmation, then removes the stat
 * from the database and from the adapter. mAdapter is the state shared by these paths; it is set
 * only when the view is created, so sorting and deleting rely on onCreateView having run.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import java.util.ArrayList;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.adapters.StatsAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

/**
 * Trainings log: the stats of finished trainings, sorted by the saved order. The menu changes
 * the order; a long press on a stat offers to delete it.
 */
public class StatsFragment extends Fragment {

    /**
     * The list from the inflated layout; the empty view set on it shows while the adapter has no
     * rows.
     */
    private ListView mListView;

    /**
     * Replaced by each refreshList call and null before the first one; the sort and delete dialogs
     * act on whichever adapter is current.
     */
    private StatsAdapter mAdapter;

    /**
     * Returns a new instance of this fragment.
     */
    public static StatsFragment newInstance() {
        // No arguments are set, so the fragment needs nothing from a Bundle.
        StatsFragment fragment = new StatsFragment();
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor when restoring state.
     */
    public StatsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_stat_list, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(R.id.t_empty_list));
        // Registering the list makes a long press on a row call onCreateContextMenu, with the
        // row's position in the menu info.
        registerForContextMenu(mListView);
        // Must come after mListView is set, since refreshList gives the list its adapter.
        refreshList();
        return view;
    }

    private void refreshList() {
        // A new adapter is built from a fresh database read on each call, so the list shows the
        // stats as stored when the view is made.
        ArrayList<DBStat> stats = DB.getStats(getActivity(), -1, -1);
        mAdapter = new StatsAdapter(getActivity(), R.layout.stat_list_item, stats);
        mListView.setAdapter(mAdapter);
        // sortBy also saves the order again, unchanged.
        mAdapter.sortBy(Prefs.getStatsOrder(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below throws if the host is not MainActivity; index 1 names this section in
        // R.array.nav_drawer_items, matching case 1 of MainActivity.showSection.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(1);
        // The icon and the analytics event repeat on every attach, including after a re-creation.
        getActivity().getActionBar().setIcon(R.drawable.ic_calendar);
        Analytics.logEvent("statistics");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // R.menu.stats supplies the action_sort item handled below.
        inflater.inflate(R.menu.stats, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_sort is handled, and even then the result is super's, not true.
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Kept final so the OK listener can read the switch and radio buttons when it is pressed.
        final View sortDialogView = inflater.inflate(R.layout.dialog_sort_stats, null);
        // Preset before the dialog is shown, so it opens on the saved order.
        setSortDefaults(sortDialogView);
        builder.setView(sortDialogView)
                .setPositiveButton(R.string.sort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // A checked switch means ascending: the even code of each field's pair.
                        // sortBy saves the chosen order.
                        boolean asc = ((Switch) sortDialogView.findViewById(R.id.switch_order)).isChecked();
                        // Each branch tests the radios in one fixed order; with no radio checked
                        // no sortBy call is made and the order stays as it was. For example,
                        // switch off and rb_kcal checked gives KCAL_DESC.
                        if (asc) {
                            if (((RadioButton) sortDialogView.findViewById(R.id.rb_name)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.NAME_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_total_time)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.TOTAL_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_workout_time)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.WORKOUT_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_rest_time)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.REST_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_kcal)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.KCAL_ASC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_date)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.DATE_ASC);
                            }
                        } else {
                            if (((RadioButton) sortDialogView.findViewById(R.id.rb_name)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.NAME_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_total_time)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.TOTAL_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_workout_time)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.WORKOUT_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_rest_time)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.REST_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_kcal)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.KCAL_DESC);
                            } else if (((RadioButton) sortDialogView.findViewById(R.id.rb_date)).isChecked()) {
                                mAdapter.sortBy(StatsAdapter.DATE_DESC);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the saved order is not touched.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.action_sort_stats);
        builder.create().show();
    }

    private void setSortDefaults(View sortDialogView) {
        int sort = Prefs.getStatsOrder(getActivity());
        // Sort codes come in pairs, one per field (see StatsAdapter): an even code is ascending
        // and an odd one descending.
        boolean asc = sort % 2 == 0;
        ((Switch) sortDialogView.findViewById(R.id.switch_order)).setChecked(asc);
        // A saved code that matches no case leaves every radio unchecked, so OK then sorts nothing
        // unless the user picks a field.
        switch (sort) {
            case StatsAdapter.NAME_ASC:
            case StatsAdapter.NAME_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_name)).setChecked(true);
                break;
            case StatsAdapter.TOTAL_ASC:
            case StatsAdapter.TOTAL_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_total_time)).setChecked(true);
                break;
            case StatsAdapter.WORKOUT_ASC:
            case StatsAdapter.WORKOUT_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_workout_time)).setChecked(true);
                break;
            case StatsAdapter.REST_ASC:
            case StatsAdapter.REST_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_rest_time)).setChecked(true);
                break;
            case StatsAdapter.KCAL_ASC:
            case StatsAdapter.KCAL_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_kcal)).setChecked(true);
                break;
            case StatsAdapter.DATE_ASC:
            case StatsAdapter.DATE_DESC:
                ((RadioButton) sortDialogView.findViewById(R.id.rb_date)).setChecked(true);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // R.menu.context_menu_stats supplies the action_delete item handled below.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_stats, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The menu info is an AdapterContextMenuInfo because the list is an AdapterView;
                // its position indexes the adapter in its current sorted order.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                showDeleteStatDialog(info.position);
                return true;
            default:
                // Items that are not handled here go to super.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The stat is taken when the dialog opens, so OK deletes the row that was long-pressed.
     */
    private void showDeleteStatDialog(final int position) {
        // Reading by position in the current order makes the deleted id belong to the row that was
        // pressed.
        final DBStat stat = mAdapter.getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning)
                .setMessage(R.string.delete_stat)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The database row is deleted by the stat's id; the adapter is then
                        // changed in place instead of reloading the whole list from the database.
                        DB.deleteEntry(getActivity(), DB.TABLE_STATS, stat.getId());
                        mAdapter.remove(position);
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
}
