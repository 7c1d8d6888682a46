/*
 * Binds a list of DBTraining rows to a list view, showing each training's name, a bracketed user
 * id, its formatted total time and an icon for downloaded ones. The constructor keeps the caller's
 * list and passes that same list to ArrayAdapter, so remove and sortBy change it in place and then
 * call notifyDataSetChanged to redraw. sortBy also stores the chosen order code in Prefs.
 */
package sk.dorvaro.newintervaltimerad1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.comparators.TrainingComparators;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

public class TrainingsWithSizeAdapter extends ArrayAdapter<DBTraining> {

	/**
	 * Sort codes for sortBy; each selects one TrainingComparators comparator, and the chosen code
	 * is also stored in Prefs.
	 */
	public static final int NAME_ASC = 0;
	public static final int NAME_DESC = 1;
	public static final int TOTAL_ASC = 2;
	public static final int TOTAL_DESC = 3;
	public static final int KCAL_ASC = 4;
	public static final int KCAL_DESC = 5;
	public static final int LAST_USED_ASC = 6;
	public static final int LAST_USED_DESC = 7;

	Context context;

	private LayoutInflater mInflater;

	List<DBTraining> trainings;

	/**
	 * Row layout resource; getView uses t_name, t_kcal, t_total and i_downloaded from it without
	 * null checks, so the layout must contain all four.
	 */
	private int rowLayout;

	public TrainingsWithSizeAdapter(Context context, int textViewResourceId,
			List<DBTraining> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		trainings = objects;
		this.rowLayout = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so the row is inflated and its child
		// views are looked up once and cached in the tag. Otherwise the holder is read back from
		// the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.t_name);
			holder.kcal = (TextView) convertView.findViewById(R.id.t_kcal);
			holder.total = (TextView) convertView.findViewById(R.id.t_total);
			holder.downloaded = (ImageView) convertView
					.findViewById(R.id.i_downloaded);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(trainings.get(position).getName());
		// The t_kcal view gets the training's user id in brackets, e.g. user id 7 shows as " [7]".
		holder.kcal.setText(" ["+trainings.get(position).getUserId() +"]");
		holder.total.setText(trainings.get(position).getTotalAsString());
		// Both branches set visibility because a recycled row may still carry the previous
		// training's state. INVISIBLE keeps the icon's space, so rows stay aligned.
		if (trainings.get(position).isDownloaded()) {
			holder.downloaded.setVisibility(View.VISIBLE);
		} else {
			holder.downloaded.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Removing by index shifts later rows up by one; an out-of-range position throws from
	 * List.remove before any redraw.
	 */
	public void remove(int position) {
		this.trainings.remove(position);
		notifyDataSetChanged();
	}

	public void sortBy(int sortBy) {
		switch (sortBy) {
		case NAME_ASC:
			Collections.sort(trainings, new TrainingComparators.ByNameAsc());
			break;
		case NAME_DESC:
			Collections.sort(trainings, new TrainingComparators.ByNameDesc());
			break;
		case TOTAL_ASC:
			Collections.sort(trainings, new TrainingComparators.ByTotalAsc());
			break;
		case TOTAL_DESC:
			Collections.sort(trainings, new TrainingComparators.ByTotalDesc());
			break;
		case KCAL_ASC:
			Collections.sort(trainings, new TrainingComparators.ByKcalAsc());
			break;
		case KCAL_DESC:
			Collections.sort(trainings, new TrainingComparators.ByKcalDesc());
			break;
		case LAST_USED_ASC:
			Collections.sort(trainings, new TrainingComparators.ByLastUsedAsc());
			break;
		case LAST_USED_DESC:
			Collections.sort(trainings, new TrainingComparators.ByLastUsedDesc());
			break;
		default:
			break;
		}
		// Runs after the switch for every code, so an unknown code leaves the order unchanged but
		// is still stored.
		Prefs.setPreference(context, Prefs.SORT_TRAINING_BY, sortBy);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView name;
		TextView kcal;
		TextView total;
		ImageView downloaded;
	}

}
