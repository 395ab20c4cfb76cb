package satis.spectrum.sm;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import satis.xmlconf.Datas;

/**
 * Methods for spectrum data server 
 */
public interface SpectrumManager{

	/**
	 * Read an array of section IDs for the given transponder ID;<br>
	 * each section can have any number of SpectrumDataContainers
	 * @param TID the transponder ID
	 * @return list of sections
	 * @throws RemoteException
	 */
	public ArrayList<Long> getSectionsForTransponder(Long TID)
			throws RemoteException;

	/**
	 * Read an array of section spectrum bands for the given section ID
	 * @param ID the section ID
	 * @return list of section spectrum bands
	 * @throws RemoteException
	 */
	public ArrayList<Band> getSectionBands(Long ID, boolean withCarriers) throws RemoteException;

	/**
	 * Read a band for ID
	 * 
	 * @param objectID the object ID
	 * @param bandID the band ID
	 * @return the band
	 * @throws RemoteException
	 */
	public Band getBand(Long objectID, Long bandID, boolean withCarriers) throws RemoteException;

	/**
	 * Returns the spectrum data containers for the given band
	 * @param transponderID the transponder ID
	 * @param withNoise if the additional data is needed with data points, specify <i>true</i>
	 * @return <i>HashMap<noise ID,ArrayList<Spectrum Data Container>></i> list of spectrum data containers
	 * @throws RemoteException
	 */
	public HashMap<Long, ArrayList<SpectrumDataContainer>> getLastSpectrumForTransponder(
			Long transponderID, boolean withNoise) throws RemoteException;
	
	/**
	* Compresses in the zlib format the binary images of the spectrums of an array (subnet or section) 
	* @param array list of nodes in the given subnet or section
	* @return byte array with binary images of the spectrums of an array (subnet or section) in the zlib format
	 */
	public byte[] getLastSpectrumForBands(ArrayList<?> array) throws RemoteException;

	/**
	 * Gets the section bands for the given carrier
	 * @param carrierID the ID of the carrier
	 * @return <i>HashMap<sectionID,Band></i> the map of bands for the carrier where sectionID is the ID of the section (SectionObject)
	 * @throws RemoteException
	 */
	public HashMap<Long, Band> getSectionBandsForCarrier(Long carrierID) throws RemoteException;

	/**
	 * Compresses in the zlib format the binary image of the band spectrum
	 * @param bandID the band ID
	 * @return byte array with the binary image of the band spectrum in zlib format
	 * @throws RemoteException
	 */
	public byte[] getLastSpectrumForBand(Long bandID) throws RemoteException;

	/**
	 * Gets the comment for the given object or the comment for the object's section
	 * @param objectID the object ID
	 * @return the comment for the given object or the comment for the object's section
	 * @throws RemoteException
	 */
	public String getComment(Long objectID) throws RemoteException;

	/**
	 * Gets the carrier for the given carrier ID
	 * @param carrierID the carrier ID
	 * @return the carrier for the given carrier ID
	 * @throws RemoteException
	 */
	public Carrier getCarrier(Long carrierID) throws RemoteException;

	/**
	 * Gets the section carrier for the given section carrier ID
	 * @param sectionCarrierID the section carrier ID
	 * @return the section carrier for the given section carrier ID
	 * @throws RemoteException
	 */
	public SectionCarrier getSectionCarrier(Long sectionCarrierID) throws RemoteException;

	/**
	 * Gets the set of carriers for the given carrier IDs
	 * @param carrierIDs the set of carrier IDs
	 * @return the list of carriers
	 * @throws RemoteException
	 */
	public ArrayList<Carrier> getCarriers(ArrayList<Long> carrierIDs) throws RemoteException;

	/**
	 * Gets the set of sectioncarriers for the given sectioncarrier IDs
	 * @param sectionCarrierIDs the set of sectioncarrier IDs
	 * @return the list of section carriers
	 * @throws RemoteException
	 */
	public ArrayList<SectionCarrier> getSectionCarriers(
			ArrayList<Long> sectionCarrierIDs) throws RemoteException;

	/**
	 * Gets polling parameter values for the carrier
	 * @param nodeID the carrier node ID
	 * @return <i>HashMap<param name, param value></i>
	 * @throws RemoteException
	 */
	public HashMap<String, String> getCarrierPollingData(Long nodeID) throws RemoteException;

	/**
	 * Range and device are boxed Long here, while getSpectrumImmediately takes the device as a
	 * primitive long.
	 */
	byte[] getLastSpectrums(Long nodeID, Long range, Long device) throws RemoteException;

	/**
	 * Unlike the neighbouring methods, this returns a CompressedSpectrum object rather than a byte
	 * array.
	 */
	CompressedSpectrum getFaultSpectrum(Long nodeID, long fault_time) throws RemoteException;
		
	/**
	 * This overload takes the range as a Datas object; the overloads below take a range ID or
	 * explicit start and stop frequencies in Hz.
	 */
	byte[] getSpectrumImmediately(Long nodeID, Datas range, long device) throws RemoteException;

