package satis.spectrum.sm;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * @parameters: <br> Statement s - used for read operations; <br> Connection c - used for modifying operations; <br>
 *              String address - address of DB; <br>
 *
 */
public interface DBMediator {
    /**
     * Table and column names shared by every user of this interface. Changing a value changes the
     * name every query built from it refers to, so it must match the existing schema.
     */
    public final static String LOGICAL_NODES_TABLE = "LogicalNodes";
    public final static String LOGICAL_ROLES_TABLE = "LogicalRoles";
    public final static String OBJECT_TABLE = "ObjectTable";
    public final static String SYSTEM_CONF_TABLE = "SystemConf";
    public final static String POLLING_PARAM_TABLE = "PollingParam";
    public final static String POLL_CONF_TABLE = "PollConf";
    public final static String POLL_DATA_TABLE = "PollData";
    public final static String LAST_CARRIERS_TABLE = "lastcarriers";
    public final static String LAST_SPECTRUM_TABLE_BLB = "lastspectrum_blb";
    public final static String AVGSIGN_TABLE_BLB = "avgsign_blb";
    public final static String MASK_TABLE_BLB = "mask_blb";
    public final static String NOISE_POINTS_TABLE = "noisepoints";
    public final static String FAULT_SPECTRUMS_TABLE = "faultspectrums";
    /**
     * These two values are lower-case identifiers kept next to the table names. Any SQL that uses
     * them depends on this exact spelling.
     */
    public final static String NODE_ID = "nodeid";
    public final static String polling_param_id = "polling_param_id";

    /**
     * Gives the Executor both a Connection for modifying operations and a Statement for reads.
     * doIt may throw any Exception, but this method declares only RemoteException, so every other
     * checked failure must be wrapped or handled before it reaches the caller.
     */
    public void workWithDB(Executor ex) throws RemoteException;

    /**
     * Obtain polling parameters for specified object.
     *
     * @param s
     *            Statement used for read
     * @param objID
     *            ID of Object
     * @return Maps<br> MAP_1: key - parameter_name, value - MAP_2:<br> MAP_2: key - parameter_sequence_name, value -
     *         parameter_value<br> null - nothing was found
     */
    public HashMap<String, HashMap<String, String>> getPollParam(Statement s, Long objID) throws SQLException;

    /**
     * Obtain count of noise points for carrier in band with specified ID
     *
     * @param s
     *            Statement used for read
     * @param bandID
     *            ID of band that contains the carrier, which noise points count is to obtain
     * @return Count of noise points or 0 if there is no such points
     */
    int getNoisePointCount(Statement s, Long bandID) throws SQLException;

    /**
     * Read noise points of carrier in band with specified ID
     *
     * @param s
     *            Statement used for read
     * @param bandID
     *            ID of band that contains the carrier, which noise points are to read
     * @param freq
     *            Array of frequencies to be read into, it's length must me more or equal to the number of noise points
     * @param sign
     *            Array of signs to be read into, it's length must me more or equal to the number of noise points
     */
    void readNoisePoints(Statement s, Long bandID, double[] freq, double[] sign) throws SQLException;

    /**
     * Read carriers on specified band
     *
     * @param s
     *            Statement used for read
     * @param bandID
     *            ID of band that contains the carriers
     * @param key
     *            Key used to filtrate carriers, if 'null' then no filtration is made
     * @return HashMap<Long, String>, key - ID, value - parameter_value for key<br> null - nothing was found
     */
    HashMap<Long, String> getCarriersByBand(Statement s, Long bandID, String key) throws SQLException;

    /**
     * Read bands on specified device
     *
     * @param s
     *            Statement used for read
     * @param deviceID
     *            ID of device that contains the bands
     * @param key
     *            Key used to filtrate bands, if 'null' then no filtration is made
     * @return HashMap<Long, String>, key - ID, value - parameter_value for key<br> null - nothing was found
     */
    public HashMap<Long, String> getBandsByDevice(Statement s, Long deviceID, String key) throws SQLException;

