package sk.dorvaro.newintervaltimerad1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.comparators.StatComparator;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;

/**
 * Adapter to list counted statistics of finished trainings.
 */
public class StatsAdapter extends ArrayAdapter<DBStat> {
	/**
	 * Sort by Training name, ascending{@value}.
	 */
	public static final int NAME_ASC = 0;
	/**
	 * Sort by Training name, descending{@value}.
	 */
	public static final int NAME_DESC = 1;
	/**
	 * Sort by complete Training length, ascending{@value}.
	 */
	public static final int TOTAL_ASC = 2;
	/**
	 * Sort by complete Training length, descending{@value}.
	 */
	public static final int TOTAL_DESC = 3;
	/**
	 * Sort by Training workout length, ascending{@value}.
	 */
	public static final int WORKOUT_ASC = 4;
	/**
	 * Sort by Training workout length, descending{@value}.
	 */
	public static final int WORKOUT_DESC = 5;
	/**
	 * Sort by Training rest length, ascending{@value}.
	 */
	public static final int REST_ASC = 6;
	/**
	 * Sort by Training rest length, descending{@value}.
	 */
	public static final int REST_DESC = 7;
	/**
	 * Sort by kcal, ascending{@value}.
	 */
	public static final int KCAL_ASC = 8;
	/**
	 * Sort by kcal, descending{@value}.
	 */
	public static final int KCAL_DESC = 9;
	/**
	 * Sort by date of finishing Training, ascending{@value}.
	 */
	public static final int DATE_ASC = 10;
	/**
	 * Sort by date of finishing Training, descending{@value}.
	 */
	public static final int DATE_DESC = 11;
	Context context;
	private LayoutInflater mInflater;
	List<DBStat> stats;
	private int rowLayout;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context
	 * @param textViewResourceId
	 *            row layout
	 * @param objects
	 *            array of data to list
	 */
	public StatsAdapter(Context context, int textViewResourceId,
			List<DBStat> objects) {
		// stats is the same list handed to super, so remove and sortBy change what the base
		// adapter shows and then only need notifyDataSetChanged.
		super(context, textViewResourceId, objects);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.stats = objects;
		rowLayout = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are looked up once per inflated row and kept in the holder; recycled rows reach
		// them through getTag.
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.t_name);
			holder.when = (TextView) convertView.findViewById(R.id.t_when);
			holder.kcal = (TextView) convertView.findViewById(R.id.t_kcal);
			holder.total = (TextView) convertView.findViewById(R.id.t_total);
			holder.work = (TextView) convertView.findViewById(R.id.t_work);
			holder.rest = (TextView) convertView.findViewById(R.id.t_rest);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(stats.get(position).getTraining());
		holder.when.setText(Utils.getFormattedDate(stats.get(position)
				.getWhen()));
		// Concatenated to a String so setText shows the number instead of treating it as a
		// resource id.
		holder.kcal.setText(stats.get(position).getKcal() + "");
		holder.total
				.setText(Utils.formatTime(stats.get(position).getTotal()));
		holder.work.setText(Utils.formatTime(stats.get(position)
				.getWorkout()));
		holder.rest
				.setText(Utils.formatTime(stats.get(position).getRest()));
		return convertView;
	}

	/**
	 * Removes stat on given position.
	 * 
	 * @param position
	 *            position of stat to remove
	 */
	public void remove(int position) {
		// This overload takes an index, unlike ArrayAdapter.remove(Object); an index outside 0 to
		// size - 1 throws IndexOutOfBoundsException.
		stats.remove(position);
		this.notifyDataSetChanged();
	}

	/**
	 * Sorts stats by selected method and saves method as preference.
	 * 
	 * @param sortBy
	 *            method of sorting
	 */
	public void sortBy(int sortBy) {
		// Sorting is done in place on the shared list; Collections.sort is stable, so stats that
		// compare equal keep their relative order.
		switch (sortBy) {
		case StatsAdapter.NAME_DESC:
			Collections.sort(stats, new StatComparator.ByNameDesc());
			break;
		case StatsAdapter.NAME_ASC:
			Collections.sort(stats, new StatComparator.ByNameAsc());
			break;
		case StatsAdapter.TOTAL_DESC:
			Collections.sort(stats, new StatComparator.ByTotalDesc());
			break;
		case StatsAdapter.TOTAL_ASC:
			Collections.sort(stats, new StatComparator.ByTotalAsc());
			break;
		case StatsAdapter.WORKOUT_DESC:
			Collections.sort(stats, new StatComparator.ByWorkoutDesc());
			break;
		case StatsAdapter.WORKOUT_ASC:
			Collections.sort(stats, new StatComparator.ByWorkoutAsc());
			break;
		case StatsAdapter.REST_DESC:
			Collections.sort(stats, new StatComparator.ByRestDesc());
			break;
		case StatsAdapter.REST_ASC:
			Collections.sort(stats, new StatComparator.ByRestAsc());
			break;
		case StatsAdapter.KCAL_DESC:
			Collections.sort(stats, new StatComparator.ByKcalDesc());
			break;
		case StatsAdapter.KCAL_ASC:
			Collections.sort(stats, new StatComparator.ByKcalAsc());
			break;
		case StatsAdapter.DATE_DESC:
			Collections.sort(stats, new StatComparator.ByDateDesc());
			break;
		case StatsAdapter.DATE_ASC:
			Collections.sort(stats, new StatComparator.ByDateAsc());
			break;
		// An unknown value leaves the order as it is but is still saved below.
		default:
			break;
		}
		// Stored under "stats.order.by", so the constant values are persisted; renumbering them
		// changes how a saved preference is read.
		Prefs.setPreference(context, Prefs.SORT_STATISTICS_BY, sortBy);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView name;
		TextView when;
		TextView kcal;
		TextView total;
		TextView work;
		TextView rest;
	}
}
