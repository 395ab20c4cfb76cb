/*
 * Swing table model over a list of Event objects in which each cell of a row returns that row's
 * whole Event. Column identifiers from ids tell renderers and EventsOutputModel which field to
 * show. Changes lock the list object, then fire the matching row events outside the lock.
 */
package satis.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import satis.clientfe.Event;

public class EventTableModel extends AbstractTableModel {

	public static final String TIMEUP = "TimeUp";
	public static final String TIMEDOWN = "TimeDown";
	public static final String ISALARM = "isAlarm";
	public static final String TELEPORT = "Teleport";
	public static final String TYPE = "Type";
	public static final String NAME = "Name";
	public static final String CATEGORY = "Category";
	public static final String MESSAGE = "Message";
	public static final String SENDER = "Sender";
	public static final String SOUND = "Sound";
	public static final String TIME = "Time";

	/**
	 * Column order: getColumnName, getColumnID and getColumnCount all read this array, so column c
	 * is ids[c]; TIME and SOUND are not among the columns.
	 */
	public static final String ids[] = { TIMEUP, TIMEDOWN, ISALARM, TELEPORT,
			TYPE, NAME, CATEGORY, MESSAGE, SENDER };

	private static HashMap<String, Integer> indexes = new HashMap<String, Integer>();

	static {
		indexes.put(TIMEUP, 13);
		indexes.put(TIMEDOWN, 14);
		indexes.put(ISALARM, 15);
		indexes.put(TELEPORT, 12);
		indexes.put(NAME, 1);
		indexes.put(TYPE, 10);
		indexes.put(CATEGORY, 7);
		indexes.put(MESSAGE, 9);
		indexes.put(SENDER, 8);
	}

	private List<Event> events;

	private int sortIndex;

	private String columnID;

	/**
	 * A null list becomes a new empty ArrayList; a non-null list is kept as given, so later
	 * changes the caller makes to it show up in the table.
	 */
	public EventTableModel(List<Event> events) {
		if (events == null) {
			events = new ArrayList<Event>();
		}

		this.events = events;
	}

	@Override
	public String getColumnName(int column) {
		return ids[column];
	}

	public EventTableModel() {
		this(null);
	}

	public List<Event> getAllEvents() {
		return events;
	}

	public void addEvent(int index, Event event) {
		synchronized (events) {
			events.add(index, event);
		}
		fireTableRowsInserted(index, index);
	}

	public void addEvent(Event event) {
		synchronized (events) {
			events.add(event);
		}
		// The appended row is the last one, so with five events after the add, row 4 is reported
		// as inserted.
		fireTableRowsInserted(events.size() - 1, events.size() - 1);
	}

	public void removeEvent(int index) {
		synchronized (events) {
			events.remove(index);
		}
		fireTableRowsDeleted(index, index);
	}

	/**
	 * Replaces the backing list with the given one and tells listeners that all data changed; the
	 * lock taken is the one on the previous list.
	 */
	public void setEvents(ArrayList events, boolean sort) {
		synchronized (this.events) {
			this.events = events;
		}
		fireTableDataChanged();
	}

	public int getColumnCount() {
		return ids.length;
	}

	public String getColumnID(int col) {
		return ids[col];
	}

	public int getRowCount() {
		if (events != null) {
			return events.size();
		}
		return 0;
	}

	public int getAlignment(int col) {
		// Column 3 is TELEPORT in ids, so only that column is centred.
		if (col == 3) {
			return SwingConstants.CENTER;
		}
		return SwingConstants.LEFT;
	}

	public Object getValueAt(int row, int col) {
		// A row past the end returns null instead of throwing; with three events, row 3 gives
		// null.
		if (row > events.size() - 1) {
			return null;
		}

		return events.get(row);

	}

	/**
	 * Nothing is stored; listeners are only told the cell changed, so they repaint it from the
	 * unchanged Event.
	 */
	public void setValueAt(Object v, int row, int col) {
		fireTableCellUpdated(row, col);
	}

	/**
	 * Every column reports Event as its class, so one renderer registered for Event draws all
	 * cells.
	 */
	public Class getColumnClass(int c) {
		return Event.class;
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
