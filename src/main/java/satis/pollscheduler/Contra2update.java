/*
 * Queue entry for a node awaiting update, holding its node id, the time it was queued and a
 * lastSpam value; equality compares node ids only.
 */
package satis.pollscheduler;

class Contra2update{
	long nodeID;
	long time; //when put to update queue
	long lastSpam = 0;

	Contra2update(long id, long t){
		time = t;
		nodeID = id;
	}

	public boolean equals(Object obj){
		if(obj instanceof Contra2update){
			Contra2update cu = (Contra2update)obj;
			if(nodeID == cu.nodeID) return true;
			else return false;
		}else return super.equals(obj);
	}
}
