/*
 * Adds start and stop for the service life-cycle to the VirtualStorageProxy operations, plus
 * findParentObject, which answers with a LogicalNodesConf.
 */
package satis.clientfe.virtualstorage;

import satis.clienttree.LogicalNodesConf;

/**
 * Management interface of the VirtualStore service (satis.tree:service=VirtualStorege).
 */
public interface VirtualStoreMBean extends VirtualStorageProxy {

	public void start();

	public void stop();

	public LogicalNodesConf findParentObject(VirtualLogicalObject logical, int systemtype, int type, String groupName);
}
