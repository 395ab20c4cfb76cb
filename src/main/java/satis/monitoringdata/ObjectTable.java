/*
 * Hibernate entity for a monitored object's current state: scalar status fields plus one-to-many
 * collections of its polling parameters, configuration rows, logical-tree nodes, roles, documents
 * and data groups. Because @Id sits on getNodeID, Hibernate maps the getters, so annotations go on
 * getters and persistence reads and writes through the accessors. With dynamicUpdate and DIRTY
 * optimistic locking, an UPDATE sets only changed columns and checks their old values, so two
 * sessions changing different columns do not conflict. The named queries load all objects, find
 * objects whose nodeID appears in no LogicalNodes row, and find model-2 objects by SystemConf rows
 * named 'Address' and 'HTTPPort'. findContollerByAddrAndPort joins systemConf twice so the address
 * and the port can match two different rows.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.Where;

/**
 * Содержит набор данных для текущего состояния объекта.
 */

@Entity
@org.hibernate.annotations.Entity( dynamicUpdate=true,
		optimisticLock=OptimisticLockType.DIRTY
)
@TableGenerator(name="NODE_SEQUENCE",
		table="NODE_SEQUENCE_GENERATOR",
		pkColumnName="id",
		valueColumnName="hi",
		pkColumnValue="id",
		initialValue=100,
		allocationSize=1
)
@NamedQueries({@NamedQuery(name="ObjectTable.selectAll",
		query="select o from ObjectTable o",
		fetchSize=1000
),@NamedQuery(name="ObjectTable.findAllForDelete",
		query="select o from ObjectTable o where "
			+"o.nodeID not in (select l.nodeID from LogicalNodes l)",
		fetchSize=1000
),@NamedQuery(name="ObjectTable.findContollerByAddr",
		query="select o from ObjectTable o,SystemConf s where "
			+"s.pk.name='Address' and s.value=:Address and s.pk.id=o.nodeID and o.model=2"
),@NamedQuery(name="ObjectTable.findContollerByAddrAndPort",
		query="select o from ObjectTable o inner join o.systemConf s1 inner join o.systemConf s2 "
			+" where o.model=2 and s1.pk.name='Address' and s1.value=:Address and s2.pk.name='HTTPPort' and s2.value=:Port"
)})
public class ObjectTable implements Serializable {
	private static final long serialVersionUID = -3371553580637062982L;
	// Null until persist, when the NODE_SEQUENCE table generator fills it in. The generator's
	// counter row is seeded at 100 and allocationSize 1 advances it by one per insert.
	// ParametersList declares the same table and counter row, so both entities draw ids from one
	// shared counter.
	Long nodeID;
	// Holds the 'model' column on its own, because modelType maps that column read-only; changing
	// the model means setting this number. The controller lookups match rows where it is 2.
	int model;
	String name;
	int status;
	int active;
	int severity;
	int type;
	int state;
	Set<PollingParam> pollingParam;
	Set<LogicalNodes> logicalNodes;
	Set<LogicalNodes> logicalNodesSystem;
	Set<SystemConf> systemConf;
	Set<DeviceConf> deviceConf;
	Set<ObjectRoles> roles;
	Set<ObjectDocument> objectDocuments;
	Types modelType;
	Types typeType;
	// Set when the object is constructed. When Hibernate loads a row, it calls the setters and
	// replaces this value, and stateTime below, with the stored ones.
	long creationTime=System.currentTimeMillis();
	// Works only because creationTime is declared above, so a new object starts with equal
	// creation and state times.
	long stateTime = creationTime;
	Set<DataGroup> dataGroups;
	
	
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	// Removal runs two ways: the session deletes the loaded children, and @OnDelete gives the
	// generated foreign key ON DELETE CASCADE for rows the session has not loaded. The same
	// pattern repeats on the other collections below.
	@OneToMany  (cascade={CascadeType.REMOVE},mappedBy="object")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<DeviceConf> getDeviceConf() {
		return deviceConf;
	}
	public void setDeviceConf(Set<DeviceConf> deviceConf) {
		this.deviceConf = deviceConf;
	}
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="objectTable")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<LogicalNodes> getLogicalNodes() {
		return logicalNodes;
	}
	public void setLogicalNodes(Set<LogicalNodes> logicalNodes) {
		this.logicalNodes = logicalNodes;
	}
	public int getModel() {
		return model;
	}
	public void setModel(int model) {
		this.model = model;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	// updatable=false keeps the generated key out of UPDATE statements, so changing nodeID on a
	// loaded object never rewrites the row's key.
	@Id @GeneratedValue(strategy=GenerationType.TABLE, generator="NODE_SEQUENCE")
	@Column(name="nodeID",updatable=false)
	public Long getNodeID() {
		return nodeID;
	}
	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="objectTable")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<PollingParam> getPollingParam() {
		return pollingParam;
	}
	public void setPollingParam(Set<PollingParam> pollingParam) {
		this.pollingParam = pollingParam;
	}
	public int getSeverity() {
		return severity;
	}
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="object")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<SystemConf> getSystemConf() {
		return systemConf;
	}
	public void setSystemConf(Set<SystemConf> systemConf) {
		this.systemConf = systemConf;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state=state;
	}
	
	// insertable and updatable are false, so this association only reads the 'model' column;
	// setModelType alone writes nothing, and the stored value comes from setModel.
	@ManyToOne
	@JoinColumn(name="model",updatable=false,insertable=false)
	public Types getModelType() {
		return modelType;
	}
	public void setModelType(Types modelType) {
		this.modelType = modelType;
	}
	// Same read-only arrangement as modelType, over the 'type' column that setType writes.
	@ManyToOne
	@JoinColumn(name="type",updatable=false,insertable=false)
	public Types getTypeType() {
		return typeType;
	}
	public void setTypeType(Types typeType) {
		this.typeType = typeType;
	}
	// Maps the same rows as logicalNodes, filtered by the SQL clause treeType=1, so this set is a
	// subset of logicalNodes loaded by a separate query.
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="objectTable")
	@OnDelete (action=OnDeleteAction.CASCADE)
	@Where(clause = "treeType=1")
	public Set<LogicalNodes> getLogicalNodesSystem() {
		return logicalNodesSystem;
	}
	public void setLogicalNodesSystem(Set<LogicalNodes> logicalNodesSystem) {
		this.logicalNodesSystem = logicalNodesSystem;
	}
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="object")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<ObjectRoles> getRoles() {
		return roles;
	}
	public void setRoles(Set<ObjectRoles> roles) {
		this.roles = roles;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	public long getStateTime() {
		return stateTime;
	}
	public void setStateTime(long stateTime) {
		this.stateTime = stateTime;
	}
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="refToObject")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<ObjectDocument> getObjectDocuments() {
		return objectDocuments;
	}
	public void setObjectDocuments(Set<ObjectDocument> objectDocuments) {
		this.objectDocuments = objectDocuments;
	}
	@OneToMany  (cascade={CascadeType.REMOVE},mappedBy="object")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<DataGroup> getDataGroups() {
		return dataGroups;
	}
	public void setDataGroups(Set<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}
}
