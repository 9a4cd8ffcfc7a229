package com.lanrerel.db;

import com.lanrerel.calendar.HourFormat;
import com.lanrerel.math.DataMap;
import com.lanrerel.math.DataPoint;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.table.FormattedCellRenderer;
import com.lanrerel.util.table.TableCustomizer;
import com.lanrerel.util.table.TableUtils;

import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * This class collects information about method calls to a database class store.
 * You need to register a new {@link DBStoreProfiler} to a database by
 * invoking {@link Database#addStoreListener(DBStoreListener)}.
 * 
 */
public class DBStoreProfiler implements DBStoreListener {

	/**
	 * Table model with one row per profiled class and method pair. Rows are collected only in the
	 * constructor, so calls profiled afterwards add no rows until a new model is created.
	 */
	public static class ProfileModel extends AbstractTableModel implements
			TableCustomizer {
		private static final long serialVersionUID = -3123033206252400668L;

		/**
		 * Parallel lists: the same index in types, methods and dps describes one row, so all three
		 * must always grow together.
		 */
		private final ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		private final ArrayList<String> methods = new ArrayList<String>();
		private final ArrayList<DataPoint> dps = new ArrayList<DataPoint>();

		public ProfileModel(DBStoreProfiler profiler) {
			synchronized (profiler) {
				for (Class<?> type : profiler.getAvailableProfileClasses()) {
					DataMap<String> profile = profiler.getProfile(type);
					for (Map.Entry<String, DataPoint> me : profile.getView().entrySet()) {
						types.add(type);
						methods.add(me.getKey());
						dps.add(me.getValue());
					}
				}
			}
		}

		@Override
		public int getRowCount() {
			return types.size();
		}

		@Override
		public int getColumnCount() {
			// Must match the eight cases handled in getColumnClass, getColumnName and getValueAt;
			// any other column index throws IllegalArgumentException.
			return 8;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case 0:
				return Class.class;
			case 1:
				return DBClassStore.DBMethod.class;
			case 2:
				return Integer.class;
			case 3:
				return Long.class;
			case 4:
				return Long.class;
			case 5:
				return Long.class;
			case 6:
				return Double.class;
			case 7:
				return Double.class;
			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "class";
			case 1:
				return "method";
			case 2:
				return "count";
			case 3:
				return "sum";
			case 4:
				return "min";
			case 5:
				return "max";
			case 6:
				return "average";
			case 7:
				return "deviation";
			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0:
				return types.get(row);
			case 1:
				return methods.get(row);
			case 2:
				return dps.get(row).getCount();
			case 3:
				// Sum, min and max are shown as whole milliseconds, matching the long values
				// recorded by profileCall.
				return dps.get(row).getSum().longValue();
			case 4:
				return dps.get(row).getMin().longValue();
			case 5:
				return dps.get(row).getMax().longValue();
			case 6:
				return dps.get(row).getAverage();
			case 7:
				return dps.get(row).getStandardDeviation();
			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public void applyStyle(JTable table) throws IllegalArgumentException {
			// Refuses any table whose model Misc.unwrap does not resolve to a ProfileModel,
			// because the renderers below assume this model's eight-column layout.
			if (Misc.unwrap(table.getModel(), ProfileModel.class) == null) {
				throw new IllegalArgumentException();
			}

			Format cformat = FormattedCellRenderer
					.toFormat(new PatternExtractor<Object, String>() {
						@Override
						public String extractPattern(Object obj) {
							// The cast holds because column 0 only ever contains Class objects.
							return Misc.getSimpleTypeName((Class<?>) obj);
						}
					});

			TableColumnModel cm = table.getColumnModel();
			cm.getColumn(0).setCellRenderer(
					new FormattedCellRenderer(cformat,
							new FormattedCellRenderer.ToStringFormat()));
			cm.getColumn(1).setCellRenderer(TableUtils.getToolTipRenderer());
			cm.getColumn(2).setCellRenderer(
					new FormattedCellRenderer(NumberFormat.getIntegerInstance()));
			FormattedCellRenderer lrenderer = new FormattedCellRenderer(NumberFormat.getIntegerInstance(),
					new HourFormat(true), 4);
			// Columns 3 to 5 (sum, min, max) share one renderer, and columns 6 and 7 (average,
			// deviation) share another.
			for (int c = 3; c <= 5; c++) {
				cm.getColumn(c).setCellRenderer(lrenderer);
			}
			FormattedCellRenderer drenderer = new FormattedCellRenderer(NumberFormat.getInstance(),
					new HourFormat(true), 4);
			for (int c = 6; c <= 7; c++) {
				cm.getColumn(c).setCellRenderer(drenderer);
			}

		}

	}

	/**
	 * Per-method timings keyed by the entry class of the store. Guarded by this profiler's lock.
	 */
	private Map<Class<?>, DataMap<String>> data = new HashMap<Class<?>, DataMap<String>>();

	/**
	 * Instances are created only by addNewProfiler and obtainProfiler, so every profiler is
	 * registered with a database as it is created.
	 */
	private DBStoreProfiler() {
		// private access only
	}

	public synchronized void clear() {
		data.clear();
	}

	public synchronized Class<?>[] getAvailableProfileClasses() {
		// Returns a copy taken under the lock, so callers can iterate it while further calls are
		// being profiled.
		return data.keySet().toArray(new Class[data.size()]);
	}

	/**
	 * Returns the profile collected for the specified class. For each method
	 * that is executed for the specified type a {@code DataPoint} is recorded.
	 * The {@code DataPoint} contains the sum of milliseconds it took to execute
	 * the methods.
	 * 
	 * @param type
	 *            the class in the database
	 * @return the profiled data
	 */
	public synchronized DataMap<String> getProfile(Class<?> type) {
		// Returns null for a type for which no call has been recorded yet or since clear().
		return data.get(type);
	}

	/**
	 * Creates the profile for an entry class on its first call, then adds the time under the
	 * method name. The parameter does not affect what is recorded.
	 */
	protected synchronized void profileCall(long timeTaken,
			DBClassStore<?> store, String method, Object parameter) {
		DataMap<String> storeProfile = data.get(store.getEntryClass());
		if (storeProfile == null) {
			storeProfile = new DataMap<String>();
			data.put(store.getEntryClass(), storeProfile);
		}
		storeProfile.add(method, timeTaken);
	}

	@Override
	public void databaseUpdated(DBUpdateEvent event, long timeTaken)
			throws DBVetoException {
		// Updates, read accesses and fetches all feed the same per-method data, keyed by method
		// name.
		profileCall(timeTaken, event.getSource(), event.getType()
				.getMethodName(), event.getParameter());
	}

	@Override
	public void databaseAccessed(DBClassStore<?> dbstore,
			DBClassStore.DBMethod method, Object parameter, long timeTaken) {
		profileCall(timeTaken, dbstore, method.getMethodName(), parameter);
	}

	/**
	 * Neither preparation nor errors are timed, so failed calls add nothing to the profile.
	 */
	@Override
	public synchronized void prepareDatabaseCall(DBClassStore<?> dbstore,
			DBClassStore.DBMethod method, Object parameter) throws DBVetoException {
	}

	@Override
	public void databaseError(DBClassStore<?> dbstore, Throwable t,
			DBClassStore.DBMethod method, Object parameter) {
	}

	@Override
	public void fetchCall(DBClassStore<?> store,
			DBEnumeration<?> e, String method, long timeTaken) {
		profileCall(timeTaken, store, method, null);
	}

	/**
	 * Returns the total time in milliseconds that was profiled. If
	 * {@code method} is {@code null} the time will also include all methods of
	 * the specified type.
	 * 
	 * @param type
	 *            the profiled databaseclass or {@code null}
	 * @param method
	 *            the database method in the profiled database class or
	 *            {@code null}
	 * @return the total time profiled in milliseconds
	 */
	public long getTotalTime(Class<?> type, String method) {
		// A null type sums over every profiled class. A null method sums over all methods of each
		// class.
		if (type != null) {
			return getTotalTimeOfType(type, method);
		}
		long time = 0;
		for (Class<?> t : getAvailableProfileClasses()) {
			time += getTotalTimeOfType(t, method);
		}
		return time;
	}

	private long getTotalTimeOfType(Class<?> type, String method) {
		long time = 0;
		DataMap<String> profile = getProfile(type);
		if (profile != null) {
			if (method == null) {
				time += profile.getValueForAll().getSum().longValue();
			} else {
				time += profile.getValue(method).getSum().longValue();
			}
		}
		return time;
	}

	public ProfileModel createTableModel() {
		return new ProfileModel(this);
	}

	/**
	 * Adds a new profiler to the database.
	 * 
	 * @param db
	 *            where the profiler is added
	 * @return the profiler that was added
	 */
	public static DBStoreProfiler addNewProfiler(Database<?> db) {
		// Always registers a new profiler, even if the database already has one.
		DBStoreProfiler profiler = new DBStoreProfiler();
		db.addStoreListener(profiler);
		return profiler;
	}

	/**
	 * Returns the profiler that is registered with the specified
	 * <code>Database</code>.
	 * 
	 * @param db
	 *            where the profiler should be
	 * @return the profiler if one exists or {@code null}
	 */
	public static DBStoreProfiler getProfiler(Database<?> db) {
		// Returns the first profiler in the database's listener order when several are registered.
		for (DBStoreListener listener : db.getStoreListeners()) {
			if (listener instanceof DBStoreProfiler) {
				return (DBStoreProfiler) listener;
			}
		}
		return null;
	}

	/**
	 * Searches for a {@code DBStoreProfiler} associated with the specified
	 * {@code Database} and returns it. If there is no such listener it is added
	 * to the database.
	 * 
	 * @param db
	 *            where the profiler is expected
	 * @return the profiler that already existed or a new profiler that was
	 *         created and added to the database
	 */
	public static synchronized DBStoreProfiler obtainProfiler(Database<?> db) {
		// Holding the class lock keeps two concurrent obtainProfiler calls from both adding a
		// profiler. addNewProfiler does not take this lock.
		DBStoreProfiler profiler = getProfiler(db);
		if (profiler == null) {
			profiler = new DBStoreProfiler();
			db.addStoreListener(profiler);
		}
		return profiler;
	}

}
