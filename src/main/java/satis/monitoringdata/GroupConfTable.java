/*
 * Stores configuration objects that belong to a user group. Each row has a generated ID, a name,
 * type, time and description, and the serialized object itself. The two named queries list a
 * group's entries, optionally filtered by type, as five-column rows that leave out the large
 * object. The group link is read-only, so setGroupName is what fixes the owning group.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.TableGenerator;

/**
 * IDs come from the hi column of the NODE_SEQUENCE_GENERATOR row whose id is "id". The initial
 * value is 100 and IDs are reserved two at a time, so one table update covers two new rows.
 */
@Entity
@TableGenerator(name="NODE_SEQUENCE", table="NODE_SEQUENCE_GENERATOR", pkColumnName="id", valueColumnName="hi",pkColumnValue="id",initialValue=100,allocationSize=2)
@NamedQueries({
	// Selecting single fields returns Object arrays in the order id, time, name, type, desc1, not
	// GroupConfTable entities, so callers index into each row.
	@NamedQuery(name = "GroupConfTable.getAllConfForGroup",
	query = "select g.id,g.time,g.name,g.type,g.desc1 from GroupConfTable g where g.groupName=:groupName"),
	@NamedQuery(name = "GroupConfTable.getAllConfForGroupByType",
	query = "select g.id,g.time,g.name,g.type,g.desc1 from GroupConfTable g where g.groupName=:groupName and g.type=:type")
	})
public class GroupConfTable implements Serializable{

	// insertable and updatable are false, so setGroup never changes the stored groupName.
	@ManyToOne
	@JoinColumns({@JoinColumn(name = "groupName", updatable=false,insertable=false)})	
	public GroupTable getGroup() {
		return group;
	}
	public void setGroup(GroupTable group) {
		this.group = group;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	private static final long serialVersionUID = 6347226743873310655L;
	
	// The object is kept as a LOB of its Java serialization. Lazy basic fetch lets the provider
	// put off reading it until getConfObject is called, where the provider supports that.
	@Lob
	@Basic(fetch=FetchType.LAZY)	
	public Serializable getConfObject() {
		return confObject;
	}
	public void setConfObject(Serializable confObject) {
		this.confObject = confObject;
	}
	public String getDesc1() {
		return desc1;
	}
	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE,generator="NODE_SEQUENCE")
    @Column(name="id", updatable = false)
    public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	Serializable  confObject;
	String name;
	String type;
	Long time;
	String  desc1;
	Long id;
	
	String groupName;
	GroupTable group;
}
