/*
 * Handles the popup menu of one catalogue row in ImportDictionariesActivity. Download disables the
 * row's name, description and menu views, marks its position false in enabledDictionaries and
 * starts the import. Every other item does nothing, and the method returns true either way.
 */
package app.cyderen.listeners;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.calvotix.cyderen.R;
import com.calvotix.cyderen.activities.ImportDictionariesActivity;

public class ImportDictionaryMenuListener implements PopupMenu.OnMenuItemClickListener {

	public final ImportDictionariesActivity activity;
	public final View itemView;
	public final int position;

	public ImportDictionaryMenuListener(ImportDictionariesActivity activity, View itemView, int position) {
		this.activity = activity;
		this.itemView = itemView;
		this.position = position;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		 switch (item.getItemId()) {
		   case R.id.download:
			   // Disable list item
			   ((View) itemView.getParent()).findViewById(R.id.nameTextView).setEnabled(false);
			   ((View) itemView.getParent()).findViewById(R.id.descriptionTextView).setEnabled(false);
			   ((View) itemView.getParent()).findViewById(R.id.showMenu).setEnabled(false);
			   // Stores the disabled state by list position in the activity.
			   activity.enabledDictionaries.set(position, false);
			   ImportDictionariesActivity.importDictionary(activity, position);
		    return true;
		   default:
		    return true;
		  }
	}
}
