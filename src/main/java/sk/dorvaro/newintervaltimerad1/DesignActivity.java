/*
 * Lets the user pick a visual design from a grid and returns the choice to the calling activity as
 * a result. onCreate counts unlocked achievements once, and onStart rebuilds the grid from
 * parallel resource arrays. onItemClick either returns the picked design or, for a locked entry,
 * offers the full-version upgrade.
 */
package sk.dorvaro.newintervaltimerad1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import sk.dorvaro.newintervaltimerad1.adapters.DesignAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Design;

public class DesignActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Half the number of awards read from the database in onCreate, rounded down by integer
     * division, so 7 awards give 3. It is passed to the adapter and is also the unlock threshold
     * checked on click.
     */
    private int achievementsUnlocked;

    DesignAdapter designAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme is applied for every theme setting other than "Light". It has to be set
        // before setContentView so the layout is inflated with it.
        if (!"Light".equals(Prefs.getTheme(this))) {
            setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_design);
        // theme widgets
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this))));
        // check achievements
        achievementsUnlocked = DB.getAwards(this, -1L, -1L).size()/2;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, "design");
        ArrayList<Design> designs = new ArrayList<Design>();
        String[] designNames = getResources().getStringArray(R.array.design_list_titles);
        String[] designAuthors = getResources().getStringArray(R.array.design_authors);
        String[] designValues = getResources().getStringArray(R.array.design_list_values);
        // The four arrays are matched by index and the names array sets the count, so each of the
        // others needs at least that many entries. A missing image resolves to 0.
        TypedArray designImages = getResources().obtainTypedArray(R.array.design_images);
        for (int i = 0; i < designNames.length; i++) {
            Design design = new Design(designImages.getResourceId(i, 0), designAuthors[i],
                    designNames[i], designValues[i]);
            designs.add(design);
        }
        designImages.recycle();
        designAdapter = new DesignAdapter(this, R.layout.design_line_item, designs, achievementsUnlocked);
        ((GridView)findViewById(android.R.id.list)).setAdapter(designAdapter);
        ((GridView)findViewById(android.R.id.list)).setOnItemClickListener(this);
    }

    /**
     * The first four positions are always selectable. Beyond those, a position opens only when it
     * is below the unlock count or the promo unlock is set. With 6 achievements, positions 4 and 5
     * open and position 6 onward shows the upgrade dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // some designs are locked
        if (!Prefs.isUnlockedViaPromo(this) && position >= 4 && position >= achievementsUnlocked) {
            showUnlockDialog();
        } else {
            // analytics
            HashMap<String, String> values = new HashMap<String, String>(1);
            values.put("design", designAdapter.getItem(position).getName());
            Analytics.logEvent("design", values);
            // return result
            Intent intent = new Intent();
            // The caller receives the design identifier under "design" and its display name under
            // "design_name", together with RESULT_OK.
            intent.putExtra("design", designAdapter.getItem(position).getIdentifier());
            intent.putExtra("design_name", designAdapter.getItem(position).getName());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void showUnlockDialog() {
        // inform user that he has to buy it for the rest designs
        (new AlertDialog.Builder(this))
                .setTitle(R.string.design_locked)
                .setMessage(R.string.design_locked_summary)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // analytics
                        Analytics.upgradeCancelled();
                    }
                })
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.buyFullVersion(getApplication());
                    }
                })
                .create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
