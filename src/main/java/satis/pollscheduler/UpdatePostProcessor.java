package satis.pollscheduler;

/**
 * Takes the controllers an UpdateThread could not update (UpdateScheduler puts them in its queue
 * for bad controllers).
 */
public interface UpdatePostProcessor {
	void contraIsBad(Contra2update c2u);
}
