package satis.messaging;

import java.io.Serializable;

/**
 * Пакет, который пеесылает (сервер) и анализирует (клиент) пинг запрос Если пакет в очереди, считается,
 * что очередь в порядке.
 */
public class PingMessage implements Message, Serializable {

    public PingMessage(String sender) {
        this.sender = sender;
    }

    /** Максимальный позможный - больше нет */
    @Override
    public int getPriority() {
        // 20, the same as ExceptionMessage. setPriority ignores its argument, so this cannot be
        // lowered.
        return Message.MAX_PRIORITY * 2;
    }

    @Override
    public String getSender() {
        return sender;
    }

    /**
     * The constructor always overwrites this default, even with null.
     */
    String sender = "n/a";

    /** Не используется */
    @Override
    public String getProp() {
        // Always null, so code that reads getProp must allow null here.
        return null;
    }

    @Override
    public void setProp(String str) {

    }

    /** Не используется */
    @Override
    public void setPriority(int priority) {
    }
}
