/*
 * Supplies every DataLoader query as native SQL over the DataGroup, DataGroupName,
 * ObjectParameter, ObjectParameterValue, Object_ObjectParameterValue and List_ObjectParameterValue
 * tables, each keyed by objectid. The four select queries used by getUserData bind :id, and :lang
 * where needed, here, because DataLoader runs them as returned. The write and existence queries
 * are returned unbound, and DataLoader binds their named parameters before executing them. The
 * existence checks select objectid, and only their row count is used.
 */
package satis.userparameters;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Loads user object data (using "native" sql queries)
 */
public class ObjectDataLoader extends DataLoader
{

  /**
   * The owner id is a Long here and is stored as the objectid column value.
   */
  public ObjectDataLoader(EntityManager manager, Long id)
  {
    super(manager,id);
  }

  @Override
  protected Query getSelectGroupQury(String lang)
  {
    // The inner join returns a group only if it has a name row in the requested language. Groups
    // missing there come from the default-language pass.
    Query q=manager
        .createNativeQuery("select g.code,g.parent,n.name from DataGroup g inner join DataGroupName n on (g.objectid=n.objectid and g.code=n.code) where g.objectid=:id and n.lang=:lang");
    q.setParameter("id",id);
    q.setParameter("lang",lang);
    return q;
  }

  @Override
  protected Query getSelectListParameterQury()
  {
    // groupcode comes before code, matching loadListParameters, which reads the group from index
    // 0.
    Query q=manager
        .createNativeQuery("select groupcode,code,listReference,opt from List_ObjectParameterValue  where objectid=:id");
    q.setParameter("id",id);
    return q;
  }

  @Override
  protected Query getSelectObjectParameterQury()
  {
    // The column order matches the indexes read by loadObjectParameters: code, group, reference
    // id, parent, type.
    Query q=manager
        .createNativeQuery("select code,groupcode,ReferenceID,ReferenceParent,ReferenceType from Object_ObjectParameterValue  where objectid=:id");
    q.setParameter("id",id);
    return q;
  }

  @Override
  protected Query getSelectParameterQury(String lang)
  {
    // Same inner-join rule as the group query: a parameter appears only when it has a value row in
    // the requested language.
    Query q=manager
        .createNativeQuery("select p.code,p.groupcode,p.type,val.name,val.value from ObjectParameter p inner join ObjectParameterValue val on (p.objectid=val.objectid and p.code=val.code and p.groupcode=val.groupcode) where p.objectid=:id and val.lang=:lang");
    q.setParameter("id",id);
    q.setParameter("lang",lang);
    return q;
  }

  @Override
  protected Query getDeleteParameterQuery()
  {
    // Binds :id, :groupcode and :code, the three names DataLoader.delete sets.
    return manager
        .createNativeQuery("delete from ObjectParameter where objectid=:id and groupcode=:groupcode and code=:code");
  }

  @Override
  protected Query getDeleteGroupQuery()
  {
    // Matches a group by objectid and code, the two names DataLoader.delete sets for groups.
    return manager.createNativeQuery("delete from DataGroup where objectid=:id and code=:code");
  }

  @Override
  protected Query getCreateGroupNameQuery()
  {
    return manager
        .createNativeQuery("insert into DataGroupName(objectid,code,lang,name) values(:id,:code,:lang,:name)");
  }

  @Override
  protected Query getCreateGroupQuery()
  {
    // :parent is null for the root group.
    return manager.createNativeQuery("insert into DataGroup(objectid,code,parent) values(:id,:code,:parent)");
  }

  @Override
  protected Query getCreateParameterNameQuery()
  {
    return manager
        .createNativeQuery("insert into ObjectParameterValue(objectid,code,groupcode,lang,name,value) values(:id,:code,:groupcode,:lang,:name,:value)");
  }

  @Override
  protected Query getCreateParameterQuery()
  {
    return manager
        .createNativeQuery("insert into ObjectParameter(objectid,code,groupcode,type) values(:id,:code,:groupcode,:type)");
  }

  @Override
  protected Query getGroupNameQuery()
  {
    // Only the row count of this check is used, so a single column is selected.
    return manager
        .createNativeQuery("select objectid from DataGroupName where objectid=:id and code=:code and lang=:lang");
  }

  @Override
  protected Query getGroupQuery()
  {
    return manager.createNativeQuery("select objectid from DataGroup where objectid=:id and code=:code");
  }

  @Override
  protected Query getParameterNameQuery()
  {
    return manager
        .createNativeQuery("select objectid from ObjectParameterValue where objectid=:id and code=:code and lang=:lang and groupcode=:groupcode");
  }

  @Override
  protected Query getParameterQuery()
  {
    return manager
        .createNativeQuery("select objectid from ObjectParameter where objectid=:id and code=:code and groupcode=:groupcode");
  }

  @Override
  protected Query getUpdateGroupNameQuery()
  {
    return manager
        .createNativeQuery("update DataGroupName set name=:name where objectid=:id and code=:code and lang=:lang");
  }

  @Override
  protected Query getUpdateParameterNameQuery()
  {
    // Overwrites both name and value in the row for the given language.
    return manager
        .createNativeQuery("update ObjectParameterValue set value=:value,name=:name where objectid=:id and code=:code and lang=:lang and groupcode=:groupcode");
  }

  @Override
  protected Query getUpdateParameterQuery()
  {
    // Only the type is updated; objectid, code and groupcode identify the row.
    return manager
        .createNativeQuery("update ObjectParameter set type=:type where objectid=:id and code=:code and groupcode=:groupcode");
  }

  @Override
  protected Query getCreateList_ParameterQuery()
  {
    return manager
        .createNativeQuery("insert into List_ObjectParameterValue(objectid,code,groupcode,listReference,opt) values(:id,:code,:groupcode,:listReference,:opt)");
  }

  @Override
  protected Query getCreateObject_ParameterQuery()
  {
    return manager
        .createNativeQuery("insert into Object_ObjectParameterValue(objectid,code,groupcode,referenceID,referenceParent,referenceType) values(:id,:code,:groupcode,:referenceID,:referenceParent,:referenceType)");
  }

  @Override
  protected Query getList_ParameterQuery()
  {
    return manager
        .createNativeQuery("select objectid from  List_ObjectParameterValue where objectid=:id and code=:code and groupcode=:groupcode");
  }

  @Override
  protected Query getObject_ParameterQuery()
  {
    return manager
        .createNativeQuery("select objectid from  Object_ObjectParameterValue where objectid=:id and code=:code and groupcode=:groupcode");
  }

  @Override
  protected Query getUpdateList_ParameterQuery()
  {
    // Replaces the list reference and the selected option for the row.
    return manager
        .createNativeQuery("update List_ObjectParameterValue set listReference=:listReference,opt=:opt where objectid=:id and code=:code and groupcode=:groupcode");
  }

  @Override
  protected Query getUpdateObject_ParameterQuery()
  {
    // Replaces all three reference columns, including with nulls when the parameter has none.
    return manager
        .createNativeQuery("update Object_ObjectParameterValue set referenceID=:referenceID,referenceParent=:referenceParent,referenceType=:referenceType where objectid=:id and code=:code and groupcode=:groupcode");
  }

}
