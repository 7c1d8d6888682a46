/*
 * Binds each Award to a row showing its formatted timestamp, a description text and an icon,
 * reusing inflated rows through a ViewHolder stored as the row's tag. The description and the icon
 * are both looked up from the award's code each time a row is bound, and each lookup has its own
 * fallback when it fails.
 */
package sk.dorvaro.newintervaltimerad1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Award;

public class AwardsAdapter extends ArrayAdapter<Award> {
	Context context;
	private LayoutInflater mInflater;
	List<Award> awards;
	private int rowLayout;

	public AwardsAdapter(Context context, int textViewResourceId,
			List<Award> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.awards = objects;
		rowLayout = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, null);
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.t_when);
			holder.desc = (TextView) convertView.findViewById(R.id.t_info);
			holder.icon = (ImageView) convertView.findViewById(R.id.i_award_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.date.setText(Utils.getFormattedDate(awards.get(position).getTimestamp()));
		
		// The string resource is found by name, so award code 3 gives "string/a3" in the app
		// package; a name that does not exist yields 0.
		int descID = context.getResources().getIdentifier(
				"sk.dorvaro.newintervaltimerad1:string/a"
						+ awards.get(position).getAward(), null, null);
		try {
			// setText with 0 or any missing id throws, which lands in the catch and shows the
			// generic no-name text instead.
			holder.desc.setText(descID);
		} catch (Exception ex) {
			holder.desc.setText(R.string.noname_award);
		}
		try {
			holder.icon
					.setImageDrawable(context
							.getResources()
							.getDrawable(
									Award.getAwardImageID(awards.get(position)
											.getAward())));
		} catch (Exception ex) {
			// a recycled row must not keep the previous award's icon
			holder.icon.setImageDrawable(null);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView desc;
		TextView date;
		ImageView icon;
	}
}
