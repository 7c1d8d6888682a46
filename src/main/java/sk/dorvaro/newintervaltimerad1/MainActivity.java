package sk.dorvaro.newintervaltimerad1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import sk.dorvaro.newintervaltimerad1.fragments.AboutFragment;
import sk.dorvaro.newintervaltimerad1.fragments.AwardsFragment;
import sk.dorvaro.newintervaltimerad1.fragments.SettingsFragment;
import sk.dorvaro.newintervaltimerad1.fragments.StatsFragment;
import sk.dorvaro.newintervaltimerad1.fragments.TrainingFragment;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

/**
 * Launcher screen: a navigation drawer listing the sections in R.array.nav_drawer_items, over the
 * chosen section's fragment. Each fragment titles the screen through onSectionAttached.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: on a re-creation the restored fragment attaches inside
        // super.onCreate and its onAttach calls getActionBar(), which builds the window with
        // whatever theme is set at that moment.
        if (!"Light".equals(Prefs.getTheme(this))) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this))));
        // The home button, shown as R.drawable.ic_drawer, opens and closes the drawer.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView drawer = (ListView) findViewById(R.id.navigation_drawer);
        drawer.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.nav_drawer_items)));
        drawer.setOnItemClickListener(this);

        // After a re-creation the fragment manager has already restored the shown section.
        if (savedInstanceState == null) {
            showSection(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showSection(position);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the fragment in the container with the section at the given position of
     * R.array.nav_drawer_items.
     */
    private void showSection(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = StatsFragment.newInstance();
                break;
            case 2:
                fragment = AwardsFragment.newInstance();
                break;
            case 3:
                fragment = SettingsFragment.newInstance();
                break;
            case 4:
                fragment = AboutFragment.newInstance();
                break;
            default:
                fragment = TrainingFragment.newInstance();
                break;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    /**
     * Called by each section's fragment when it attaches; titles the screen with that section's
     * name.
     */
    public void onSectionAttached(int number) {
        setTitle(getResources().getStringArray(R.array.nav_drawer_items)[number]);
    }

    /**
     * Asks for a promo code. No code is accepted: every code is answered as invalid and the
     * unlock flag is left as it is.
     */
    public static void showPromoCodeDialog(final Activity activity) {
        final EditText code = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promo_code)
                .setView(code)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Toast.makeText(activity, R.string.oh_no, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }
}
