/*
 * Drives a list's multi-choice action mode for deleting intervals. Creating the mode inflates the
 * delete menu and an empty id list, and checking or unchecking rows adds or removes their ids. The
 * delete action removes each collected id from DB.TABLE_INTERVALS, and destroying the mode
 * discards the list. The checked-state callback needs the list, so it relies on onCreateActionMode
 * or onPrepareActionMode having run first.
 */
package sk.dorvaro.newintervaltimerad1.helper;

import android.app.Activity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.ArrayList;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.views.DynamicListView;

public class MultipleSelectionListener implements AbsListView.MultiChoiceModeListener
{
	DynamicListView lv;
	Activity context;
	ArrayList<Long> mCheckedItems;
	
	public MultipleSelectionListener(DynamicListView lv, Activity context)
	{
		this.lv = lv;
		this.context = context;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) 
	{
		Log.d(Constants.tag, "onItemCheckedStateChanged");

		lv.getCheckedItemCount();
		if (checked)
		{
			mCheckedItems.add(id);
		} 
		else
		{
			// The long argument boxes to Long and selects remove(Object), so this drops the first
			// matching id rather than the element at that index.
			mCheckedItems.remove(id);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	{
		Log.d(Constants.tag, "onCreateActionMode");
		MenuInflater inflater = context.getMenuInflater();
		inflater.inflate(R.menu.multiple_delete, menu);
		if (mCheckedItems == null) {
			mCheckedItems = new ArrayList<Long>();
		} 
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	{
		Log.d(Constants.tag, "onPrepareActionMode");
		if (mCheckedItems == null) {
			mCheckedItems = new ArrayList<Long>();
		} 
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	{
		Log.d(Constants.tag, "onActionItemClicked");
		// Only the delete item deletes rows; any other item still reaches mode.finish() below.
		if (item.getItemId() == R.id.action_delete)
		{
			for (int i = 0; i < mCheckedItems.size(); i++)
			{
				long id = mCheckedItems.get(i);
				DB.deleteEntry(context, DB.TABLE_INTERVALS, id);
			}
		}
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) 
	{
		Log.d(Constants.tag, "onDestroyActionMode");
		// Clearing the list makes the next onCreateActionMode start from an empty selection.
		mCheckedItems = null;
	}
}
