/*
 * Supplies the native SQL that a DataLoader runs against the type-scoped tables: data groups and
 * their per-language names, parameters and their per-language values, plus list and object
 * parameter values. The four select queries for loading bind the inherited id, and lang where
 * used, before returning. Every create, update, delete and lookup query is returned unbound, so
 * the caller must set each named parameter, such as :id, :code and :groupcode, before executing
 * it.
 */
package satis.userparameters;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Type metadata
 */
public class TypeDataLoader extends DataLoader{
    /**
     * Passes the entity manager and type id up to DataLoader; each query below filters on the
     * inherited id.
     */
    public TypeDataLoader(EntityManager manager,Integer typeid){
        super(manager,typeid);
    }
    /**
     * Columns come back in the order code, parent, name; the inner join drops any group with no
     * name row in the requested language.
     */
    protected Query getSelectGroupQury(String lang){
        Query q=manager.createNativeQuery("select g.code,g.parent,n.name from TypeDataGroup g inner join TypeDataGroupName n on (g.typeid=n.typeid and g.code=n.code) where g.typeID=:id and n.lang=:lang");
        q.setParameter("id",id);
        q.setParameter("lang",lang);
        return q;
    }
    /**
     * Not language-filtered; returns one row per list parameter of the type as groupcode, code,
     * listReference, opt.
     */
    protected Query getSelectListParameterQury(){
        Query q=manager.createNativeQuery("select groupcode,code,listReference,opt from List_TypeParameterValue  where typeID=:id");
        q.setParameter("id",id);
        return q;
    }
    /**
     * Column order here starts with code and then groupcode, the reverse of the list query above.
     */
    protected Query getSelectObjectParameterQury(){
        Query q=manager.createNativeQuery("select code,groupcode,ReferenceID,ReferenceParent,ReferenceType from Object_TypeParameterValue  where typeID=:id");
        q.setParameter("id",id);
        return q;
    }
    /**
     * A parameter is keyed by typeid, code and groupcode together; the inner join omits parameters
     * that lack a value row for lang.
     */
    protected Query getSelectParameterQury(String lang){
        Query q=manager.createNativeQuery("select p.code,p.groupcode,p.type,val.name,val.value"
        +" from TypeParameter p inner join TypeParameterValue val on"
        +" (p.typeid=val.typeid and p.code=val.code and p.groupcode=val.groupcode)"
        +" where p.typeID=:id and val.lang=:lang");
        q.setParameter("id",id);
        q.setParameter("lang",lang);
        return q;
    }
    /**
     * Removes only the TypeParameter row; any name, list or object rows for the same key are left
     * to other statements.
     */
    protected Query getDeleteParameterQuery() {
         return manager.createNativeQuery("delete from TypeParameter where typeid=:id and groupcode=:groupcode and code=:code");
    }
    /**
     * Removes only the group row, not its TypeDataGroupName entries.
     */
    protected Query getDeleteGroupQuery(){
       return manager.createNativeQuery("delete from TypeDataGroup where typeid=:id and code=:code");
    }
    protected Query getCreateGroupNameQuery(){
       return manager.createNativeQuery("insert into TypeDataGroupName(typeid,code,lang,name) values(:id,:code,:lang,:name)");
    }
    protected Query getCreateGroupQuery(){
       return manager.createNativeQuery("insert into TypeDataGroup(typeid,code,parent) values(:id,:code,:parent)");
    }
    protected Query getCreateParameterNameQuery(){
        return manager.createNativeQuery("insert into TypeParameterValue(typeid,code,groupcode,lang,name,value) values(:id,:code,:groupcode,:lang,:name,:value)");
    }
    protected Query getCreateParameterQuery(){
        return manager.createNativeQuery("insert into TypeParameter(typeid,code,groupcode,type) values(:id,:code,:groupcode,:type)");
    }
    /**
     * Lookup queries like this one return the typeid for each matching key, so an empty result
     * means no such row exists yet.
     */
    protected Query getGroupNameQuery(){
        return manager.createNativeQuery("select typeid from TypeDataGroupName where typeID=:id and code=:code and lang=:lang");
    }
    protected Query getGroupQuery(){
        return manager.createNativeQuery("select typeid from TypeDataGroup where typeID=:id and code=:code");
    }
    protected Query getParameterNameQuery(){
        return manager.createNativeQuery("select typeid from TypeParameterValue where typeID=:id and code=:code and lang=:lang and groupcode=:groupcode");
    }
    protected Query getParameterQuery(){
        return manager.createNativeQuery("select typeid from TypeParameter where typeID=:id and code=:code and groupcode=:groupcode");
    }
    /**
     * Affects zero rows when no name exists for that code and language, since nothing is inserted
     * here.
     */
    protected Query getUpdateGroupNameQuery(){
       return manager.createNativeQuery("update TypeDataGroupName set name=:name where typeid=:id and code=:code and lang=:lang");
    }
    protected Query getUpdateParameterNameQuery(){
       return manager.createNativeQuery("update TypeParameterValue set value=:value,name=:name where typeid=:id and code=:code and lang=:lang and groupcode=:groupcode");
    }
    protected Query getUpdateParameterQuery(){
       return manager.createNativeQuery("update TypeParameter set type=:type where typeid=:id and code=:code and groupcode=:groupcode");
    }
    /**
     * Uses the same typeid, code and groupcode key as TypeParameter.
     */
    protected Query getCreateList_ParameterQuery(){
      return manager.createNativeQuery("insert into List_TypeParameterValue(typeid,code,groupcode,listReference,opt) values(:id,:code,:groupcode,:listReference,:opt)");
    }
    protected Query getCreateObject_ParameterQuery(){
        return manager.createNativeQuery("insert into Object_TypeParameterValue(typeid,code,groupcode,referenceID,referenceParent,referenceType) values(:id,:code,:groupcode,:referenceID,:referenceParent,:referenceType)");
    }
    protected Query getList_ParameterQuery(){
        return manager.createNativeQuery("select typeid from  List_TypeParameterValue where typeid=:id and code=:code and groupcode=:groupcode");
    }
    protected Query getObject_ParameterQuery(){
        return manager.createNativeQuery("select typeid from  Object_TypeParameterValue where typeid=:id and code=:code and groupcode=:groupcode");
    }
    protected Query getUpdateList_ParameterQuery(){
        return manager.createNativeQuery("update List_TypeParameterValue set listReference=:listReference,opt=:opt where typeid=:id and code=:code and groupcode=:groupcode");
    }
    /**
     * Overwrites all three reference columns at once, so the caller must bind each one even if
     * only one changes.
     */
    protected Query getUpdateObject_ParameterQuery(){
        return manager.createNativeQuery("update Object_TypeParameterValue set referenceID=:referenceID,referenceParent=:referenceParent,referenceType=:referenceType where typeid=:id and code=:code and groupcode=:groupcode");
    }
}
