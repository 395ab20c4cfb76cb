/*
 * Asks the cluster's PollStarter MBean to run updateController for one address id, with false as
 * the second argument. Any failure is only printed.
 */
package satis.clienttree;

import javax.management.ObjectName;

import satis.server.ClusterHelper;

public class AddrSender {

	
public void sendAsync(Long addrID){
		
        try {
        	ObjectName mbeanName = new ObjectName("satis.poll:service=PollStarter");
			Object[] args = new Object[] { addrID, false };
			String[] sig = new String[] { "java.lang.Long", "boolean" };
			ClusterHelper.invoke(mbeanName, "updateController", args, sig);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
}