    /**
     * Read children of specified parent and their parameters
     *
     * @param s
     *            Statement used for read
     * @param parentID
     *            ID of parent
     * @param params
     *            Names of parameters. Example: "type", "prod_type" If empty then no parameters are retrieved into
     * @return HashMap<Long, HashMap<String, String>>, key - children ID, value - map of parameters; if nothing was
     *         found then null
     */
    public HashMap<Long, HashMap<String, String>> getChildrenParameters(Statement s, Long parentID, String[] params)
            throws SQLException;

    /**
     * Update parameters of object
     *
     * @param c
     *            Connection
     * @param objID
     *            ID of object
     * @param params
     *            Parameter sequences names and values. If names are "value.type.node" then key=name="type" and value="node". If sequence's
     *            value=null then the parameters row will be deleted from DB.
     */
    public void updateParameters(Connection c, Long objID, String[][] params) throws SQLException;

    /**
     * Obtain mask for spectrum.
     *
     * @param type
     *            true - if we need auto mask, false - for manual mask
     *
     * @param s
     *            Statement used for read
     * @param bandID
     *            ID of band whose mask is to read
     * @param freq
     *            EMPTY array frequencies to read into
     * @return signs corresponding frequencies
     */
    public double[] getMask(Statement s, boolean type, Long bandID, double[] freq) throws SQLException;

    /**
     * Obtain spectrums of specified band
     *
     * @param s
     *            Statement used for read
     * @param bandID
     *            ID of band whose spectrums are to read
     * @param num
     *            Number of spectrums we need
     * @return List of SpectrumRes ordered by timeStamp by ascending, null when nothing found
     */
    public List<SpectrumRes> getSpectrums(Statement s, Long bandID, int num, Double minFr, Double maxFr)
            throws SQLException;

    /**
     * freq, avgSign and delSign are parallel arrays, paired by index like the freq/sign pairs elsewhere
     * in this interface. It takes a Connection, so it is a modifying operation under the rule in
     * the interface comment.
     */
    public void insertSpectrum_blb(Connection c, Long time, Long bandID, Long transponderID, Long sectionID,
            double[] freq, double[] avgSign, double[] delSign) throws SQLException;

    /**
     * Insert mask to DB
     *
     * @param c
     *            Connection
     * @param type
     *            true - if we need auto mask, false - for manual mask
     * @param bandID
     *            ID of band whose mask is to insert
     * @param freq
     *            frequencies
     * @param sign
     *            signs
     * @param time
     *            current time
     */
    public void insertMask(Connection c, boolean type, Long bandID, double[] freq, double[] sign, long time)
            throws SQLException;

    /**
     * Update auto mask with new positive values or insert new values if needed
     *
     * @param c
     *            Connection
     * @param bandID
     *            ID of band whose mask is to update
     * @param noProceededFreq
     *            - frequencies of new values
     * @param noProceededSign
     *            - values of new points
     * @param percent
     *            - needed to setup the mask's threshold
     * @param time
     *            current time
     */
    public void updateAutoMask(Connection c, Long bandID, double[] noProceededFreq, double[] noProceededSign,
            double percent, long time) throws SQLException;

    /**
     * Obtain count of noise points for carrier in band with specified ID
     *
     * @param s
     *            Statement used for read
     * @param bandID
     *            ID of band that contains the carrier, which noise points count is to obtain
     * @return Count of noise points or 0 if there is no such points
     */
    int getNoisePointCount(Statement s, Long bandID, Double minFr, Double maxFr) throws SQLException;

    /**
     * Variant of readNoisePoints limited by minFr and maxFr. Size freq and sign from
     * getNoisePointCount called with the same bounds, because both arrays must hold every point
     * that is read. The bounds are boxed Doubles, so null can be passed.
     */
    public void readNoisePoints(Statement s, Long bandID, double[] freq, double[] sign, Double minFr, Double maxFr)
            throws SQLException;

