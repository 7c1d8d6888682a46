/*
 * Preference dialog for the user's body weight with a kilograms/pounds switch. The numeric weight
 * is kept in kilograms and converted to pounds only for display. On OK, onClick parses the text
 * and converts it back if needed. It then saves a labelled display string, the number and the unit
 * choice, and has Utils recalculate energy expenditure.
 */
package sk.dorvaro.newintervaltimerad1.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;

public class WeightDialogPreference extends DialogPreference {
	private EditText weight;
	private Switch units;

	/** Create a new Weight Picker Dialog Preference */
	public WeightDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.dialog_user_weight);
		setPersistent(true);
	}

	/** Create a new Weight Picker Dialog Preference */
	public WeightDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.dialog_user_weight);
		setPersistent(true);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.weight);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		float weightInKilos = Prefs.getUserWeightFloat(getContext());
		boolean isKilos = Prefs.getUnitsIsKilos(getContext());
		// Display conversion only: 70 kg with pounds selected is shown as 70 × 2.20462 = 154.3234.
		if (!isKilos)
			weightInKilos = weightInKilos * (float) 2.20462;
		weight = (EditText)view.findViewById(R.id.e_weight);
		weight.setText("" + weightInKilos);
		units = (Switch)view.findViewById(R.id.switch_units);
		// Checked means kilograms, the same reading onClick uses.
		units.setChecked(isKilos);

		super.onBindDialogView(view);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		switch(which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				if (!"".equals(weight.getText().toString()))
				{
					// Accepts a decimal comma: "70,5" parses as 70.5, while the saved label keeps
					// the text as typed, giving "70,5 kg".
					String toParse = weight.getText().toString().replace(',', '.');
					try {
						float value = Float.parseFloat(toParse);
						Context context = getContext();
						String stringToWrite = weight.getText().toString();
						// The number is read in whatever unit the switch shows at click time;
						// toggling the switch does not convert text already in the field.
						if (units.isChecked()) {
							Prefs.setUserWeightString(context, stringToWrite + " kg");
							Prefs.setUserWeightFloat(context, value);
						} else {
							Prefs.setUserWeightString(context, stringToWrite + " lbs");
							// Back to kilograms: 154 lbs / 2.20462 ≈ 69.85 kg.
							Prefs.setUserWeightFloat(context, value / (float) 2.20462);
						}
						Prefs.setUnitsIsKilos(context, units.isChecked());
						Utils.calculateNewEnergyExpenditure(context);
					} catch (Exception e) {
						Log.e(Constants.tag, "unable to parse " + toParse, e);
					}
				}
				break;
			default:
				break;
		}
		super.onClick(dialog, which);
	}
}
