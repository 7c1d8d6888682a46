/*
 * Backs a spinner of Difficulty entries with two layouts. The closed row shows the name, a colour
 * swatch for the difficulty and a background image. The dropdown row adds the value and the
 * description. The background is a resource id read once from preferences in the constructor and
 * also resolved as a colour for the dropdown names, so both follow that preference only until the
 * adapter is rebuilt. Each layout has its own holder class because the two hold different child
 * views.
 */
package sk.dorvaro.newintervaltimerad1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Difficulty;

public class DifficultyAdapter extends ArrayAdapter<Difficulty> {
	private LayoutInflater mInflater;
	int backColor = 0;
	int textColor = 0;
	private int spinnerRow;
	private int dropDownRow;
	private ArrayList<Difficulty> objects;
	private Context context;

	public DifficultyAdapter(Context poContext,
			ArrayList<Difficulty> psItemList) {
		super(poContext, R.layout.difficulty_spinner_row,
				R.layout.difficulty_spinner_dropdown, psItemList);
		context = poContext;
		spinnerRow = R.layout.difficulty_spinner_row;
		dropDownRow = R.layout.difficulty_spinner_dropdown;
		objects = psItemList;

		mInflater = LayoutInflater.from(poContext);
		// The same resource id serves as an image for the background views and, on the next line,
		// as a colour for the dropdown text.
		backColor = Prefs.getSpinnerColor(context);
		textColor = context.getResources().getColor(backColor);
	}

	@Override
	public View getView(int pnPosition, View poConvertView, ViewGroup poParent) {
		ViewHolder holder;
		if (poConvertView == null) {
			poConvertView = mInflater.inflate(spinnerRow, null);
			holder = new ViewHolder();
			holder.name = (TextView) poConvertView.findViewById(R.id.t_name);
			holder.color = (ImageView) poConvertView.findViewById(R.id.i_color);
			holder.backColor = (ImageView) poConvertView
					.findViewById(R.id.i_back_color);
			poConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) poConvertView.getTag();
		}
		holder.name.setText(objects.get(pnPosition).getName());
		// getColor() is used as an index into COLORS_DIFFICULTY, so it must lie within that
		// array's bounds or binding throws.
		holder.color.setImageResource(Constants.COLORS_DIFFICULTY[objects
				.get(pnPosition).getColor()]);
		holder.backColor.setImageResource(backColor);
		return poConvertView;
	}

	@Override
	public View getDropDownView(int pnPosition, View poConvertView,
			ViewGroup poParent) {
		ViewHolderDropdown holder;
		if (poConvertView == null) {
			poConvertView = mInflater.inflate(dropDownRow, null);
			holder = new ViewHolderDropdown();
			holder.name = (TextView) poConvertView.findViewById(R.id.t_name);
			holder.value = (TextView) poConvertView.findViewById(R.id.t_value);
			holder.description = (TextView) poConvertView.findViewById(R.id.t_description);
			holder.color = (ImageView) poConvertView.findViewById(R.id.i_color);
			holder.backColor = (ImageView) poConvertView.findViewById(R.id.i_back_color);
			poConvertView.setTag(holder);
		} else {
			holder = (ViewHolderDropdown) poConvertView.getTag();
		}
		holder.name.setText(objects.get(pnPosition).getName());
		holder.name.setTextColor(textColor);
		// Joining with "" makes a string; an int passed alone to setText would be taken as a
		// string resource id.
		holder.value.setText(objects.get(pnPosition).getValue()+"");
		holder.description.setText(objects.get(pnPosition).getDescription());
		holder.color.setImageResource(Constants.COLORS_DIFFICULTY[objects
				.get(pnPosition).getColor()]);
		holder.backColor.setImageResource(backColor);
		return poConvertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView backColor;
		ImageView color;
	}

	static class ViewHolderDropdown {
		TextView name;
		TextView value;
		TextView description;
		ImageView backColor;
		ImageView color;
	}
}
