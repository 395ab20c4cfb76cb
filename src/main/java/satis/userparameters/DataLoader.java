/*
 * Reads a tree of groups and typed parameters that belong to one owner id into an ObjectData, and
 * writes changes to such a tree back. getUserData loads the groups, links them by parent key, then
 * loads the parameters, their object references and their list options. Each lookup runs for the
 * caller's language and then for the default language, and the groups and parameters maps keep the
 * first row seen for a key, so caller-language names win. Subclasses supply every query, and this
 * class binds the named parameters before running the write and existence queries. saveUserData
 * deletes the listed items, then walks the tree from the root and creates or updates each changed
 * group and parameter.
 */
package satis.userparameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import satis.parameter.DataGroup;
import satis.parameter.ObjectData;
import satis.parameter.ObjectParameter;
import satis.parameter.Option;
import satis.server.LocalesHelper;

/**
 * Loads user data from database
 */
public abstract class DataLoader
{

  /**
   * Creates the queries that subclasses return.
   */
  EntityManager manager;
  /**
   * Owner key bound as :id in every write and existence query, so one instance serves a single
   * owner.
   */
  Object id;

  /**
   * Map key made of a parameter code and a group code. Two keys are equal only when both parts
   * match (null matches null) and both belong to the same DataLoader instance, so a code used in
   * two groups gives two separate entries.
   */
  protected class ParameterPK {
    String code, group;

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // The enclosing loader is mixed into the hash because equals also compares it, which keeps
      // equal keys in the same bucket.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((code == null) ? 0 : code.hashCode());
      result = prime * result + ((group == null) ? 0 : group.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this==obj)
        return true;
      if (obj==null)
        return false;
      if (getClass()!=obj.getClass())
        return false;
      ParameterPK other=(ParameterPK)obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (code==null) {
        if (other.code!=null)
          return false;
      } else if (!code.equals(other.code))
        return false;
      if (group==null) {
        if (other.group!=null)
          return false;
      } else if (!group.equals(other.group))
        return false;
      return true;
    }