	/**
	 * Reads the spectrum from the given spectrum analyzer immediately ignoring time schedules
	 * @param spectrumAnalyzerID the nodeID for the spectrum anylyzer
	 * @param rangeID the rangeID for the spectrum anylyzer
	 * @param startFreq the start frequence (Hz)
	 * @param stopFreq the stop frequence (Hz)
	 * @param rbw the resolution bandwidth value (Hz)
	 * @param settings the additional settings for the spectrum analyzer
	 * @param device the device ID for additional settings
	 * @return the binary image of the spectrum
	 * @throws RemoteException
	 */
	byte[] getSpectrumImmediately(Long spectrumAnalyzerID, Long rangeID,
			double startFreq, double stopFreq, double rbw, Datas settings, long device)
			throws RemoteException;

	/**
	 * Reads the spectrum from the given spectrum analyzer immediately ignoring time schedules
	 * @param spectrumAnalyzerID the nodeID for the spectrum anylyzer
	 * @param startFreq the start frequence (Hz)
	 * @param stopFreq the stop frequence (Hz)
	 * @param rbw the resolution bandwidth value (Hz)
	 * @param settings the additional settings for the spectrum analyzer
	 * @param device the device ID for additional settings
	 * @return the binary image of the spectrum
	 * @throws RemoteException
	 */
	byte[] getSpectrumImmediately(Long spectrumAnalyzerID, double startFreq,
			double stopFreq, double rbw, Datas settings, long device)
			throws RemoteException;

	/**
	 * Unlocks explicitly the session for the given spectrum analyzer or the given postion within the given node
	 * @param objectID the node ID
	 * @param device the postion within the node
	 * @throws RemoteException
	 */
	void unlockSA(Long objectID, long device) throws RemoteException;

	/**
	 * Gets the connection parameters for the given node and device
	 * @param nodeID the node ID
	 * @param deviceID the postion within the node
	 * @return parameters
	 */
	public Datas getConnectionParameters(Long nodeID, Long deviceID) throws RemoteException;

	/**
	 * Takes whole SectionCarrier objects; their equality rests on the logical ID, not on nodeID.
	 */
	public void updateSectionCarriers(ArrayList<SectionCarrier> carriers) throws RemoteException;

	/**
	 * Updates the carriers of the given node with the added, modified and removed carriers
	 * @param added the list of carriers which are added
	 * @param nodeID the node ID which carriers are updated
	 * @param modified the list of carriers which are modified
	 * @param removed the list of IDs for all carriers which are removed
	 * @throws RemoteException
	 */
	public void updateCarriers(ArrayList<Carrier> added, Long nodeID,	ArrayList<Carrier> modified, ArrayList<Long> removed) throws RemoteException;

	/**
	 * Starts updating the spectrum for the given section
	 * @param objectID the section object ID  
	 * @param type the type of data updater
	 * @throws RemoteException
	 */
	public void updateSectionSpectrum(Long objectID, int type) throws RemoteException;

	/**
	 * Adds the given set of basic noise points under the given frequences to the given noise object
	 * @param ID the object ID
	 * @param freqs the frequence values
	 * @param levels the signal values
	 * @throws RemoteException
	 */
	public void addNoisePoints(Long ID, double[] freqs, double[] levels) throws RemoteException;

	/**
	 * Sets the given set of the basic noise points under the given frequences to the given noise object
	 * @param ID the object ID
	 * @param freqs the frequence values
	 * @param levels the signal values
	 * @throws RemoteException
	 */
	public void setNoisePoints(Long ID, double[] freqs, double[] levels) throws RemoteException;

	/**
	 * Removes the given set of nearest basic noide points under the given frequences of the given noise object
	 * @param ID the object ID
	 * @param freqs the frequence values
	 * @throws RemoteException
	 */
	public void removeNoisePoints(Long ID, double[] freqs) throws RemoteException;

	/**
	 * Returns the noise points of the noise object
	 * @param ID the noise object ID
	 * @return the noise points of the noise object
	 * @throws RemoteException
	 */
	public double[][] getNoisePoints(Long ID) throws RemoteException;

	/**
	 * List of band devices
	 * @return list of band devices
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Integer, HashMap<Integer, BandDevice>> getBandsDevices()
			throws RemoteException;

	/**
	 * Saves the given set of masks on the disk and if needed for the spectrum
	 * @param masks set of masks
	 * @throws RemoteException
	 */
	public void saveMask(HashMap<Long, HashMap<String, Object>> masks)
			throws RemoteException;

	/**
	 * Saves the given noise object on the disk and if needed for the spectrum and the spectrum analyzer
	 * @param node_ID the spectrum ID for the spectrum the mask object belongs to
	 * @param sa_id the spectrum analyzer ID on which the mask would be used
	 * @param noise the mask configuration and data points
	 * @param rbw the resolution band width used to create the mask
	 * @param actime the possible scan time used to create the mask
	 * @throws RemoteException
	 */
	public void saveMask(Long node_ID, Long sa_id,	Noise noise, double rbw, double actime) throws RemoteException;

	/**
	 * Gets the list of carriers for the given band ID
	 * @param bandID the band ID
	 * @return the list of carriers
	 */
	public List<Carrier> getCarriers(long bandID);
	
}