    /**
     * Insert noise points to carrier's noise table
     *
     * @param c
     *            Connection
     * @param bandID
     *            ID of band that contains the carrier
     * @param freq
     *            frequencies
     * @param sign
     *            signs
     */
    void insertNoisePoints(Connection c, Long bandID, double[] freq, double[] sign) throws SQLException;

    /**
     * Update noise points to carrier's noise table
     *
     * @param c
     *            Connection
     * @param bandID
     *            ID of band that contains the carrier
     * @param freq
     *            frequencies
     * @param sign
     *            signs
     */
    void updateNoisePoints(Connection c, Long bandID, double[] freq, double[] sign, double[] storedFreq, double[] storedSign)
            throws SQLException;

    /**
     * Remove noise points of carrier with specified ID
     *
     * @param c
     *            Connection
     * @param bandID
     *            ID of band that contains the carrier
     * @param freq
     *            frequencies
     */

    void removeNoisePoints(Connection c, Long bandID, double[] freq) throws SQLException;

    /**
     * Remove noise of carrier with specified ID
     *
     * @param s
     *            Statement
     * @param bandID
     *            ID of band that contains the carrier
     */
    void removeNoisePoints(Statement s, Long bandID) throws SQLException;

    /**
     * Delete unactive carriers from table of the active carriers
     *
     * @param s
     *            Statement
     */
    void deleteUnactiveCarriers(Statement s) throws SQLException;

    /**
     * Save fault spectrum to DB
     *
     * @param transponderID
     *            ID of ObjectTable record
     * @param time
     *            Time stamp
     * @param minFr
     *            Minimal frequency
     * @param maxFr
     *            Maximal frequency
     * @param noise
     *            Noise
     * @param spectrum
     *            Spectrum
     * @param mask
     *            Mask
     * @param detected
     *            List of detected regions
     */
    void saveFaultSpectrum(Connection con, Long transponderID, Long sectionID, Long bandID, double time,
            double minFr, double maxFr, Noise noise, byte[] spectrum, byte[] mask, List<Region> detected)
            throws SQLException;

    /**
     * Load fault spectrum from DB that is older than specified time
     *
     * @param object_id
     *            ID of ObjectTable record OR null for all records
     * @param time
     *            specified time, minutes
     * @return Object[] ([fault spectrum], [rows count])
     */
    Object[] getFaultSpectrum(Statement s, Long object_id, long time) throws SQLException;

    /**
     * Delete old fault spectrums
     *
     * @param object_id
     *            ID of ObjectTable record OR null for all records
     * @param older
     *            specified time, minutes
     */
    void deleteOldFaultSpectrums(Statement s, Long object_id, long older);

    /**
     * Delete all data that is related to spectrum band with specified ID, that is: <br> - mask, <br> - last spectrum,
     * <br> - noise points, <br> - parameters for polling.
     *
     * @param s
     *            Statement
     * @param bandId
     *            ID of spectrum band
     */
    void clearBandData(Statement s, Long bandId);

    /**
     * Delete all data that is related to radio transponder with specified ID, that is: <br> - active carriers, <br> -
     * parameters for polling.
     *
     * @param s
     *            Statement
     * @param transponderId
     *            ID of radio transponder
     */
    void clearTransponderData(Statement s, Long transponderId);

    /**
     * Obtain all Active carrier on specified sector.
     *
     * @param s
     *            Statement used for read
     * @param f
     *            Operator called when new row is read, operator makes <br> String[]: row = { freq, AbonentName}
     */
    void getLastCarriers(Statement s, Long sectionID, ResultSetListener f) throws SQLException;

    /**
     * Obtain all carriers on specified band and their poll conf.
     *
     * @param s
     *            Statement used for read
     * @param f
     *            Operator called when new row is read, operator makes <br> String[]: row = { carrierID, tableName,
     *            sequencIDk, parameterName }
     */
    void getCarriersPollConf(Statement s, Long bandID, ResultSetListener f) throws SQLException;

