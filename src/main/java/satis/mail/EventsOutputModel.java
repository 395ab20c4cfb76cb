/*
 * Turns an EventTableModel into per-cell text, background colour and alignment words for output.
 * Each call fetches the row's Event from the model and, for text, picks the field by the column's
 * identifier. Timestamps are formatted through one shared Date per instance and one static
 * SimpleDateFormat.
 */
package satis.mail;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingConstants;

import satis.clientfe.Event;
import satis.clientfe.server.TreeTypes;

public class EventsOutputModel {

	private EventTableModel model;

	public EventsOutputModel(EventTableModel model) {
		this.model = model;
	}

	public String getTableName() {
		return null;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public Color getBColor(int r, int c) {
		Event event = (Event) model.getValueAt(r, c);
		// The colour depends only on the Event, so every cell in a row gets the same background.
		return getSeverityColor(event.getSeverity());
	}

	public static final Color getSeverityColor(int severity) {
		// Severities at or above Event._CLEAR use Event's own colour; anything lower is drawn grey
		// (150,150,150).
		if (severity >= Event._CLEAR) {
			return Event.getColor(severity);
		} else {
			return new Color(150, 150, 150);
		}
	}

	public String getAlignment(int r, int c) {
		// Maps the model's Swing alignment constant to a word; a constant outside the three cases
		// falls back to "left".
		switch (model.getAlignment(c)) {
		case SwingConstants.LEFT:
			return "left";
		case SwingConstants.RIGHT:
			return "right";
		case SwingConstants.CENTER:
			return "center";
		}
		return "left";
	}

	public static final String LEFT = "left";
	public static final String RIGHT = "right";
	public static final String CENTER = "center";

	/**
	 * This one Date object is reset by each timestamp branch of getValue before formatting,
	 * instead of a new Date being made per cell.
	 */
	private Date date = new Date();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");

	public static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	public String getValue(String format, int r, int c) {
		Event event = (Event) model.getValueAt(r, c);
		String columnID = model.getColumnID(c);

		if (columnID.equals(EventTableModel.TELEPORT)) {
			return event.getLocationName();
		} else if (columnID.equals(EventTableModel.NAME)) {
			return event.getLogicalName();
		} else if (columnID.equals(EventTableModel.TYPE)) {
			return TreeTypes.getTypeName(event.getModel());
		} else if (columnID.equals(EventTableModel.TIME)) {
			// A null or zero timestamp gives an empty string; any other value is taken as epoch
			// milliseconds and printed as dd.MM.yyyy HH:mm:ss.
			if (event.getTime() != null && event.getTime() != 0l) {
				date.setTime(event.getTime());
				return getDateFormat().format(date);
			} else {
				return "";
			}
		} else if (columnID.equals(EventTableModel.TIMEUP)) {

			if (event.getTimeUp() != null && event.getTimeUp() != 0l) {
				date.setTime(event.getTimeUp());
				return getDateFormat().format(date);
			} else {
				return "";
			}
		} else if (columnID.equals(EventTableModel.TIMEDOWN)) {
			if (event.getTimeDown() != null && event.getTimeDown() != 0l) {
				date.setTime(event.getTimeDown());
				return getDateFormat().format(date);
			} else {
				return "";
			}
		} else if (columnID.equals(EventTableModel.ISALARM)) {
			// The alarm flag is rendered as "Yes" or "No".
			return event.isAlarm() ? "Yes" : "No";
		} else if (columnID.equals(EventTableModel.CATEGORY)) {
			return event.getCategory();
		} else if (columnID.equals(EventTableModel.MESSAGE)) {
			return event.getMessage();
		} else if (columnID.equals(EventTableModel.SENDER)) {
			return event.getSender();
		} else {
			// Any column identifier not matched above yields "...".
			return "...";
		}
	}

}
