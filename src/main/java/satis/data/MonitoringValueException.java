/*
 * Checked exception with a message, thrown by MetricValue when text fails to parse as a number.
 */
package satis.data;

public class MonitoringValueException extends Exception {
	public  MonitoringValueException(String message)
	{
		super(message);
	}
}
