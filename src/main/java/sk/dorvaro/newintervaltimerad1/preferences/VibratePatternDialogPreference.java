/*
 * Preference dialog for editing a vibration pattern as free text, stored through Prefs under this
 * preference's key. Each time the dialog opens, onBindDialogView fills the field from the saved
 * value. onClick writes the text back only when OK is pressed with non-empty text.
 */
package sk.dorvaro.newintervaltimerad1.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

public class VibratePatternDialogPreference extends DialogPreference {
    private Context context;
    /**
     * Bound again in onBindDialogView, so it always points at the field of the dialog now showing;
     * onClick depends on that.
     */
    private EditText pattern;

    /** Create a new Dialog Preference for choosing vibrate pattern */
    public VibratePatternDialogPreference(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setDialogLayoutResource(R.layout.dialog_vibrate);
        setPersistent(true);
    }

    /** Create a new Dialog Preference for choosing vibrate pattern */
    public VibratePatternDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.dialog_vibrate);
        setPersistent(true);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.title_pattern);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        pattern = (EditText)view.findViewById(R.id.e_pattern);
        // Shows the saved pattern, so pressing OK without editing just rewrites the same value.
        pattern.setText(Prefs.getPattern(context, getKey()));

        super.onBindDialogView(view);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        switch(which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // Empty text is ignored and the stored pattern stays as it was; cancel and other
                // buttons reach default and save nothing.
                if (!"".equals(pattern.getText().toString()))
                    Prefs.setPattern(context, getKey(), pattern.getText().toString());
                break;
            default:
                break;
        }
        // Passed on so the base class still records which button closed the dialog.
        super.onClick(dialog, which);
    }
}
