/*
 * Remote contract for loading and saving user parameter data per object or per type, maintaining a
 * tree of parameter lists with their options, and reading the configuration change history of a
 * device.
 */
package satis.clientfe;

import java.util.List;
import java.util.Map;

import satis.parameter.ListTreeNode;
import satis.parameter.ObjectData;
import satis.parameter.Option;

public interface UserParameter 
{
	ObjectData getUserData(Long objectID);
	void saveUserData(Long objectID,ObjectData data, List toDelete);
	ObjectData getUserData(Integer typeID);
	void saveUserData(Integer typeID,ObjectData data,List toDelete);
	ListTreeNode addNode(ListTreeNode node);
	List<ListTreeNode> getListTree();
	void saveOption(Long id,List<Option> options,List<Option> delete);
	
	Map<String,String> getDeviceLogForUser(Long objectID,Long oper_time,String caller);
	List[] getDeviceLog(Long objectID);
}
