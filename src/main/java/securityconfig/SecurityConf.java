/*
 * Declares the operations for administering users, groups and roles: adding and deleting accounts
 * and groups, changing a user's password, role, group or alias, and attaching or detaching logical
 * IDs to and from groups. It also stores and fetches per-group settings. Lookups return untyped
 * Vectors, so callers must know the element type.
 */
package securityconfig;

import java.util.Properties;
import java.util.Vector;

import satis.mail.GroupSettings;

public interface SecurityConf
{
    public Vector<?> getGroups();
    
    public Vector<?> getRoles();
    
    public void addGroup(String name);
    
    public void addLogicalToGroup(Vector<?> ids, String group);
    
    public void addUser(String uid, String pwd, String role, String group, String alias);
    
    public void updateUser(String uid, String password, String role, String group, String alias);

    public void changePassword(String uid, String newpwd);
    
    public void deleteUser(String uid);
    
    public void deleteGroup(String name);
    
    /**
     * The group name comes first and the IDs second, the reverse of addLogicalToGroup.
     */
    public void RemoveLogicalFromGroup(String name, Vector<?> ids);
    
    public Vector<?> getLogicalIDForGroup(String name);
    
    public Vector<?> getUserForGroup(String name);
    
    /**
     * User details come back as a Properties object, not a typed record.
     */
    public Properties getUserInfo(String uid);

    public void changeRole(String uid, String role);
    
    public void changeGroup(String uid, String group);
    
    public Vector<?> getSystemIDForGroup(String group);
    
    public void changeAlias(String uid, String alias);
    
    /**
     * Overloads the one-argument lookup.
     */
    public Vector<?> getLogicalIDForGroup(String group, int treeType);

    /**
     * Paired with getGroupSettings, which looks settings up by group name.
     */
    public void saveGroupSettings(GroupSettings gs);
    
    public GroupSettings getGroupSettings(String group);
}