    private DataLoader getOuterType()
    {
      return DataLoader.this;
    }
  }

  /**
   * Group code to group, filled by loadGroups; a code already present is never replaced.
   */
  Map<String, DataGroup> groups=new HashMap<String, DataGroup>();
  /**
   * Filled by loadParameter with the same first-wins rule; loadObjectParameters and
   * loadListParameters only update entries already here.
   */
  Map<ParameterPK, ObjectParameter> parameters=new HashMap<ParameterPK, ObjectParameter>();

  public DataLoader(EntityManager manager, Object id)
  {
    this.manager=manager;
    this.id=id;
  }

  /**
   * Must return a query whose rows are [group code, parent code or null, name] for the given
   * language, with its parameters already bound.
   */
  protected abstract Query getSelectGroupQury(String lang);

  private void loadGroups(String lang)
  {
    Query q=getSelectGroupQury(lang);
    // Hibernate hint that asks for 100 rows per fetch; other providers may ignore it.
    q.setHint("org.hibernate.fetchSize",new Integer(100));
    List results=q.getResultList();
    for (int i=0; i<results.size(); i++) {
      Object[] row=(Object[])results.get(i);
      String code=row[0].toString();
      String parent=row[1]==null ? null : row[1].toString();
      String name=row[2]==null ? null : row[2].toString();
      // Codes already loaded are skipped, so after the caller-language pass the default-language
      // pass only adds groups that had no caller-language name.
      if (!groups.containsKey(code)) {
        DataGroup g=new DataGroup();
        g.setKey(code);
        g.setName(name);
        g.setParentKey(parent);
        g.setOrder(0);
        groups.put(g.getKey(),g);
      }
    }
  }

  /**
   * Returns the tree, or null when neither language yields a group. The maps are not cleared here,
   * so entries from earlier calls on this instance stay in them.
   */
  public ObjectData getUserData()
  {
    String lang=LocalesHelper.getCallerLanguage();
    // loading groups
    loadGroups(lang);
    // With a caller language other than the default, a group named only in the default language is
    // still loaded, under its default-language name.
    if (!lang.equals(LocalesHelper.Def_Language))
      loadGroups(LocalesHelper.Def_Language);
    if (groups.size()<1)
      return null;
    ObjectData data=new ObjectData();
    // create a tree
    for (Iterator<DataGroup> it=groups.values().iterator(); it.hasNext();) {
      DataGroup g=it.next();
      // A group with no parent key becomes the root. If several have none, the last one iterated
      // is kept, and HashMap iteration order is unspecified.
      if (g.getParentKey()==null) {
        data.setRoot(g);
      } else {
        // Linking waits until every group is in the map, so a child may be iterated before its
        // parent.
        DataGroup parent=groups.get(g.getParentKey());
        parent.getGroups().add(g);
        g.setParentGroup(parent);
      }
    }
    // loading parameters
    loadGroupParameters(lang);
    return data;
  }

  /**
   * Order matters: base parameter rows must be in the map before references and list settings are
   * applied, because those two steps only update existing entries.
   */
  private void loadGroupParameters(String lang)
  {
    loadParameter(lang);
    if (!lang.equals(LocalesHelper.Def_Language))
      loadParameter(LocalesHelper.Def_Language);
    loadObjectParameters();
    loadListParameters(lang);
  }

  /**
   * Rows must be [code, group code, type, name, value] for the language, with parameters bound.
   */
  protected abstract Query getSelectParameterQury(String lang);

  private void loadParameter(String lang)
  {
    Query q=getSelectParameterQury(lang);
    q.setHint("org.hibernate.fetchSize",new Integer(100));
    List results=q.getResultList();
    for (int i=0; i<results.size(); i++) {
      Object[] row=(Object[])results.get(i);
      String code=row[0].toString();
      String groupcode=row[1].toString();
      String type=row[2]==null ? null : row[2].toString();
      ParameterPK pk=new ParameterPK();
      pk.group=groupcode;
      pk.code=code;
      // First-wins like loadGroups: the caller-language row is kept, and default-language rows
      // only fill parameters missing in that language.
      if (!parameters.containsKey(pk)) {
        String name=null;
        if (row[3]!=null)
          name=row[3].toString();
        String val=null;
        if (row[4]!=null)
          val=row[4].toString();
        ObjectParameter p=new ObjectParameter();
        p.setKey(code);
        p.setName(name);
        p.setOrder(0);
        p.setValue(val);
        p.setType(type);
        DataGroup g=groups.get(groupcode);
        // A parameter whose group was not loaded is not put in the map, so the later steps ignore
        // it as well.
        if (g!=null) {
          p.setGroup(g);
          g.getParameters().add(p);
          parameters.put(pk,p);
        }
      }
    }
  }

  /**
   * Rows must be [code, group code, reference id, reference parent, reference type], with no
   * language filter.
   */
  protected abstract Query getSelectObjectParameterQury();

  private void loadObjectParameters()
  {
    Query q=getSelectObjectParameterQury();
    q.setHint("org.hibernate.fetchSize",new Integer(100));
    List results=q.getResultList();
    for (int i=0; i<results.size(); i++) {
      Object[] row=(Object[])results.get(i);
      String code=row[0].toString();
      String group=row[1].toString();
      Long ref=null;
      // Numbers are parsed from their string form, so any numeric column type the driver returns
      // works as long as it prints as an integer.
      if (row[2]!=null)
        ref=new Long(row[2].toString());
      Long refp=null;
      if (row[3]!=null)
        refp=new Long(row[3].toString());
      Integer reft=null;
      if (row[4]!=null)
        reft=new Integer(row[4].toString());
      ParameterPK pk=new ParameterPK();
      pk.group=group;
      pk.code=code;
      // Rows for parameters that were not loaded earlier are ignored.
      ObjectParameter p=parameters.get(pk);
      if (p!=null) {
        p.setReference(ref);
        p.setReferenceParent(refp);
        p.setReferenceType(reft);
      }
    }
  }

  /**
   * Rows must be [group code, code, list reference, option]. The group comes first here, unlike
   * the other parameter queries.
   */
  protected abstract Query getSelectListParameterQury();

  private void loadListParameters(String lang)
  {
    Query q=getSelectListParameterQury();
    q.setHint("org.hibernate.fetchSize",new Integer(100));
    List results=q.getResultList();
    for (int i=0; i<results.size(); i++) {
      Object[] row=(Object[])results.get(i);
      ParameterPK pk=new ParameterPK();
      pk.group=row[0].toString();
      pk.code=row[1].toString();
      ObjectParameter p=parameters.get(pk);
      if (p!=null) {
        // A null column leaves the value already on the parameter, such as a reference set by
        // loadObjectParameters, in place.
        if (row[2]!=null)
          p.setReference(new Long(row[2].toString()));
        if (row[3]!=null)
          p.setOption(new Integer(row[3].toString()));
        // Each list parameter with a reference costs one or two more queries for its options.
        if (p.getReference()!=null) {
          p.setOptions(loadOptions(p.getReference(),lang));
        }
      }
    }
  }

  /**
   * Collects the (value, name) options of list id in the caller's language, then adds those from
   * the default language.
   */
  private List<Option> loadOptions(Long id, String lang)
  {
    List<Option> options=new ArrayList<Option>();
    p_loadOptions(id,lang,options);
    if (!lang.equals(LocalesHelper.Def_Language))
      p_loadOptions(id,LocalesHelper.Def_Language,options);
    return options;
  }

  private void p_loadOptions(Long id, String lang, List<Option> options)
  {
    Query q=manager
        .createNativeQuery("select opt,value from  ParameterListValue where id=:id and lang=:lang");
    q.setHint("org.hibernate.fetchSize",new Integer(100));
    q.setParameter("id",id);
    q.setParameter("lang",lang);
    List res=q.getResultList();
    for (int i=0; i<res.size(); i++) {
      Object[] row=(Object[])res.get(i);
      Integer opt=new Integer(row[0].toString());
      String value=row[1].toString();
      Option o=new Option();
      o.setName(value);
      o.setValue(opt);
      // contains relies on Option.equals, and caller-language options are added first, so they
      // take precedence over equal default-language ones.
      if (!options.contains(o))
        options.add(o);
    }
  }


  /**
   * Deletes first, then saves from the root in the caller's language; data.getRoot() is expected
   * to be non-null.
   */
  public void saveUserData(ObjectData data, List toDelete)
  {
    delete(toDelete);
    saveUserData(data.getRoot(),LocalesHelper.getCallerLanguage());
  }

  protected abstract Query getDeleteParameterQuery();

  protected abstract Query getDeleteGroupQuery();

  /**
   * Each DataGroup in the list deletes its group row by code, and each ObjectParameter deletes its
   * row by code and group code; other objects are skipped. Both queries are built once and rebound
   * for each item, and an empty list runs no statement.
   */
  public void delete(List toDelete)
  {
    Query delP=getDeleteParameterQuery();
    Query delG=getDeleteGroupQuery();
    for (Object o: toDelete) {
      if (o instanceof DataGroup) {
        DataGroup g=(DataGroup)o;
        delG.setParameter("id",id);
        delG.setParameter("code",g.getKey());
        delG.executeUpdate();
      } else {
        if (o instanceof ObjectParameter) {
          ObjectParameter p=(ObjectParameter)o;
          delP.setParameter("id",id);
          delP.setParameter("code",p.getKey());
          delP.setParameter("groupcode",p.getGroup().getKey());
          delP.executeUpdate();
        }
      }
    }
  }

  protected abstract Query getParameterQuery();

  protected abstract Query getGroupQuery();

  /**
   * Existence checks here and below count result rows: any row means the record exists.
   */
  private boolean isGroupExists(DataGroup g)
  {
    Query q=getGroupQuery();
    q.setParameter("id",id);
    q.setParameter("code",g.getKey());
    return q.getResultList().size()>0;
  }

  protected abstract Query getCreateGroupQuery();

  private void createGroup(DataGroup g)
  {
    Query q=getCreateGroupQuery();
    q.setParameter("id",id);
    q.setParameter("code",g.getKey());
    q.setParameter("parent",g.getParentKey());
    q.executeUpdate();
  }

  protected abstract Query getCreateGroupNameQuery();

  private void createGroupName(DataGroup g, String lang)
  {
    Query q=getCreateGroupNameQuery();
    q.setParameter("id",id);
    q.setParameter("code",g.getKey());
    q.setParameter("lang",lang);
    q.setParameter("name",g.getName());
    q.executeUpdate();
  }

  protected abstract Query getUpdateGroupNameQuery();

  private void updateGroupName(DataGroup g, String lang)
  {
    Query q=getUpdateGroupNameQuery();
    q.setParameter("id",id);
    q.setParameter("code",g.getKey());
    q.setParameter("lang",lang);
    q.setParameter("name",g.getName());
    q.executeUpdate();
  }

  protected abstract Query getGroupNameQuery();

  private boolean isGroupNameExists(DataGroup g, String lang)
  {
    Query q=getGroupNameQuery();
    q.setParameter("id",id);
    q.setParameter("code",g.getKey());
    q.setParameter("lang",lang);
    return q.getResultList().size()>0;
  }

  /**
   * For a changed group this inserts the group row if it is missing. When saving in another
   * language, it also makes sure a default-language name row exists, so the default-language load
   * pass can find the group. It then inserts or updates the name in the current language. Children
   * are visited even when the group itself is unchanged, because a parameter or subgroup can
   * change on its own.
   */
  private void saveUserData(DataGroup group, String lang)
  {
    if (group.isChanged()) {
      if (!isGroupExists(group)) {
        createGroup(group);
      }
      if (!lang.equals(LocalesHelper.Def_Language)) {
        // The default-language name is created only if absent, using the current name, and is
        // never overwritten here.
        if (!isGroupNameExists(group,LocalesHelper.Def_Language)) {
          createGroupName(group,LocalesHelper.Def_Language);
        }
      }
      if (!isGroupNameExists(group,lang)) {
        createGroupName(group,lang);
      } else {
        updateGroupName(group,lang);
      }
    }
    // The group's own parameters are saved before its subgroups are visited.
    for (ObjectParameter child: group.getParameters()) {
      saveUserData(child,lang);
    }
    for (DataGroup child: group.getGroups()) {
      saveUserData(child,lang);
    }
  }

  private boolean isParameterExists(ObjectParameter p)
  {
    Query q=getParameterQuery();
    q.setParameter("id",id);
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("code",p.getKey());
    return q.getResultList().size()>0;
  }

  protected abstract Query getCreateParameterQuery();

  private void createParameter(ObjectParameter p)
  {
    Query q=getCreateParameterQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("type",p.getType());
    q.executeUpdate();
  }

  protected abstract Query getCreateParameterNameQuery();

  private void createParameterName(ObjectParameter p, String lang)
  {
    Query q=getCreateParameterNameQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("lang",lang);
    q.setParameter("name",p.getName());
    q.setParameter("value",p.getValue());
    q.executeUpdate();
  }

  protected abstract Query getUpdateParameterNameQuery();

  private void updateParameterName(ObjectParameter p, String lang)
  {
    Query q=getUpdateParameterNameQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("lang",lang);
    q.setParameter("name",p.getName());
    q.setParameter("value",p.getValue());
    q.executeUpdate();
  }

  protected abstract Query getParameterNameQuery();

  private boolean isParameterNameExists(ObjectParameter p, String lang)
  {
    Query q=getParameterNameQuery();
    q.setParameter("id",id);
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("code",p.getKey());
    q.setParameter("lang",lang);
    return q.getResultList().size()>0;
  }

  protected abstract Query getUpdateParameterQuery();

  private void updateParameter(ObjectParameter p)
  {
    Query q=getUpdateParameterQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("type",p.getType());
    q.executeUpdate();
  }

  /**
   * For a changed parameter this upserts the type row, makes sure a default-language name and
   * value row exists, and upserts the current-language row. It then stores the type-specific data.
   * The type is compared case-insensitively: "object" and "dictionary" both go to the
   * object-reference table, "list" goes to the list table, and other types stop after the value
   * rows. getType() must be non-null here.
   */
  private void saveUserData(ObjectParameter p, String lang)
  {
    if (p.isChanged()) {
      if (!isParameterExists(p)) {
        createParameter(p);
      } else {
        updateParameter(p);
      }
      if (!lang.equals(LocalesHelper.Def_Language)) {
        if (!isParameterNameExists(p,LocalesHelper.Def_Language)) {
          createParameterName(p,LocalesHelper.Def_Language);
        }
      }
      if (!isParameterNameExists(p,lang)) {
        createParameterName(p,lang);
      } else {
        updateParameterName(p,lang);
      }
      String type=p.getType().toLowerCase();
      if (type.equals("object")) {
        saveObjectParameter(p);
      } else if (type.equals("dictionary")) {
        saveObjectParameter(p);
      } else if (type.equals("list")) {
        saveListParameter(p);
      }
    }
  }

  protected abstract Query getCreateObject_ParameterQuery();

  /**
   * Stores the reference id, parent and type read back by loadObjectParameters.
   */
  private void createObject_Parameter(ObjectParameter p)
  {
    Query q=getCreateObject_ParameterQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("referenceID",p.getReference());
    q.setParameter("referenceParent",p.getReferenceParent());
    q.setParameter("referenceType",p.getReferenceType());
    q.executeUpdate();
  }

  protected abstract Query getObject_ParameterQuery();

  private boolean isObject_ParameterExists(ObjectParameter p)
  {
    Query q=getObject_ParameterQuery();
    q.setParameter("id",id);
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("code",p.getKey());
    return q.getResultList().size()>0;
  }

  protected abstract Query getUpdateObject_ParameterQuery();

  private void updateObject_Parameter(ObjectParameter p)
  {
    Query q=getUpdateObject_ParameterQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("referenceID",p.getReference());
    q.setParameter("referenceParent",p.getReferenceParent());
    q.setParameter("referenceType",p.getReferenceType());
    q.executeUpdate();
  }

  /**
   * Upsert by existence check: insert when no row matches id, group code and code, otherwise
   * update.
   */
  private void saveObjectParameter(ObjectParameter p)
  {
    if (!isObject_ParameterExists(p)) {
      createObject_Parameter(p);
    } else {
      updateObject_Parameter(p);
    }
  }

  protected abstract Query getCreateList_ParameterQuery();

  /**
   * Stores the list reference and the selected option read back by loadListParameters.
   */
  private void createList_Parameter(ObjectParameter p)
  {
    Query q=getCreateList_ParameterQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("listReference",p.getReference());
    q.setParameter("opt",p.getOption());
    q.executeUpdate();
  }

  protected abstract Query getList_ParameterQuery();

  private boolean isList_ParameterExists(ObjectParameter p)
  {
    Query q=getList_ParameterQuery();
    q.setParameter("id",id);
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("code",p.getKey());
    return q.getResultList().size()>0;
  }

  protected abstract Query getUpdateList_ParameterQuery();

  private void updateList_Parameter(ObjectParameter p)
  {
    Query q=getUpdateList_ParameterQuery();
    q.setParameter("id",id);
    q.setParameter("code",p.getKey());
    q.setParameter("groupcode",p.getGroup().getKey());
    q.setParameter("listReference",p.getReference());
    q.setParameter("opt",p.getOption());
    q.executeUpdate();
  }

  /**
   * Same insert-or-update choice as saveObjectParameter, for the list table.
   */
  private void saveListParameter(ObjectParameter p)
  {
    if (!isList_ParameterExists(p)) {
      createList_Parameter(p);
    } else {
      updateList_Parameter(p);
    }
  }
}
