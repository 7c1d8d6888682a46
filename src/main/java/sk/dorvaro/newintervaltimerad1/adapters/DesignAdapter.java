/*
 * Lists designs with name, author and image, and puts a padlock over each design the user has not
 * unlocked yet. The lock depends on the row's position, the achievement count passed in, and a
 * promo flag read once from preferences in the constructor. A later change to either value
 * therefore needs a new adapter.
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
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Design;

public class DesignAdapter extends ArrayAdapter<Design> {
	Context context;
	private LayoutInflater mInflater;
	List<Design> designs;
	private int rowLayout;
	private int achievementsUnlocked;
	private boolean isUnlockedViaPromo = false;

	public DesignAdapter(Context context, int textViewResourceId,
			List<Design> objects, int achievementsUnlocked) {
		super(context, textViewResourceId, objects);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.designs = objects;
		rowLayout = textViewResourceId;
		this.achievementsUnlocked = achievementsUnlocked;
		this.isUnlockedViaPromo = Prefs.isUnlockedViaPromo(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.t_name);
			holder.author = (TextView) convertView.findViewById(R.id.t_author);
			holder.icon = (ImageView) convertView.findViewById(R.id.i_image);
			holder.padlock = (ImageView) convertView
					.findViewById(R.id.i_padlock);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(designs.get(position).getName());
		holder.author.setText(designs.get(position).getAuthor());
		holder.icon.setImageResource(designs.get(position).getImage());

		// The promo unlock hides every padlock. Otherwise positions 0 to 3 are always open, and a
		// later position is locked once it reaches achievementsUnlocked: with 6, positions 4 and 5
		// are open and 6 onward show the padlock.
		if (isUnlockedViaPromo) {
			holder.padlock.setVisibility(View.GONE);
		} else {
			if (position < 4) {
				holder.padlock.setVisibility(View.GONE);
			} else {
				// Visibility is set in every branch because a recycled row keeps whatever padlock
				// state the previous design left on it.
				if (position >= achievementsUnlocked) {
					holder.padlock.setVisibility(View.VISIBLE);
				} else {
					holder.padlock.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView author;
		ImageView icon;
		ImageView padlock;
	}
}
