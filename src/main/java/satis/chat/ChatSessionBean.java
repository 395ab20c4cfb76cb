package satis.chat;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

/**
 * The EJB 2 life-cycle of ChatManagerBean: SessionBean's methods and ejbCreate.
 */
public interface ChatSessionBean extends SessionBean {
	void ejbCreate() throws CreateException;
}
