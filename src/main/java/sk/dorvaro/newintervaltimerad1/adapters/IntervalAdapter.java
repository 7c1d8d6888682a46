/*
 * Shows each Interval with its name, formatted total time, colour swatch and a selection checkbox,
 * and writes checkbox changes straight into the Interval. Row ids come from a map, built in the
 * constructor, from each interval to its starting index. hasStableIds reports these ids as stable,
 * so an id keeps following its interval when the list is reordered. If the context implements
 * IntervalSelectedInterface, it is told after every checkbox change.
 */
package sk.dorvaro.newintervaltimerad1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

public class IntervalAdapter extends ArrayAdapter<Interval> {
	Context context;
	private LayoutInflater mInflater;
	List<Interval> intervals;
	private int rowLayout;
	final int INVALID_ID =-1;
	HashMap<Interval, Integer> mIdMap = new HashMap<Interval, Integer>();
	 

	public IntervalAdapter(Context context, int textViewResourceId,
			List<Interval> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.intervals = objects;
		rowLayout = textViewResourceId;
		// Ids are fixed here: the interval at index 2 when the adapter is built keeps id 2
		// afterwards.
		for(int i=0;i<objects.size();i++){
			mIdMap.put(objects.get(i), i);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.t_name);
			holder.total = (TextView) convertView.findViewById(R.id.t_total);
			holder.color = (ImageView) convertView.findViewById(R.id.i_color);
			holder.checked = (CheckBox) convertView.findViewById(R.id.checkbox);
			final ViewHolder newHolder = holder;
			// The listener reads its Interval from the checkbox tag instead of capturing a
			// position, so a recycled row updates whichever interval it shows now.
			holder.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Interval interval = (Interval)newHolder.checked.getTag();
					interval.setIsSelected(buttonView.isChecked());
					if(context instanceof IntervalSelectedInterface){
						((IntervalSelectedInterface)context).onCheckboxClicked();
					}
				}
			});
			holder.checked.setTag(intervals.get(position));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// The tag is updated before setChecked below. setChecked can fire the listener, and
			// with the fresh tag the listener only writes the interval's own selected value back
			// to it.
			holder.checked.setTag(intervals.get(position));
		}
		holder.name.setText(intervals.get(position).getName());
		holder.total.setText(Utils.formatTime(intervals.get(position).getTotal()));
		holder.color.setImageResource(Constants.COLORS_DIFFICULTY[intervals.get(position).getColor()]);
		holder.checked.setChecked(intervals.get(position).isSelected());
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		long id;
		 // Positions outside 0 to mIdMap.size() - 1 give INVALID_ID.
		 if (position < 0 || position >= mIdMap.size())
	            id = INVALID_ID;
	        else{
	        Interval item = getItem(position);
	        id = mIdMap.get(item);
	        }
	        return id;
	}

	@Override
	public boolean hasStableIds() {
	        return true;
	    }
	

	static class ViewHolder {
		TextView name;
		TextView total;
		ImageView color;
		CheckBox checked;
	}
	
	/**
	 * Returns the list of all Intervals held by this adapter.
	 * @return all Intervals
	 */
	public List<Interval> getIntervals(){
		return intervals;
	}
	

	/**
	 * Implemented by the hosting context to hear about any checkbox change in the list.
	 */
	public interface IntervalSelectedInterface{
		public void onCheckboxClicked();
	}
}
