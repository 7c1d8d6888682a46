/*
 * Lists awards read from the database for an optional date range. Each of the two date fields
 * opens a DatePickerDialog when a touch is released. The chosen day becomes a millisecond bound,
 * the start of the day for "from" and its last millisecond for "to", and is stored in a field.
 * refreshList then rebuilds the list with both bounds. The bounds start at -1 and go to the
 * database unchanged until a date is picked. A menu item shows or hides the date filter panel. On
 * attach the fragment reports section 2 to the host, sets the trophy icon and logs a view event.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.adapters.AwardsAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.objects.Award;

public class AwardsFragment extends Fragment
{

	private AbsListView mListView;
	private AwardsAdapter mAdapter;
    private View rootView;

    /**
     * Range bounds in epoch milliseconds, -1 until a date is chosen. Both are sent on every
     * refresh, so after picking only "from", the "to" bound is still -1.
     */
    private long dateFrom = -1;
    private long dateTo = -1;
    /**
     * These totals are reset to zero on each refresh.
     */
    private int sum_kcal;
    private int sum_rest;
    private int sum_workout;
    private int sum_total;
    /**
     * Formatted text of the chosen dates, as written into the date fields.
     */
    private String dateFromString;
    private String dateToString;

    public static AwardsFragment newInstance() {
        AwardsFragment fragment = new AwardsFragment();
        return fragment;
    }

    public AwardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Kept so that showOrHideDateFilter can find the filter panel later.
    	rootView = inflater.inflate(R.layout.fragment_awards_list, container, false);
    	mListView = (AbsListView)rootView.findViewById(android.R.id.list);

        // The picker opens only on ACTION_UP, so each tap opens one dialog. Returning true
        // consumes every touch event, so the field's own touch handling does not run.
        rootView.findViewById(R.id.e_date_from).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, android.view.MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == android.view.MotionEvent.ACTION_UP)
                {
                    // The dialog always starts on today's date in the default time zone, not on
                    // the date picked before.
                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());

                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateFromPickerListener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    datePicker.setTitle(R.string.date_from);
                    datePicker.show();
                }
                return true;
            }
        });

        rootView.findViewById(R.id.e_date_to).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, android.view.MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == android.view.MotionEvent.ACTION_UP)
                {
                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());

                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateToPickerListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    datePicker.setTitle(R.string.date_to);
                    datePicker.show();
                }
                return true;
            }
        });

        // The first load uses the initial -1 bounds.
        refreshList(dateFrom, dateTo);
    	
    	return rootView;
    }

    /**
     * Each call builds a new adapter from a fresh database query instead of updating the old one.
     * The parameters shadow the fields with the same names.
     */
    private void refreshList(long dateFrom, long dateTo)
    {
        ArrayList<Award> awards = DB.getAwards(getActivity(), dateFrom, dateTo);
        mAdapter = new AwardsAdapter(getActivity(), R.layout.award_line_item, awards);
        sum_kcal = 0;
        sum_rest = 0;
        sum_workout = 0;
        sum_total = 0;
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host is cast to MainActivity to report section 2, so any other host throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(2);
        getActivity().getActionBar().setIcon(R.drawable.trophy);
        Analytics.logEvent("achievements");
    }
    
    @Override
    public void onDetach()
    {
    	super.onDetach();
    }

    /**
     * Initialized when the fragment is constructed, so it exists before a touch can open the
     * dialog.
     */
    private DatePickerDialog.OnDateSetListener dateFromPickerListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
        {
            // Calendar.getInstance() uses the default time zone and locale, the same time zone the
            // dialog started from.
            Calendar calendar = Calendar.getInstance();
            // Month arrives zero-based from DatePicker, as Calendar expects. The day starts at
            // 00:00:00.000, so picking 5 March gives 5 March 00:00:00.000.
            calendar.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // getView() returns the rootView built in onCreateView.
            EditText tvDt = (EditText) getView().findViewById(R.id.e_date_from);
            // Formats with the default date style and locale, so the text shown depends on device
            // settings.
            DateFormat dateFormat = DateFormat.getDateInstance();
            dateFromString = dateFormat.format(calendar.getTime());
            tvDt.setText(dateFromString);
            dateFrom = calendar.getTimeInMillis();
            refreshList(dateFrom, dateTo);
        }
    };

    private DatePickerDialog.OnDateSetListener dateToPickerListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
        {
            // The "to" bound is built the same way as "from", but with the end-of-day time.
            Calendar calendar = Calendar.getInstance();
            // 23:59:59.999 makes the chosen day count up to its last millisecond.
            calendar.set(selectedYear, selectedMonth, selectedDay, 23, 59, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            EditText tvDt = (EditText) getView().findViewById(R.id.e_date_to);
            DateFormat dateFormat = DateFormat.getDateInstance();
            dateToString = dateFormat.format(calendar.getTime());
            tvDt.setText(dateToString);
            // For example, picking 5 March for both fields gives 5 March 00:00:00.000 to
            // 23:59:59.999, which covers that whole day.
            dateTo = calendar.getTimeInMillis();
            refreshList(dateFrom, dateTo);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.awards, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_date_filter:
                showOrHideDateFilter();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showOrHideDateFilter()
    {
        // Looked up through rootView each time, so this needs onCreateView to have run.
        View dateFilter = rootView.findViewById(R.id.date_filter);

        // Only VISIBLE switches to GONE; GONE or INVISIBLE both become VISIBLE.
        if(dateFilter.getVisibility() == View.VISIBLE)
        {
            dateFilter.setVisibility(View.GONE);
        }
        else
        {
            dateFilter.setVisibility(View.VISIBLE);
        }
    }
}
