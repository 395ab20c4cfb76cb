/*
 * Carries one carrier's measurement record: ids and names, an active flag, parameter strings and
 * poll values keyed by name, and lists of row arrays to delete, insert or update.
 */
package satis.spectrum.sm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Измерения несущей.
public class CarrierData
{
    public Long carrierId;
    public Long sectionCarrierId;
    public String carrierName;
    public String sectionCarrierName;
    public boolean active = true; 
        
    /**
     * Values are strings keyed by lower-case names such as rxfrequency and rxrate, which
     * CarrierComputer parses itself.
     */
    public Map<String, String> params = new HashMap<String, String>(50);
    public Map<String, PollParamData> pollParams = new HashMap<String, PollParamData>(50);
    
    public boolean isContainLastRecords = false;
    public List<Object[]> deleteLastCarriers;
    public List<Object[]> insertLastCarriers;
    public List<Long> notActiveCarriers;
    
    public List<Object[]> insertPollData;
    public List<Object[]> updateLastPollData;
    public List<Object[]> updateConf;
}
