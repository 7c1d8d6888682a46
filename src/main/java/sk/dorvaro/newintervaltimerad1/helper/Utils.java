package sk.dorvaro.newintervaltimerad1.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.Deflater;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.objects.Theme;

/**
 * Formatting, dialogs, links and sharing used across the app.
 */
public class Utils
{
	/**
	 * The same 13 values as R.array.difficulties_values, in the same order; the index of a value
	 * is its colour index in Constants.COLORS_DIFFICULTY.
	 */
	private static final float[] DIFFICULTIES = { 1.5f, 2.0f, 2.75f, 3.5f, 4.0f, 4.75f, 5.75f, 7.0f, 9.0f, 12.0f, 15.0f, 18.0f, 21.0f };

	public interface AccountSelectedInterface
	{
		void accountSelected(String account, int purpose);
	}

	/**
	 * Seconds as mm:ss; minutes are not capped, so 3659 gives "60:59".
	 */
	public static String formatTime(int seconds)
	{
		return formatTwoPlaces(seconds / 60) + ":" + formatTwoPlaces(seconds % 60);
	}

	public static String formatTwoPlaces(int value)
	{
		if (value >= 0 && value < 10)
		{
			return "0" + value;
		}
		return String.valueOf(value);
	}

	/**
	 * A value out of 60 as a knob angle: 6 degrees per step, the inverse of the knob listeners.
	 */
	public static float getAngle(int value)
	{
		return value * 6f;
	}

	/**
	 * The share of whole that part makes, as degrees of a full circle; 0 when whole is 0.
	 */
	public static float getAngle(int part, int whole)
	{
		if (whole == 0)
		{
			return 0;
		}
		return 360f * part / whole;
	}

	/**
	 * The index of the difficulty value nearest to the given one (the lower index on a tie).
	 */
	public static int getColorIndex(float difficulty)
	{
		int index = 0;
		float best = Math.abs(DIFFICULTIES[0] - difficulty);
		for (int i = 1; i < DIFFICULTIES.length; i++)
		{
			float distance = Math.abs(DIFFICULTIES[i] - difficulty);
			if (distance < best)
			{
				best = distance;
				index = i;
			}
		}
		return index;
	}

