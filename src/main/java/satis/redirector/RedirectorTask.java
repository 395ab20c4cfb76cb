package satis.redirector;

/**
 * A send keyed by the id of its node: RedirectorExecuter runs the tasks of one id one after
 * another.
 */
public class RedirectorTask implements Runnable {

	private Object id;
	private Runnable task;

	public RedirectorTask(Object id, Runnable task) {
		this.id = id;
		this.task = task;
	}

	public Object getId() {
		return id;
	}

	public void run() {
		task.run();
	}
}
