/*
 * User group identified by its name, with flags and a severity string for mail and SMS
 * notification. It is the parent side of six one-to-many sets, each mapped by a field on the
 * child: config entries, logical roles, users, logical documents, emails and SMS entries. Every
 * set cascades removal in Hibernate and in the database, so deleting a group deletes all of its
 * dependent rows.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate =true,optimisticLock = OptimisticLockType.DIRTY)

@NamedQueries({
	// Returns every group. Its sets are not fetched up front, since one-to-many associations are
	// lazy by default.
	@NamedQuery(name = "GroupTable.getAllGroup",
	query = "select g from GroupTable g")
	})
public class GroupTable implements Serializable {

	private static final long serialVersionUID = -1285908592864290006L;
	// CascadeType.REMOVE deletes children loaded in the session, and OnDelete adds ON DELETE
	// CASCADE to the foreign key, which covers rows Hibernate never loaded.
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="group")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<GroupConfTable> getGroupConfTable() {
		return groupConfTable;
	}
	public void setGroupConfTable(Set<GroupConfTable> groupConfTable) {
		this.groupConfTable = groupConfTable;
	}
	// The group name is the primary key and the column that GroupConfTable, GroupEmails, GroupSms
	// and LogicalDocument join on, so renaming a group means rewriting those rows too.
	@Id
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="group")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<LogicalRoles> getLogicalRoles() {
		return logicalRoles;
	}
	public void setLogicalRoles(Set<LogicalRoles> logicalRoles) {
		this.logicalRoles = logicalRoles;
	}
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="groupTable")
	@OnDelete(action=OnDeleteAction.CASCADE)	
	public Set<UserTable> getUserTable() {
		return userTable;
	}
	public void setUserTable(Set<UserTable> userTable) {
		this.userTable = userTable;
	}
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="refToGroup")
	@OnDelete(action=OnDeleteAction.CASCADE)	
	public Set<LogicalDocument> getLogicalDocument() {
		return logicalDocument;
	}
	public void setLogicalDocument(Set<LogicalDocument> logicalDocument) {
		this.logicalDocument = logicalDocument;
	}

	// Boxed Boolean, so a row with no value reads as null, not false. Check for null before
	// unboxing.
	public Boolean getIsSendMail() {
		return isSendMail;
	}
	public void setIsSendMail(Boolean isSendMail) {
		this.isSendMail = isSendMail;
	}
	public Boolean getIsSendSms() {
		return isSendSms;
	}
	public void setIsSendSms(Boolean isSendSms) {
		this.isSendSms = isSendSms;
	}

	public String getSeveritys() {
		return severitys;
	}
	public void setSeveritys(String severitys) {
		this.severitys = severitys;
	}
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="group")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<GroupEmails> getGroupEmails() {
		return groupEmails;
	}
	public void setGroupEmails(Set<GroupEmails> groupEmails) {
		this.groupEmails = groupEmails;
	}
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="group")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<GroupSms> getGroupSms() {
		return groupSms;
	}
	public void setGroupSms(Set<GroupSms> groupSms) {
		this.groupSms = groupSms;
	}
	
	
	String groupName;
	Set<UserTable> userTable;
	Set<GroupConfTable> groupConfTable;
	Set<LogicalRoles> logicalRoles;
	Set<LogicalDocument> logicalDocument;
	
	String severitys;
	Boolean isSendMail;
	Set<GroupEmails> groupEmails;
	Boolean isSendSms;
	Set<GroupSms> groupSms;

}