	/**
	 * Date and time in the device's locale.
	 */
	public static String getFormattedDate(long millis)
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
	}

	/**
	 * The array's items one per line; when numbered, each line starts with its number ("1. ").
	 */
	public static String getArrayAsString(Context context, int arrayId, boolean numbered)
	{
		String[] items = context.getResources().getStringArray(arrayId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
			{
				sb.append('\n');
			}
			if (numbered)
			{
				sb.append(i + 1).append(". ");
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isPackageInstalled(String packageName, Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static void showOKDialog(Activity activity, int title, int message)
	{
		showOKDialog(activity, title, activity.getString(message));
	}

	public static void showOKDialog(Activity activity, int title, String message)
	{
		if (activity == null || activity.isFinishing())
		{
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Offers the device's accounts whose names are e-mail addresses, plus a field to type one. OK
	 * hands the typed address (or else the checked one) and the purpose to the listener; with no
	 * valid address a toast asks for one and nothing is selected.
	 */
	public static void showNonGoogleEmails(final Activity activity, final AccountSelectedInterface listener, final int purpose)
	{
		ArrayList<String> emails = new ArrayList<String>();
		for (Account account : AccountManager.get(activity).getAccounts())
		{
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name))
			{
				emails.add(account.name);
			}
		}

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, 0);
		final RadioGroup group = new RadioGroup(activity);
		for (String email : emails)
		{
			RadioButton button = new RadioButton(activity);
			button.setId(View.generateViewId());
			button.setText(email);
			group.addView(button);
		}
		if (emails.size() == 1)
		{
			group.check(group.getChildAt(0).getId());
		}
		layout.addView(group);
		final EditText editText = new EditText(activity);
		editText.setHint(R.string.account);
		editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(editText);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				if (checkedId != -1)
				{
					editText.setText("");
				}
			}
		});

		new AlertDialog.Builder(activity).setTitle(R.string.pick_account).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String account = editText.getText().toString().trim();
						if ("".equals(account) && group.getCheckedRadioButtonId() != -1)
						{
							account = ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
						}
						dialog.dismiss();
						if (!Patterns.EMAIL_ADDRESS.matcher(account).matches())
						{
							Toast.makeText(activity, R.string.email_account_necessary, Toast.LENGTH_LONG).show();
						}
						else
						{
							listener.accountSelected(account, purpose);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * The design's image, name, author and link; the link and the facerepo note open their pages.
	 */
	public static void showWatchInfoDialog(final Activity activity, final Theme theme, boolean landscape)
	{
		View view = activity.getLayoutInflater().inflate(landscape ? R.layout.dialog_watch_copyright_land : R.layout.dialog_watch_copyright, null);
		final String link = theme.watchLink != 0 ? activity.getString(theme.watchLink) : null;
		View.OnClickListener openLink = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (link != null)
				{
					goToURL(activity, link);
				}
			}
		};
		ImageView image = (ImageView) view.findViewById(R.id.i_watch);
		if (image != null && theme.watchImage != 0)
		{
			image.setImageResource(theme.watchImage);
			image.setOnClickListener(openLink);
		}
		TextView name = (TextView) view.findViewById(R.id.t_name);
		if (name != null && theme.watchName != 0)
		{
			name.setText(theme.watchName);
		}
		TextView author = (TextView) view.findViewById(R.id.t_author);
		if (author != null && theme.watchAuthor != 0)
		{
			author.setText(theme.watchAuthor);
		}
		TextView linkText = (TextView) view.findViewById(R.id.t_description);
		if (linkText != null)
		{
			linkText.setText(link);
			linkText.setOnClickListener(openLink);
		}
		View.OnClickListener openFacerepo = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToURL(activity, activity.getString(R.string.facerepo_url));
			}
		};
		View facerepoIcon = view.findViewById(R.id.i_facerepo);
		View facerepoText = view.findViewById(R.id.t_facerepo_text);
		if (facerepoIcon != null)
		{
			facerepoIcon.setVisibility(theme.showFacerepoInfo ? View.VISIBLE : View.GONE);
			facerepoIcon.setOnClickListener(openFacerepo);
		}
		if (facerepoText != null)
		{
			facerepoText.setVisibility(theme.showFacerepoInfo ? View.VISIBLE : View.GONE);
			facerepoText.setOnClickListener(openFacerepo);
		}
		new AlertDialog.Builder(activity).setView(view)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Opens the address in a viewer; outside an Activity the intent starts a new task.
	 */
	public static void goToURL(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startOutside(context, intent);
	}

	/**
	 * The app's page in the store it is built for (Constants.STORE).
	 */
	public static String getAppURL(Context context)
	{
		switch (Constants.STORE)
		{
			case Constants.GOOGLE_PLAY:
				return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
			case Constants.AMAZON:
				return context.getString(R.string.amazon_url);
			default:
				return context.getString(R.string.other_store_url);
		}
	}

	public static void shareThis(Context context, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startOutside(context, Intent.createChooser(intent, context.getString(R.string.share)));
	}

	public static void emailMe(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		startOutside(context, intent);
	}

	public static void showMoreApps(Context context)
	{
		goToURL(context, context.getString(R.string.google_play_homepage));
	}

	/**
	 * Offers the full version; the upgrade button only opens its store page.
	 */
	public static void showBuyDialog(final Activity activity, int title, int message)
	{
		if (activity == null || activity.isFinishing())
		{
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						buyFullVersion(activity);
					}
				}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Analytics.upgradeCancelled();
					}
				}).create().show();
	}

	/**
	 * Opens the full version's store page. Nothing is unlocked here.
	 */
	public static void buyFullVersion(Context context)
	{
		goToURL(context, context.getString(Constants.STORE == Constants.AMAZON ? R.string.full_version_url_amazon : R.string.full_version_url_google));
	}

	/**
	 * Writes the content into fileName in the app's external files folder (or its cache folder)
	 * and offers it to other apps.
	 */
	public static void sendFile(Activity activity, String fileName, String content)
	{
		File dir = activity.getExternalFilesDir(null);
		if (dir == null)
		{
			dir = activity.getCacheDir();
		}
		File file = new File(dir, fileName);
		try
		{
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(content);
			writer.close();
		}
		catch (IOException e)
		{
			Log.e(Constants.tag, "unable to write " + file, e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startOutside(activity, Intent.createChooser(intent, activity.getString(R.string.action_share_training)));
	}

	/**
	 * The string's UTF-8 bytes deflated, as SettingsFragment.backupByDeflation does.
	 */
	public static byte[] compress(String data) throws IOException
	{
		byte[] input = data.getBytes("UTF-8");
		Deflater deflater = new Deflater();
		deflater.setInput(input);
		deflater.finish();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
		byte[] buf = new byte[8192];
		while (!deflater.finished())
		{
			int count = deflater.deflate(buf);
			baos.write(buf, 0, count);
		}
		deflater.end();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * After a weight change, recomputes every training's kcal from its intervals with the formula
	 * TrainingActivity.onPause uses, and stores it.
	 */
	public static void calculateNewEnergyExpenditure(Context context)
	{
		float weight = Prefs.getUserWeightFloat(context);
		ArrayList<DBTraining> trainings = DB.getTrainings(context);
		if (trainings == null)
		{
			return;
		}
		for (DBTraining training : trainings)
		{
			ArrayList<Interval> intervals = DB.getIntervals(context, training.getId());
			float kcal = 0;
			if (intervals != null)
			{
				for (Interval interval : intervals)
				{
					kcal += interval.getDifficulty() * 3.5f * weight / 200f * (interval.getTotal() / 60f);
				}
			}
			DB.updateTraining(context, new DBTraining(training.getId(), training.getWebId(), training.getName(), training.getUserId(),
					training.isDownloaded(), training.getTotal(), (int) kcal, training.getLastUsed()));
		}
		Toast.makeText(context, R.string.new_energy_expenditure_calculated, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts the intent, adding FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
	 */
	private static void startOutside(Context context, Intent intent)
	{
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(Constants.tag, "no activity for " + intent, e);
		}
	}
}
