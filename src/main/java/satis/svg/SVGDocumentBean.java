package satis.svg;

import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.jboss.ejb3.annotation.LocalBinding;

/**
 * Bean to get control of creating different svg documents 
 *
 */

@Stateless(name="SVGDocumentBean")
@Local(SVGDocument.class)
@LocalBinding(jndiBinding="SVGDocument")
/**
 * Session bean to handle requests and build svg documents
 *
 */
public class SVGDocumentBean implements SVGDocument {
	
	  @Resource 
	  SessionContext sessionContext;
	  @PersistenceContext(type=PersistenceContextType.TRANSACTION, unitName="monitoringDB")
	  EntityManager manager;

	/**
	 * Each request builds a fresh SVGLogicalMap on the injected context and transaction-scoped
	 * entity manager; schema and group pass through unchanged.
	 */
	public String getSVGDocument(String schema, String group) {
		SVGLogicalMap lMap = new SVGLogicalMap(sessionContext, manager);		
		return lMap.getSVGDocument(schema, group);		
	}

}
