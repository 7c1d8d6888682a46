/*
 * Backs a difficulty spinner whose closed row is compact: it shows only the colour swatch over the
 * background chosen in preferences, with no name. The dropdown uses the full row with name, value,
 * description and swatch, so the details appear only while the user is choosing. The background
 * and the text colour are read from preferences once, at construction.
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

public class DifficultyShortAdapter extends ArrayAdapter<Difficulty> {
	private LayoutInflater mInflater;
	int backColor = 0;
	int textColor = 0;
	private int spinnerRow;
	private int dropDownRow;
	private ArrayList<Difficulty> objects;
	private Context context;

	public DifficultyShortAdapter(Context poContext,
			ArrayList<Difficulty> psItemList) {
		super(poContext, R.layout.difficulty_spinner_short_row,
				R.layout.difficulty_spinner_dropdown, psItemList);
		context = poContext;
		spinnerRow = R.layout.difficulty_spinner_short_row;
		dropDownRow = R.layout.difficulty_spinner_dropdown;
		objects = psItemList;

		mInflater = LayoutInflater.from(poContext);
		backColor = Prefs.getSpinnerColor(context);
		textColor = context.getResources().getColor(backColor);
	}

	@Override
	public View getView(int pnPosition, View poConvertView, ViewGroup poParent) {
		ViewHolder holder;
		// The holder looks up only the two image views because the short row has no name text.
		if (poConvertView == null) {
			poConvertView = mInflater.inflate(spinnerRow, null);
			holder = new ViewHolder();
			holder.color = (ImageView) poConvertView.findViewById(R.id.i_color);
			holder.backColor = (ImageView) poConvertView
					.findViewById(R.id.i_back_color);
			poConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) poConvertView.getTag();
		}
		// The difficulty's colour code indexes COLORS_DIFFICULTY directly, so a code outside the
		// array throws during binding.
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
		// Dropdown names take the colour resolved from the background resource; closed rows carry
		// no text to colour.
		holder.name.setTextColor(textColor);
		// The "" join turns the int into text; an int alone would be read by setText as a string
		// resource id.
		holder.value.setText(objects.get(pnPosition).getValue()+"");
		holder.description.setText(objects.get(pnPosition).getDescription());
		holder.color.setImageResource(Constants.COLORS_DIFFICULTY[objects
				.get(pnPosition).getColor()]);
		holder.backColor.setImageResource(backColor);
		return poConvertView;
	}

	static class ViewHolder {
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
