package satis.messaging.http;

import java.io.Serializable;

/**
 * What a client posts, serialized, to MsgClientConnectionServlet: a command (1 add consumer
 * [topic, user], 2 receive [id], 3 pong [id], 4 remove consumer [id]) and its arguments.
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private int command;
	private String[] argument;

	public Request(int command, String[] argument) {
		this.command = command;
		this.argument = argument;
	}

	public int getCommand() {
		return command;
	}

	public String[] getArgument() {
		return argument;
	}
}
