package satis.spectrum.sm;

import java.util.HashMap;
import java.util.Map;

// Параметр опроса несущей (из pollconf).
public class PollParamData
{
    public Long id;
    public String name;

    /**
     * Setting values keyed by setting name, as read from pollconf.
     */
    public Map<String, String> params = new HashMap<String, String>();
}
