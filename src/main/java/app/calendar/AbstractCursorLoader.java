package app.calendar;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

public abstract class AbstractCursorLoader extends AsyncTaskLoader {
  public Cursor cursor;
  public Loader<Cursor>.ForceLoadContentObserver observer =
		  new Loader.ForceLoadContentObserver();

  /**
   Constructor.
   @param context Context
   */
	public AbstractCursorLoader(Context context) {
		super(context);
	}

  @Override
	public void deliverResult(Object data) {
    deliverResult((Cursor)data);
  }

	public void deliverResult(Cursor cursor) {
		if(isReset()) {
			// Loader was reset; discard the result
			closeCursor(cursor);
			return;
		}

		// The old cursor is closed only after the new one is delivered, so clients never hold a
		// closed cursor; redelivering the same instance keeps it open.
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;
		if(isStarted()) {
			super.deliverResult(cursor);
		}
		if(oldCursor != null && oldCursor != cursor) {
			closeCursor(oldCursor);
		}
	}

  /**
   Closes cursor
   @param cursor Cursor
  */
	public final void closeCursor(Cursor cursor) {
		if(!(cursor == null || cursor.isClosed())) {
			cursor.close();
		}
	}

  /**
   Query cursor
   @return Cursor
  */
	public abstract Cursor queryCursor();

  @Override
	public Object loadInBackground() {
		Cursor cursor = queryCursor();
		// Ensure cursor window fill
		if(cursor != null) {
			cursor.getCount();
			// Content changes then trigger a reload through the loader's observer.
			cursor.registerContentObserver(observer);
		}
		return cursor;
	}

  @Override
	public void onCanceled(Object cursor) {
		super.onCanceled((Cursor)cursor);
		// Canceled results are never delivered, so they must be closed here.
		closeCursor((Cursor)cursor);
	}

  @Override
	public void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		cancelLoad();

		if(cursor != null) {
			closeCursor(cursor);
			cursor = null;
		}
	}

  @Override
	public void onStartLoading() {
		if(cursor != null) {
			deliverResult(cursor);
		}
		// Reloads if data changed while stopped or nothing is cached yet.
		if(takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

  @Override
	public void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
}
