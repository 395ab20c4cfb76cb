/*
 * Remote contract with one operation that takes no arguments and returns nothing.
 */
package task.updatetree;

public interface UpdateTree {
	void doUpdate();
}
