/*
 * Lists DBTraining entries with name, calorie and total-time text, plus an icon shown only for
 * downloaded trainings. The adapter works on the same list handed to ArrayAdapter, so remove and
 * sortBy change that list in place and then refresh the view. sortBy also stores the chosen order
 * code in preferences under SORT_TRAINING_BY.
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

public class TrainingsAdapter extends ArrayAdapter<DBTraining> {
	
	/**
	 * Sort codes come in pairs per key: the even code sorts ascending and the next odd code
	 * descending, as with KCAL_ASC 4 and KCAL_DESC 5. These values are what sortBy saves to
	 * preferences.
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
	private int rowLayout;

	public TrainingsAdapter(Context context, int textViewResourceId,
			List<DBTraining> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.trainings = objects;
		rowLayout = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.t_name);
			holder.kcal = (TextView) convertView.findViewById(R.id.t_kcal);
			holder.total = (TextView) convertView.findViewById(R.id.t_total);
			holder.downloaded = (ImageView) convertView.findViewById(R.id.i_downloaded);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(trainings.get(position).getName());
		holder.kcal.setText(trainings.get(position).getKcalsAsString());
		holder.total.setText(trainings.get(position).getTotalAsString());
		if(trainings.get(position).isDownloaded()){
			holder.downloaded.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the icon's space, so other row content does not
			// shift. This branch also clears the icon on a recycled row.
			holder.downloaded.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView total;
		TextView kcal;
		ImageView downloaded;
	}
	
	/**
	 * Removes by index from the shared list, unlike the inherited remove, which takes an object;
	 * an index out of range throws before any refresh.
	 */
	public void remove(int position){
		trainings.remove(position);
		notifyDataSetChanged();
	}
	
	public void sortBy(int sortBy){
		switch(sortBy){
		case NAME_DESC:
			Collections.sort(trainings, new TrainingComparators.ByNameDesc());
			break;
		case NAME_ASC:
			Collections.sort(trainings, new TrainingComparators.ByNameAsc());
			break;
		case TOTAL_DESC:
			Collections.sort(trainings, new TrainingComparators.ByTotalDesc());
			break;
		case TOTAL_ASC:
			Collections.sort(trainings, new TrainingComparators.ByTotalAsc());
			break;
		case KCAL_DESC:
			Collections.sort(trainings, new TrainingComparators.ByKcalDesc());
			break;
		case KCAL_ASC:
			Collections.sort(trainings, new TrainingComparators.ByKcalAsc());
			break;
		case LAST_USED_DESC:
			Collections.sort(trainings, new TrainingComparators.ByLastUsedDesc());
			break;
		case LAST_USED_ASC:
			Collections.sort(trainings, new TrainingComparators.ByLastUsedAsc());
			break;
		default:
			break;
		}
		// The code is saved even when it matched no case and the list kept its old order.
		Prefs.setPreference(context, Prefs.SORT_TRAINING_BY, sortBy);
		this.notifyDataSetChanged();
	}
}
