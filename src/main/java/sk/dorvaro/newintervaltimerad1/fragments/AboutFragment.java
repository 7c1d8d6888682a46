/*
 * Shows the about screen: it inflates the layout, fills the features text from a string array, and
 * wires one shared click listener to the Facebook button and seven help links. Each help link
 * opens HelpActivity with a URL and a title taken from string resources. The Facebook button opens
 * a URL and logs an analytics event with a parameter. On attach the fragment reports section 4 to
 * the host, sets the action bar icon and logs a view event. The options menu's help item scrolls
 * to the first help link, using the scroll view stored during onCreateView.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import sk.dorvaro.newintervaltimerad1.HelpActivity;
import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Utils;

public class AboutFragment extends Fragment
{
    /**
     * Set in onCreateView and read in onOptionsItemSelected, so the help menu item only works once
     * the view exists.
     */
    private ScrollView scrollView;

    public AboutFragment()
    {
        // Required empty public constructor
    }


    public static AboutFragment newInstance()
    {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // about menu never shows.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // The Facebook button shares onClickListener with the help links; onClick tells them apart
        // by view id.
        view.findViewById(R.id.b_facebook).setOnClickListener(onClickListener);

        ((TextView)view.findViewById(R.id.t_features_txt)).setText(Utils.getArrayAsString(getActivity(), R.array.features, false));

        scrollView = (ScrollView)view.findViewById(R.id.scrollview);

        initHyperlinks(view);

        return view;
    }

    /**
     * Passes the URL and title as extras under the keys "url" and "title", so the receiving
     * activity must read the same keys; for example, tapping t_how_import sends the url_how_import
     * and how_to_import strings.
     */
    private void startHelp(String url, String title)
    {
        Intent helpActivityIntent = new Intent(getActivity(), HelpActivity.class);
        helpActivityIntent.putExtra("url", url);
        helpActivityIntent.putExtra("title", title);
        startActivity(helpActivityIntent);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host is cast to MainActivity to report section 4, so any other host throws
        // ClassCastException. super.onAttach runs first so that getActivity() returns the host
        // when the icon is set.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
        getActivity().getActionBar().setIcon(R.drawable.info);
        Analytics.logEvent("about");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * All seven help text views get the same listener, so a new help link needs a line here and a
     * matching case in onClick.
     */
    private void initHyperlinks(View view)
    {
        view.findViewById(R.id.t_how_energy_expenditure).setOnClickListener(onClickListener);
        view.findViewById(R.id.t_how_met_values).setOnClickListener(onClickListener);
        view.findViewById(R.id.t_how_add_training).setOnClickListener(onClickListener);
        view.findViewById(R.id.t_how_delete_training).setOnClickListener(onClickListener);
        view.findViewById(R.id.t_how_import).setOnClickListener(onClickListener);
        view.findViewById(R.id.t_how_download).setOnClickListener(onClickListener);
        view.findViewById(R.id.t_how_backup).setOnClickListener(onClickListener);
    }

    /**
     * Created as a field initializer, so it exists before onCreateView registers it. Its getString
     * calls need the fragment to be attached.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.t_how_add_training:
                    startHelp(getString(R.string.url_how_add_training), getString(R.string.how_add_training));
                    break;
                case R.id.t_how_delete_training:
                    startHelp(getString(R.string.url_how_delete_training), getString(R.string.how_delete_training_interval));
                    break;
                case R.id.t_how_import:
                    startHelp(getString(R.string.url_how_import), getString(R.string.how_to_import));
                    break;
                case R.id.t_how_download:
                    startHelp(getString(R.string.url_how_download), getString(R.string.how_to_download));
                    break;
                case R.id.t_how_backup:
                    startHelp(getString(R.string.url_how_backup), getString(R.string.how_to_backup));
                    break;
                case R.id.t_how_energy_expenditure:
                    startHelp(getString(R.string.url_how_energy_expenditure), getString(R.string.how_energy_expenditure));
                    break;
                case R.id.t_how_met_values:
                    startHelp(getString(R.string.url_how_met_values), getString(R.string.how_met_values));
                    break;
                // Logs "about" with the single parameter button=facebook, which separates this
                // click from the plain "about" event logged in onAttach. The map is sized for that
                // one entry.
                case R.id.b_facebook:
                    Utils.goToURL(getActivity(), getString(R.string.facebook_url));
                    HashMap<String, String> params = new HashMap<>(1);
                    params.put("button", "facebook");
                    Analytics.logEvent("about", params);
                    break;
                // Clicks from any other view id do nothing.
                default:
                    break;
            }

        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the items from R.menu.about, including action_help, which is handled below.
        inflater.inflate(R.menu.about, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_help:
                // Scrolls vertically, with x kept at 0, to the link's top offset as measured
                // within its parent view.
                scrollView.smoothScrollTo(0, scrollView.findViewById(R.id.t_how_add_training).getTop());
                break;
            default:
                break;
        }

        // Returns the superclass result even after action_help is handled, so this method does not
        // itself report the item as consumed.
        return super.onOptionsItemSelected(item);
    }

}
