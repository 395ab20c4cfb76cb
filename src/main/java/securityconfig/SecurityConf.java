package securityconfig;

import java.util.Properties;
import java.util.Vector;

import satis.mail.GroupSettings;

/**
 * Contract only; the element type of each returned Vector is left to implementations, so callers
 * must cast.
 */
public interface SecurityConf
{
    public Vector<?> getGroups();
    
    public Vector<?> getRoles();
    
    public void addGroup(String name);
    
    public void addLogicalToGroup(Vector<?> ids, String group);
    
    public void addUser(String uid, String pwd, String fn, String ln, String alias);
    
    public void updateUser(String uid, String fn, String ln, String alias, String role);

    public void changePassword(String uid, String newpwd);
    
    public void deleteUser(String uid);
    
    public void deleteGroup(String name);
    
    /**
     * Takes the group name first and the ids second, the reverse of addLogicalToGroup.
     */
    public void RemoveLogicalFromGroup(String name, Vector<?> ids);
    
    public Vector<?> getLogicalIDForGroup(String name);
    
    public Vector<?> getUserForGroup(String name);
    
    public Properties getUserInfo(String uid);

    public void changeRole(String uid, String role);
    
    public void changeGroup(String uid, String group);
    
    public Vector<?> getSystemIDForGroup(String id);
    
    public void changeAlias(String uid, String alias);
    
    /**
     * Overloads the one-argument lookup; what n selects is set by the implementation.
     */
    public Vector<?> getLogicalIDForGroup(String id, int n);

    public void saveGroupSettings(GroupSettings gs);
    
    public GroupSettings getGroupSettings(String gs);
}
