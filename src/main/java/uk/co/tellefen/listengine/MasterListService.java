/*
 * Builds the shared item list held by AppContextProvider, and fills it in on background threads.
 * The boolean extras of each intent choose whether to create the list, restart filling it, or
 * change the running threads' priority. CreateListRunnable builds the list once from the database
 * and then starts PopulateListRunnable. PopulateListRunnable loads the items at position 3 and
 * then stops the service with the latest startId.
 */
package uk.co.tellefen.listengine;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MasterListService extends Service {

	private Thread createThread;
	private Thread populateThread;
	/**
	 * Each start command overwrites this value. stopSelf(startId) stops the service only if no
	 * newer start has arrived since that id was issued.
	 */
	private int startId;
	private int priority = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initialize();
		this.startId = startId;
		startWork(intent);
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until another start command comes.
		return START_NOT_STICKY;
	}

	private void startWork(Intent workIntent) {
		if (workIntent != null) {
			// Both extras default to true, so an intent without them creates the list. CREATELIST
			// false alone restarts population, and both false only change thread priorities.
			if (workIntent.getBooleanExtra("CREATELIST", true)) {
				createThread = new Thread(new CreateListRunnable());
				createThread.start();
			} else {
				if (workIntent.getBooleanExtra("POPULATELIST", true)) {
					stopPopulateThread();
					populateThread = new Thread(new PopulateListRunnable());
					populateThread.start();
				} else {
					if (createThread != null) {
						// PRIORITY defaults to 5. Thread.setPriority accepts 1 to 10 and throws
						// for values outside that range.
						createThread.setPriority(workIntent.getIntExtra("PRIORITY", 5));
					}
					if (populateThread != null) {
						populateThread.setPriority(workIntent.getIntExtra("PRIORITY", 5));
					}
				}
			}
		} else {
			createThread = new Thread(new CreateListRunnable());
			createThread.start();
		}
	}

	private void stopPopulateThread() {
		if (populateThread != null) {
			// interrupt only sets a flag; the populate loop checks it before each item and stops
			// at the next check.
			populateThread.interrupt();
			populateThread = null;
		}
	}

	@Override
	public void onDestroy() {
		stopPopulateThread();
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	private void initialize() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private class PopulateListRunnable implements Runnable {

		@Override
		public void run() {
			
			Looper.prepare();
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

			if (AppContextProvider.getInstance().getBillingItems() != null) {

				ListDatabase db = new ListDatabase(
						getApplicationContext());
				AppUtils.openDatabase(db, null, null);
				Cursor child;
				try {
					for (PositionedItem masterItem : AppContextProvider.getInstance().getBillingItems()) {
						
						if (Thread.currentThread().isInterrupted()) {
							break; // out of for
						}

						// Only items at position 3 are loaded. Each is set to 1 while its row is
						// read, then to 2 with the loaded item. It goes back to 3 if no item came
						// back, the thread was interrupted, or reading failed.
						if (masterItem.getPosition() == 3) {
							masterItem.setPosition(1);
							ListItem loadedItem;
							child = db.queryItemWithChildCount(masterItem.getItem().getId());
							try {
								if (!Thread.currentThread().isInterrupted()) {
									if (child.moveToFirst()) {
										ArrayList<ListItem> collectedItems = new ArrayList<ListItem>();
										if (Thread.currentThread().isInterrupted()) {
											masterItem
											.setPosition(3);
											try {
												child.close();
											} catch (Exception closeError) {
												// ignored
											}
											break;
										}

										List<ListItem> listItems = DialogUtils.readListItems(
												getApplicationContext(),
												db, child, false, null, null);
										if (listItems.size() > 0) {
											loadedItem = listItems.get(0);
											masterItem.setItem(loadedItem);
											masterItem
											.setPosition(2);
										} else {
											masterItem
											.setPosition(3);
										}
									}
								} else {
									masterItem.setPosition(3);
								}
							} catch (Exception ioe) {
								// Error loading item: stop loading the remaining items
								masterItem.setPosition(3);
								try {
									child.close();
								} catch (Exception closeError) {
									// ignored
								}
								break;
							}
							child.close();
						}
					}
				} catch (SQLiteDatabaseCorruptException e) {
					e.printStackTrace();
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The database is closed after the loop, whether the loop finished, broke off, or
				// ended in a caught exception.
				db.closeDatabase();
			}
			
			List<PositionedItem> items = AppContextProvider.getInstance().getBillingItems();

			stopSelf(startId);

		}
	}

	private class CreateListRunnable implements Runnable {

		@Override
		public void run() {
			Looper.prepare();
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// The list is built only when none exists yet; otherwise this thread goes straight to
			// starting population.
			if (AppContextProvider.getInstance().getBillingItems() == null) {

				// A CopyOnWriteArrayList lets the populate thread iterate over a snapshot while
				// entries are added, with no ConcurrentModificationException. It is stored before
				// the rows are read.
				List<PositionedItem> items = new CopyOnWriteArrayList<PositionedItem>();
				AppContextProvider.getInstance().setBillingItems(items);
				ListDatabase db = new ListDatabase(getApplicationContext());
				AppUtils.openDatabase(db, null, null);
				Cursor c = db.getAllListItems();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Each row's _id and mmi_title are passed to DialogUtils.queueListItem.
					DialogUtils.queueListItem(
							c.getInt(c.getColumnIndex("_id")),
							c.getString(c
									.getColumnIndex("mmi_title")));
					c.moveToNext();
				}
				c.close();

				db.closeDatabase();
			}

			// Population starts after this step in both cases, whether the list was built just now
			// or already existed.
			populateThread = new Thread(new PopulateListRunnable());
			populateThread.start();
		}
	}


}
