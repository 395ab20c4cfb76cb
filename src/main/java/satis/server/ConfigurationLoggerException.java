package satis.server;

/**
 * Checked exception carrying only message text from a failed history insert.
 */
public class ConfigurationLoggerException extends Exception
{
    /**
     * Метод-конструктор.
     * @param msg текст сообщения.
     */
    public ConfigurationLoggerException(String msg)
    {
        super(msg);
    }
}