    /**
     * Insert carriers to table of Active carriers
     *
     * @param c
     *            Connection used for write
     * @param data
     *            All data that is needed to insert. Rows are: Object[] [0] freq, [1] recordTime, [2] abonentName, [3]
     *            abonentID, [4] sysConfID, [5] transponderID, [6] sectionID
     */
    void insertLastCarriers(Connection c, List<Object[]> data) throws SQLException;

    /**
     * Delete carriers from table of Active carriers
     *
     * @param c
     *            Connection used for write
     * @param ids
     *            IDs of records in table for deleting
     */
    void clearLastCarriers(Connection c, List<Long> ids) throws SQLException;

    /** Update data for PollData table
     */
    void updateLastPollData(Connection c, List<Object[]> data) throws SQLException;

    /**
     * Insert data to PollData table
     */
    void insertPollData(Connection c, List<Object[]> data) throws SQLException;

    /**
     * Update system conf parameters for some poll_conf IDs with specified nodeID
     */
    void updateConf(Connection c, List<Object[]> data) throws SQLException;

    /**
     * Obtain timestamp of last spectrum for specified band
     */
    long getLastSpectrumTime(Statement s, Long bandID) throws SQLException;

    /**
     * Obtain last spectrum for specified band with time_stamp that is equal or earlier that specified <br> time
     */
    SpectrumRes getSpectrumByTime(Statement s, Long bandID, long time) throws SQLException;

    /**
     * Obtain all sections by id of their transponder filtering by 'fakeSections'
     */
    ArrayList<Long> getSectionsByTransponder(Statement s, Long transponderID, String fakeSections) throws SQLException;

    /**
     * Obtain poll conf's carrier ID, bounder thresholds
     */
    void getCarrierThresholds(Statement s, Long sectionID, ResultSetListener op) throws SQLException;

    /**
     * Obtain polling data of carrier with specified ID
     */
    HashMap<String, String> getCarrierPollingData(Statement s, Long carrierID) throws SQLException;

    /**
     * Obtain listing of section carriers of specified band filtering them by 'fakeSections'
     */
    ArrayList<Long> getSectionCarriersByBand(Statement s, Long bandID, String fakeSections) throws SQLException;

    /**
     * Obtain nodes that has specified key obtained for objectID of specified nodeID
     */
    HashMap<Long, String> getNodesByKeyAndID(Statement s, String key, Long nodeID, String recursiveKey)
            throws SQLException;

    /**
     * Obtain list of Sections of 'band' that are marked as own
     */
    ArrayList<Long> getLogicalSectionCarriersByBand(Statement s, Long bandID) throws SQLException;

    /**
     * Obtain listing of all carriers on specified band sorted by freq.
     */
    void getAllCarriersByBand(Statement s, Long bandID, ResultSetListener op) throws SQLException;

    /**
     * Obtain listing of all carriers on specified section sorted by freq.
     */
    void getAllCarriersBySection(Statement s, Long sectionID, ResultSetListener op) throws SQLException;

    /**
     * Obtain listing of whole carriers conf the carriers on specified band sorted by freq.
     */
    void getCarriersConfByBand(Statement s, Long bandID, ResultSetListener op) throws SQLException;

    /**
     * Get all polling data for specified section (carrier)
     */
    HashMap<?, ?> getSectionCarrierPollData(Statement s, Long sectionID) throws SQLException;

    /**
     * Get last spectrum for specified section
     */
    double[][] getSectionSpectrum(Statement s, Long sectionID) throws SQLException;

    /**
     * Copy spectrum of specified band and section to mask
     *
     * @throws SQLException
     */
    void copySpectrumToMask(Statement s, Long time, Long bandID, Noise noise, Double minFr, Double maxFr)
            throws SQLException;

    /**
     * Get spectrum from last spectrum of specified band
     *
     * @throws SQLException
     */
    SpectrumRes getSpectrumLastForBand(Statement s, Long bandID) throws SQLException;
}
