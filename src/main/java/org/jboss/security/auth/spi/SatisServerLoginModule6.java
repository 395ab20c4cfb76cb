/*
 * Extends the JBoss database login module so that the identity it creates carries a language as
 * well as the user name. createIdentity calls getLanguage, which asks the login's callback handler
 * through a LanguageCalback and falls back to "ru".
 */
package org.jboss.security.auth.spi;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import satis.security.Callback.LanguageCalback;
import satis.security.principal.SatisPrincipal;

public class SatisServerLoginModule6 extends DatabaseServerLoginModule
{
	  protected Principal createIdentity(String username)	  throws Exception  {
		    log.info("create "+username);
		    String language=getLanguage();
		    log.info("create "+language);
		    return new SatisPrincipal(username,language);
		  }
	
	  /**
	   * Returns "ru" when there is no callback handler, or when handle throws IOException or
	   * UnsupportedCallbackException. Otherwise it returns whatever the callback holds after
	   * handle.
	   */
	  protected String getLanguage(){
		  String language="ru";
		    if(callbackHandler==null)
		    	return language;
		    LanguageCalback nc = new LanguageCalback();
			            Callback[] callbacks = { nc};
			            try{
			            callbackHandler.handle(callbacks);
			            language=nc.getLanguage();
			            }
			            catch(IOException ioe){
			                return language;
			            }
			            catch(UnsupportedCallbackException uce){
			                return language;
			            }
		    return language;
	  }
	  }
