/*
 * Reads controller configuration and schemas by id, and finds controllers by address and port.
 */
package satis.xmlconf;

public  interface XMLControllerConf {

	public  String getConf(Long id);
	public Long findConreollerByAddr(String address, int port);
	public String getControllerSchema(Long id, String schemaName, String type);
	
}
