/*
 * Groups integer and string codes into nested interfaces so that callers refer to them by name:
 * configuration parameter kinds, tree kinds and node roles, object types, states, the root group
 * name, controller parameter names and document types. Every field in an interface is implicitly
 * public static final. Because of that, these constant values are inlined into the classes that
 * use them at compile time, and changing a value means recompiling those classes.
 */
package satis.monitoringdata;

public  interface MonitoringConstants {
	 
	public interface ConfTypeConstants {
	public static final int MAIN_PARAM = 0;
	public static final int SYSTEM_PARAM = 1;
	public static final int DEVICE_PARAM_DB = 2;
	public static final int POLLCONF_PARAM_USER = 3;
	public static final int POLLCONF_PARAM_CONTROLLER = 4;
	public static final int POLL_PARAM = 5;
	public static final int DEVICE_PARAM_DEVICE = 6;
	} 
	
	public interface TreeConstants{
	    public static final int LOGICAL_TREE = 0;
	    public static final int SYSTEM_TREE = 1;
	    public static final int SPECTRUM_TREE = 2;
	    public static final int STATION_TREE = 3;
	    public static final int CHANNEL_TREE = 4;
	    public static final int PARENT_NODE_ROLE = 0;
	    public static final int CHILD_NODE_ROLE = 0;
	    public static final int DEFAULT_RELATION = 0;
	}
	
	
	public interface TypesConstants
	{
	    public static final int CONTROLLER_TYPE = 2;
	    public static final int ROOT_TYPE = 0;
	    public static final int TELEPORT_TYPE = 1;
	    public static final int SPECTRUMANALIZER_TYPE = 1025;
	    public static final int BAND_TYPE = 1012;
	    public static final int CARRIER_TYPE = 25;
	    public static final int GENERAL_CARRIER_TYPE = 75;
	    public static final int ANALIZATOR_CARRIER_TYPE = 79;
	    public static final int DEMODULATOR_CARRIER_TYPE = 80;
	    public static final int TRANSPONDER_TYPE = 23;
	}
	
	public interface SteteConstants{
	    public static final int ACTIVE_STATE = 0;
	    public static final int NOTACTIVE_STATE = 3;
	}
	
	public interface GroupConstants{
	    public static final String ROOT_GROUP = "root"; 
	}
	
	/**
	 * ControllerConstants - имена параметров контроллера
	 */
	public interface ControllerConstants{
	    /**
	     * These strings match the literal keys that GeneralOperation puts into SystemConfPK
	     * lookups for a controller's address and port, so the two places must stay in step.
	     */
	    public static final String controllerAddrParam = "Address";
	    public static final String controllerPortParam = "HTTPPort";
	}
	
	public interface DocumentTypeConstants{
	    public static final String SVGSchema = "SVGSchema";
	    public static final String GeneralDocument = "GeneralDocument";
	    public static final String ControllerSchemas = "controller-schemas";
	    public static final String ControllerSVGSchema = "ControllerSVGSchema";
	}
	
	public static final int CLEAR_SEVERITY = -1;
}
