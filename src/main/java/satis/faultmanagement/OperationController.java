package satis.faultmanagement;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Controller of the operation, 
 * each OperationController object used by different classes as sign about operation is done or not, and if
 * yes - is it succeeded or not.
 *
 */


public class OperationController {
	private CountDownLatch cdl;
	private boolean stop = false;
	private volatile boolean isOK = false;
	private int operationRes = 0;
	public int getOperationRes() {
		return operationRes;
	}

	public void setOperationRes(int operationRes) {
		this.operationRes = operationRes;
	}

	/**
	 * The count is how many countDown calls are needed before isDone returns true; zero means done
	 * at once, and a negative count makes CountDownLatch throw.
	 */
	public OperationController(int cnt){
		cdl = new CountDownLatch(cnt);
	}
	

	public void await() throws InterruptedException{
		cdl.await();
	}
	
	/**
	 * The latch's timeout result is dropped, so callers check isDone afterwards.
	 */
	public void await(long timeout, TimeUnit unit) throws InterruptedException{
		cdl.await(timeout, unit);
	}
	
	public boolean isDone(){
		if (cdl.getCount() == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Needs both the count at zero and a call to succeed(), in either order.
	 */
	public boolean isSucceeded(){
		if (cdl.getCount() == 0 && isOK){
			return true;
		}
		return false;
	}
	
	public boolean _isOK(){
		return isOK;
	}
	
	public void succeed(){
		isOK = true;
	}
	
	public void countDown(){
		cdl.countDown();
	}

	public void stop() {
		this.stop = true;
	}

	public boolean isStopped() {
		return stop;
	}

}
