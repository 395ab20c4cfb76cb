/*
 * Reads and writes configuration, polling results, noise points and fault spectra for an Oracle
 * database through JDBC, building each SQL statement as text or with ? placeholders. Read methods
 * either run a query and fill maps or lists from the rows, or hand the rows to a caller-supplied
 * ResultSetListener through the inherited listResultSet. Write methods build one Object[] per row,
 * ordered to match the placeholders, and pass the list to the inherited executePreparedStatement.
 * Caller-supplied text that goes into a quoted literal passes through escapeLiteral, and a
 * caller-supplied column name passes through checkIdentifier. The class keeps no state between
 * calls.
 */
package satis.spectrum.sm;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every method takes its Statement or Connection from the caller, so opening, committing and
 * closing them stays with the caller; only ResultSets opened here are closed here.
 */
public class DBMediatorOracle extends DBMediatorAbstract {

    /**
     * @param parentID id СЂРѕРґРёС‚РµР»СЊСЃРєРѕРіРѕ СЌР»РµРјРµРЅС‚Р°
     * @param names    РёРјРµРЅР° РїР°СЂР°РјРµС‚СЂРѕРІ РєРѕРЅС„РёРіСѓСЂР°С†РёРё
     * @return СЃРѕРІРѕРєСѓРїРЅРѕСЃС‚СЊ РЅРѕРјРµСЂРѕРІ РґРѕС‡РµСЂРЅРёС… СѓР·Р»РѕРІ Рё Р·РЅР°С‡РµРЅРёР№ РїР°СЂР°РјРµС‚СЂРѕРІ
     */
    public HashMap<Long, HashMap<String, String>> getChildrenParameters(Statement st, Long parentID, String[] names)
            throws SQLException {
        // Maps each child's LogicalID to its own name-to-value map of SystemConf entries.
        final HashMap<Long, HashMap<String, String>> confs = new HashMap<Long, HashMap<String, String>>();
        StringBuffer query = new StringBuffer();
        // Joins configuration rows to the logical nodes whose ParentID is the given parent, so
        // only direct children are returned.
        query.append("SELECT b.LogicalID, a.Name, a.Value FROM SystemConf a, LogicalNodes b WHERE b.ParentID=");
        query.append(parentID).append(" AND a.id=b.NodeID");
        // A null or empty names array adds no name filter, so every parameter of every child is
        // returned.
        if (names != null && names.length > 0) {
            query.append(" AND (");
            // For names {"a","b"} this adds " AND (a.Name='a' OR a.Name='b')"; each name has its
            // quotes doubled first.
            for (int i = 0; i < names.length; i++) {
                query.append("a.Name='").append(escapeLiteral(names[i])).append("'");
                if (i != names.length - 1)
                    query.append(" OR ");
            }
            query.append(")");
        }
        // The listener gets each row as strings in select order: LogicalID, Name, Value.
        listResultSet(st, query.toString(), new ResultSetListener() {
            public void next(String[] row) {
                Long id = Long.valueOf(row[0]);
                // The first row for a LogicalID creates its inner map; later rows for the same id
                // add to that map.
                if (!confs.containsKey(id)) {
                    HashMap<String, String> conf = new HashMap<String, String>();
                    confs.put(id, conf);
                }
                if (confs.containsKey(id)) {
                    HashMap<String, String> conf = confs.get(id);
                    // If one child has two rows with the same Name, the row read later replaces
                    // the earlier value.
                    conf.put(row[1], row[2]);
                }
            }
        });
        return confs;
    }

    /**
     * РџРѕР»СѓС‡Р°РµС‚ РїР°СЂР°РјРµС‚СЂС‹ РѕРїСЂРѕСЃР° РґР»СЏ РѕР±СЉРµРєС‚Р°
     *
     * @param objectID id РѕР±СЉРµРєС‚Р°
     * @param names    РёРјРµРЅР° РїР°СЂР°РјРµС‚СЂРѕРІ РѕРїСЂРѕСЃР°
     * @return СЃРѕРІРѕРєСѓРїРЅРѕСЃС‚СЊ Р·РЅР°С‡РµРЅРёР№ РїР°СЂР°РјРµС‚СЂРѕРІ РѕРїСЂРѕСЃР°
     */
    public HashMap<String, HashMap<String, String>> getPollParam(Statement st, Long objectID, String[] names) throws SQLException {
        // Keyed by polling parameter name; each inner map holds that parameter's PollConf
        // name/value pairs plus the PollConf ID under "polling_param_id".
        HashMap<String, HashMap<String, String>> parameters = new HashMap<String, HashMap<String, String>>();
        StringBuffer query = new StringBuffer();
        query.append("SELECT a.Name, b.ID, b.Name, b.Value FROM PollingParam a, PollConf b WHERE a.ParentID=");
        query.append(objectID);
        if (names != null && names.length > 0) {
            query.append(" AND ");
            // Parentheses are added only for two or more names, so one name gives " AND
            // a.Name='x'" and two give " AND (a.Name='x' OR a.Name='y')".
            if (names.length > 1)
                query.append("(");
            for (int i = 0; i < names.length; i++) {
                query.append("a.Name='").append(escapeLiteral(names[i])).append("'");
                if (i != names.length - 1)
                    query.append(" OR ");
            }
            if (names.length > 1)
                query.append(")");
        }
        // The join condition is appended after the optional name filter; since the filter is fully
        // enclosed, AND still binds it to the whole OR group.
        query.append(" AND b.ID=a.NodeID");
        ResultSet rs = null;
        try {
            rs = st.executeQuery(query.toString());
            while (rs.next()) {
                String pollName = rs.getString(1);
                HashMap<String, String> conf = parameters.get(pollName);
                // The first row for a poll name creates its map and records b.ID once; later rows
                // for that name only add name/value pairs.
                if (conf == null) {
                    conf = new HashMap<String, String>();
                    conf.put("polling_param_id", rs.getString(2));
                    parameters.put(pollName, conf);
                }
                conf.put(rs.getString(3), rs.getString(4));
            }
            return parameters;
        } catch (SQLException exc) {
            throw exc;
        } finally {
            // A failure while closing is printed, not thrown, so it cannot replace the result or
            // the original exception.
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
        }
    }

    /**
     * Р·Р°РїРёСЃС‹РІР°РµС‚ Сѓ РЈР—Р»Р° РёРјСЏ РїР°СЂР°РјРµС‚СЂР° Рё РµРіРѕ Р·РЅР°С‡РµРЅРёРµ
     *
     * @param id         id СѓР·Р»Р°
     * @param parameters РјР°СЃСЃРёРІ РјР°СЃСЃРёРІРѕРІ РёРјРµРЅ РїР°СЂР°РјРµС‚СЂРѕРІ Рё Р·РЅР°С‡РµРЅРёР№
     */
    public void updateParameters(Connection conn, Long id, String[][] parameters) throws SQLException {
        // The node id is placed in the SQL text, while the value and the name are bound per row.
        String query = "UPDATE SystemConf SET value=? WHERE id=" + id + " AND name=?";
        ArrayList<Object[]> list = new ArrayList<Object[]>(parameters.length);
        for (int i = 0; i < parameters.length; i++) {
            // Each parameters[i] is {name, value}; the pair is swapped to {value, name} to match
            // the order of the two placeholders.
            list.add(new Object[]{parameters[i][1], parameters[i][0]});
        }
        executePreparedStatement(conn, query, list);

    }

    //===============================================================================================================
    // РѕСЃС‚Р°Р»СЊРЅРѕРµ
    //===============================================================================================================

    /**
     * РџРѕР»СѓС‡Р°РµС‚ РєРѕР»РёС‡РµСЃС‚РІРѕ РѕС‚СЃС‡С‘С‚РѕРІ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р° РёР· РёСЃС…РѕРґРЅРѕРіРѕ СЃРїРёСЃРєР° РјРµР¶РґСѓ РјРёРЅРёРјР°Р»СЊРЅРѕР№ Рё РјР°РєСЃРёРјР°Р»СЊРЅРѕР№
     * СЂР°Р±РѕС‡РёРјРё С‡Р°СЃС‚РѕС‚Р°РјРё РїРѕР»РѕСЃС‹.
     *
     * @param sectionID СѓР·РµР» РїРѕР»РѕСЃС‹
     */
    public int getNoisePointCount(Statement st, Long sectionID, Double minFr, Double maxFr) throws SQLException {
        // Stays 0 when the query returns no row.
        int count = 0;
        ResultSet rs = null;
        try {
            String query;
            // The frequency range is used only when both bounds are given; if either is null, all
            // points of the band are counted. Both bounds are inclusive.
            if (minFr != null && maxFr != null)
                query = "SELECT count(*) FROM noisepoints WHERE bandid=" + sectionID + " AND freq>=" + minFr + " AND freq<=" + maxFr;
            else
                query = "SELECT count(*) FROM noisepoints WHERE bandid=" + sectionID;
            rs = st.executeQuery(query);
            if (rs.next())
                count = rs.getInt(1);
        } catch (SQLException exc) {
            throw exc;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
        }
        return count;
    }

    /**
     * Р§РёС‚Р°РµС‚ РѕС‚СЃС‡С‘С‚С‹ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р° РёР· Р±Р°Р·С‹ РґР°РЅРЅС‹С…
     *
     * @param sectionID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° РїРѕР»РѕСЃС‹
     */
    public void readNoisePoints(Statement st, Long sectionID, double[] freq, double[] sign, Double minFr, Double maxFr) throws SQLException {
        // Index of the next free slot in freq and sign.
        int i = 0;
        ResultSet rs = null;
        try {
            String query;
            // The WHERE clause matches getNoisePointCount with the same arguments, so that count
            // can be used to size the two arrays.
            if (minFr != null && maxFr != null)
                query = "SELECT freq, sign FROM noisepoints WHERE bandid=" + sectionID + " AND freq>=" + minFr + " AND freq<=" + maxFr + " ORDER BY freq";
            else
                query = "SELECT freq, sign FROM noisepoints WHERE bandid=" + sectionID + " ORDER BY freq";
            rs = st.executeQuery(query);
            // Rows come in ascending frequency; reading stops when freq is full, so extra rows are
            // skipped. Slots past the last row keep their old contents, and sign must be at least
            // as long as the number of rows filled.
            while (rs.next() && i < freq.length) {
                freq[i] = rs.getDouble(1);
                sign[i++] = rs.getDouble(2);
            }
        } catch (SQLException exc) {
            throw exc;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
        }
    }

    /**
     * Р·Р°РїРёСЃС‹РІР°РµС‚ РѕС‚СЃС‡С‘С‚С‹ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р°
     *
     * @param conn      РїРѕРґРєР»СЋС‡РµРЅРёРµ Рє Р±Р°Р·Рµ РґР°РЅРЅС‹С…
     * @param sectionID СѓР·РµР» РїРѕР»РѕСЃС‹
     * @param freq      РѕР±СѓС‡Р°СЋС‰РёРµ С‡Р°СЃС‚РѕС‚С‹
     * @param sign      Р·РЅР°С‡РµРЅРёСЏ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р° РІ С‚РѕС‡РєР°С…
     */
    public void updateNoisePoints(Connection conn, Long sectionID, double[] freq, double[] sign, double[] noise_freq, double[] noise_sign) throws SQLException {
        // Rows are matched on band and exact frequency; only the sign column is changed.
        String query = "UPDATE noisepoints SET sign=? WHERE bandid=" + sectionID.longValue() + " AND freq=?";
        ArrayList<Object[]> list = new ArrayList<Object[]>();
        // Each frequency in freq is searched for in noise_freq. Only frequencies found there are
        // updated, so a new frequency is ignored here and must go through insertNoisePoints.
        for (int i = 0; i < freq.length; i++) {
            for (int j = 0; j < noise_freq.length; j++) {
                // Matching uses exact double equality. For freq={10.0,12.5},
                // noise_freq={12.5,15.0}, only 12.5 matches, so one update is queued and
                // noise_sign[0] becomes sign[1].
                if (noise_freq[j] == freq[i]) {
                    // Sign and frequency are bound as float, in placeholder order, so the
                    // frequency is compared at float precision.
                    list.add(new Object[]{(float) sign[i], (float) freq[i]});
                    // When noise_sign is given, the in-memory copy is kept in step with the
                    // database row.
                    if (noise_sign != null)
                        noise_sign[j] = sign[i];
                    // Only the first matching entry in noise_freq is updated for each frequency.
                    break;
                }
            }

        }
        executePreparedStatement(conn, query, list);
    }

    /**
     * Р·Р°РїРёСЃС‹РІР°РµС‚ РѕС‚СЃС‡С‘С‚С‹ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р°
     *
     * @param conn      РїРѕРґРєР»СЋС‡РµРЅРёРµ Рє Р±Р°Р·Рµ РґР°РЅРЅС‹С…
     * @param sectionID СѓР·РµР» РїРѕР»РѕСЃС‹
     * @param freq      РѕР±СѓС‡Р°СЋС‰РёРµ С‡Р°СЃС‚РѕС‚С‹
     * @param sign      Р·РЅР°С‡РµРЅРёСЏ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р° РІ С‚РѕС‡РєР°С…
     */
    public void insertNoisePoints(Connection conn, Long sectionID, double[] freq, double[] sign) throws SQLException {
        // Null or empty arrays insert nothing and skip the database call.
        if ((freq == null) || (sign == null) || (freq.length <= 0) || (sign.length <= 0)) return;
        String query = "INSERT INTO noisepoints(bandid,freq,sign) VALUES(" + sectionID + ",?,?)";
        ArrayList<Object[]> list = new ArrayList<Object[]>(freq.length);
        // Pairs are taken up to the shorter array: freq of length 5 and sign of length 3 insert 3
        // rows.
        int len = Math.min(freq.length, sign.length);
        for (int i = 0; i < len; i++) {
            // Both values are narrowed to float, in the order of the freq and sign placeholders.
            list.add(new Object[]{(float) freq[i], (float) sign[i]});
        }
        executePreparedStatement(conn, query, list);
    }

    /**
     * РЈРґР°Р»СЏРµС‚ РѕС‚СЃС‡С‘С‚С‹ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р° РёР· Р±Р°Р·С‹ РґР°РЅРЅС‹С…
     *
     * @param conn      РїРѕРґРєР»СЋС‡РµРЅРёРµ Рє Р±Р°Р·Рµ РґР°РЅРЅС‹С…
     * @param sectionID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° РїРѕР»РѕСЃС‹
     */
    public void removeNoisePoints(Connection conn, Long sectionID, double[] freq) throws SQLException {
        // A null or empty array deletes nothing and skips the database call.
        if ((freq == null) || (freq.length <= 0)) return;
        String query = "DELETE FROM noisepoints WHERE bandid=" + sectionID + " AND freq=?";
        ArrayList<Object[]> list = new ArrayList<Object[]>(freq.length);
        for (int i = 0; i < freq.length; i++) {
            // One delete per frequency, bound as float like the values written by
            // insertNoisePoints and updateNoisePoints.
            list.add(new Object[]{(float) freq[i]});
        }
        executePreparedStatement(conn, query, list);
    }

    /**
     * РЈРґР°Р»СЏРµС‚ РѕС‚СЃС‡С‘С‚С‹ РїРѕС‚РµСЂРё СЃРёРіРЅР°Р»Р° РёР· Р±Р°Р·С‹ РґР°РЅРЅС‹С…
     *
     * @param sectionID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° РїРѕР»РѕСЃС‹
     */
    public void removeNoisePoints(Statement st, Long sectionID) throws SQLException {
        // Deletes every noise point of the band, whatever its frequency.
        st.execute("DELETE FROM noisepoints WHERE bandid=" + sectionID);
    }

    /**
     * Р·Р°РїРёСЃС‹РІР°РµС‚ СЃРїРµРєС‚СЂ РїРѕ РєР°РЅР°Р»Сѓ.
     *
     * @param conn        РїРѕРґРєР»СЋС‡РµРЅРёРµ Рє Р±Р°Р·Рµ РґР°РЅРЅС‹С…
     * @param logicalTransponderID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° С‚СЂР°РЅСЃРїРѕРЅРґРµСЂР°
     * @param time                 РІСЂРµРјСЏ РёР·РјРµСЂРµРЅРёСЏ
     * @param minFr                РЅРёР¶РЅСЏСЏ РіСЂР°РЅРёС†Р° СЃРїРµРєС‚СЂР°
     * @param maxFr                РІРµСЂС…РЅСЏСЏ РіСЂР°РЅРёС†Р° СЃРїРµРєС‚СЂР°
     * @param spectr               РјР°СЃСЃРёРІ СЃРїРµРєС‚СЂР°
     * @param mask                 РјР°СЃСЃРёРІ С„Р»Р°РіРѕРІ
     * @param faultRegions         РїСЂРѕРїСѓСЃРєРё
     */
    public void saveFaultSpectrum(Connection conn, Long logicalTransponderID, Long sectionID, Long bandID, double time,
                                  double minFr, double maxFr, Noise noise, byte[] spectr, byte[] mask, List<Region> faultRegions) throws SQLException {
        // Inserts one fault spectrum row; nothing is replaced, so the same time and node can be
        // saved twice.
        String query = "INSERT INTO faultspectrums(Time,NodeID,sectionid,bandid,MinFr,MaxFr,Spectrum,mask,a0,a1,a2,a3,regions)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        ArrayList<Object[]> list = new ArrayList<Object[]>(1);
        // Values follow the column list: the four noise coefficients 0 to 3 fill a0 to a3, and the
        // regions column gets whatever SystemUtil.getObject returns for the list.
        list.add(new Object[]{time, logicalTransponderID, sectionID, bandID, minFr, maxFr, spectr, mask,
                noise.getKoef(0), noise.getKoef(1), noise.getKoef(2), noise.getKoef(3),
                SystemUtil.getObject(faultRegions)});
        executePreparedStatement(conn, query, list);
    }

    /**
     * Р§РёС‚Р°РµС‚ СЃРїРµРєС‚СЂ РїРѕ РєР°РЅР°Р»Сѓ.
     *
     * @param transponderID        РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° С‚СЂР°РЅСЃРїРѕРЅРґРµСЂР°
     * @param time                 РІСЂРµРјСЏ РёР·РјРµСЂРµРЅРёСЏ
     * @return С…РїР°СЂР°РєС‚РµСЂРёСЃС‚РёРєР° РєРѕРЅС‚СЂРѕР»РёСЂСѓРµРјРѕРіРѕ РѕР±СЉРµРєС‚Р°
     */
    public Object[] getFaultSpectrum(Statement st, Long transponderID, long time) throws SQLException {
        // Stays null when no row matches the time and node id.
        Object[] parameters = null;
        ResultSet rs = null;
        try {
            // The array is filled in select order: maxfr, minfr, a0 to a3 as Double, spectrum and
            // regions as byte[] or null, sectionid and bandid as Long, mask as byte[] or null.
            // Note that maxfr comes before minfr here.
            String query = "SELECT maxfr,minfr,a0,a1,a2,a3,spectrum,regions,sectionid,bandid,mask FROM faultspectrums"
                    + " WHERE time=" + time + " " + "AND nodeid=" + transponderID;
            rs = st.executeQuery(query);
            if (rs.next()) {
                parameters = new Object[rs.getMetaData().getColumnCount()];
                int pos = 0;
                // pos++ picks the array slot before the call reads pos, so slot 0 gets column 1,
                // slot 1 gets column 2, and so on; after the six doubles pos is 6.
                parameters[pos++] = rs.getDouble(pos);
                parameters[pos++] = rs.getDouble(pos);
                parameters[pos++] = rs.getDouble(pos);
                parameters[pos++] = rs.getDouble(pos);
                parameters[pos++] = rs.getDouble(pos);
                parameters[pos++] = rs.getDouble(pos);
                // Blob columns are read as column pos+1 before pos moves on: spectrum is column 7
                // into slot 6, regions is column 8 into slot 7.
                Blob blob = rs.getBlob(pos + 1);
                if (blob != null) {
                    // The buffer is sized to the blob's full length, cast to int, and filled by
                    // readBlob.
                    byte[] bytes = new byte[(int) blob.length()];
                    try {
                        readBlob(blob, bytes);
                    } catch (java.io.IOException exc) {
                        exc.printStackTrace();
                        // An I/O failure while reading the blob is printed, then rethrown as an
                        // SQLException carrying only its message.
                        throw new SQLException(exc.getMessage());
                    }
                    parameters[pos++] = bytes;
                } else {
                    parameters[pos++] = null;
                }
                blob = rs.getBlob(pos + 1);
                if (blob != null) {
                    byte[] bytes = new byte[(int) blob.length()];
                    try {
                        readBlob(blob, bytes);
                    } catch (java.io.IOException exc) {
                        exc.printStackTrace();
                        throw new SQLException(exc.getMessage());
                    }
                    parameters[pos++] = bytes;
                } else {
                    parameters[pos++] = null;
                }
                // With pos at 8 these read sectionid from column 9 into slot 8 and bandid from
                // column 10 into slot 9.
                parameters[pos++] = rs.getLong(pos);
                parameters[pos++] = rs.getLong(pos);
                // Mask is column 11 into slot 10, the last of the column-count slots.
                blob = rs.getBlob(pos + 1);
                if (blob != null) {
                    byte[] bytes = new byte[(int) blob.length()];
                    try {
                        readBlob(blob, bytes);
                    } catch (java.io.IOException exc) {
                        exc.printStackTrace();
                        throw new SQLException(exc.getMessage());
                    }
                    parameters[pos++] = bytes;
                } else {
                    parameters[pos++] = null;
                }
            }
        } catch (SQLException exc) {
            throw exc;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
        }
        return parameters;
    }

    /**
     * РЈРґР°Р»СЏРµС‚ СЃС‚Р°СЂС‹Рµ СЃРїРµРєС‚СЂС‹
     *
     * @param logicalTransponderID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° С‚СЂР°РЅСЃРїРѕРЅРґРµСЂР°
     * @param maxTime              РґРѕ РєР°РєРѕРіРѕ РІСЂРµРјРµРЅРё РёР·РјРµСЂРµРЅРёСЏ СЃС‚РёСЂР°С‚СЊ СЃРїРµРєС‚СЂС‹
     */
    public void deleteOldFaultSpectrums(Statement st, Long logicalTransponderID, long maxTime) {
        try {
            // Deletes the node's spectra measured strictly before maxTime; a spectrum at exactly
            // maxTime is kept.
            st.executeUpdate("DELETE FROM faultspectrums WHERE nodeid=" + logicalTransponderID + " AND time<" + maxTime);
        } catch (SQLException exc) {
            // Errors are printed and not thrown, so callers cannot tell whether the delete ran.
            exc.printStackTrace();
        }
    }

    /**
     * Р£РґР°Р»СЏРµС‚ РІСЃРµ РґР°РЅРЅС‹Рµ РёР· Р±Р°Р·С‹ РґР°РЅРЅС‹С…
     *
     * @param transponderID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° С‚СЂР°РЅСЃРїРѕРЅРґРµСЂР°
     */
    public void clearTransponderData(Statement st, Long transponderID) {
        try {
            // Removes every fault spectrum of the node at any time; errors are printed and
            // swallowed as in deleteOldFaultSpectrums.
            st.execute("DELETE FROM faultspectrums WHERE nodeid=" + transponderID);
        } catch (SQLException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Р·Р°РіСЂСѓР¶Р°РµС‚ РїР°СЂР°РјРµС‚СЂС‹ РѕРїСЂРѕСЃР° Рё РёС… Р·РЅР°С‡РµРЅРёСЏ
     */
    public void getCarriersPollConf(Statement st, Long bandID, ResultSetListener listener) throws SQLException {
        // Rows are: configuration node id, polling parameter node id, polling parameter name,
        // setting name and setting value. They cover all nodes whose 'bandid' setting equals the
        // band id as text.
        String query = "SELECT a.id, b.NodeID, b.Name, c.Name, c.Value FROM SystemConf a, PollingParam b, PollConf c"
                + " WHERE a.Name='bandid' AND a.Value='" + bandID + "' AND b.ParentID=a.id AND c.id=b.NodeID";
        listResultSet(st, query, listener);
    }


    /**
     * Each Object[] must hold 19 values in the placeholder order: time through
     * carrierfreqratestatus, with the row id last.
     */
    public void insertLastCarriers(Connection conn, List<Object[]> list) throws SQLException {
        // Each row becomes a one-row source from Dual. A row whose id already exists in
        // lastcarriers has every other column updated; otherwise a new row is inserted with that
        // id.
        String query = "MERGE INTO lastcarriers p "
                + "USING (SELECT ? time,? num,? numok,? signalnoise,? signalnoisestatus,? carriersignalstatus,? bandwidth,"
                + "? bandwidthstatus,? carrierfreq,? carrierfreqstatus,? errorrate,? errorratestatus,"
                + "? deltacarriersignal,? deltabandwidth,? deltacarrierfreq,? hindrancestatus,"
                + "? bandwidthratestatus,? carrierfreqratestatus,? id from Dual) d "
                + "ON (d.id=p.id) "
                + "WHEN MATCHED THEN UPDATE SET p.time=d.time,p.num=d.num,p.numok=d.numok,p.signalnoise=d.signalnoise,"
                + "p.signalnoisestatus=d.signalnoisestatus,p.carriersignalstatus=d.carriersignalstatus,"
                + "p.bandwidth=d.bandwidth,p.bandwidthstatus=d.bandwidthstatus,p.carrierfreq=d.carrierfreq,"
                + "p.carrierfreqstatus=d.carrierfreqstatus,p.errorrate=d.errorrate,p.errorratestatus=d.errorratestatus,"
                + "p.deltacarriersignal=d.deltacarriersignal,p.deltabandwidth=d.deltabandwidth,"
                + "p.deltacarrierfreq=d.deltacarrierfreq,p.hindrancestatus=d.hindrancestatus,"
                + "p.bandwidthratestatus=d.bandwidthratestatus,p.carrierfreqratestatus=d.carrierfreqratestatus "
                + "WHEN NOT MATCHED THEN INSERT "
                + "(p.id,p.time,p.num,p.numok,p.signalnoise,p.signalnoisestatus,p.carriersignalstatus,p.bandwidth,"
                + "p.bandwidthstatus,p.carrierfreq,p.carrierfreqstatus,p.errorrate,p.errorratestatus,p.deltacarriersignal,"
                + "p.deltabandwidth,p.deltacarrierfreq,p.hindrancestatus,p.bandwidthratestatus,p.carrierfreqratestatus) "
                + "VALUES "
                + "(d.id,d.time,d.num,d.numok,d.signalnoise,d.signalnoisestatus,d.carriersignalstatus,d.bandwidth,"
                + "d.bandwidthstatus,d.carrierfreq,d.carrierfreqstatus,d.errorrate,d.errorratestatus,d.deltacarriersignal,"
                + "d.deltabandwidth,d.deltacarrierfreq,d.hindrancestatus,d.bandwidthratestatus,d.carrierfreqratestatus)";
        executePreparedStatement(conn, query, list);
    }

    public void clearLastCarriers(Connection conn, List<Long> ids) throws SQLException {
        // One timestamp is taken once and used for all ids, so the cleared rows share the same
        // time.
        Long time = System.currentTimeMillis();
        List<Object[]> args = new ArrayList<Object[]>();
        for (Long id : ids)
            args.add(new Object[]{time, id});
        // Only the status columns are reset to 0; the measured values such as signalnoise and
        // bandwidth keep their last contents.
        String query = "UPDATE lastcarriers set time=?,signalnoisestatus=0,carriersignalstatus=0,bandwidthstatus=0,"
                + "carrierfreqstatus=0,errorratestatus=0,hindrancestatus=0,bandwidthratestatus=0,carrierfreqratestatus=0"
                + " WHERE id=?";
        executePreparedStatement(conn, query, args);
    }

    /**
     * Р—Р°РїРёСЃС‹РІР°РµС‚ РІ Р±Р°Р·Сѓ РґР°РЅРЅС‹С… СЂРµР·СѓР»СЊС‚Р°С‚С‹ РѕРїСЂРѕСЃР°
     *
     * @param conn   РїРѕРґРєР»СЋС‡РµРЅРёРµ Рє Р±Р°Р·Рµ РґР°РЅРЅС‹С…
     */
    public void updateLastPollData(Connection conn, List<Object[]> list) throws SQLException {
        // Each Object[] is ordered time, status, lastpoll, severity, nodeid.
        String query = "UPDATE PollingParam SET time=?, status=?, lastpoll=?, severity=? WHERE nodeid=?";
        executePreparedStatement(conn, query, list);
    }

    public void insertPollData(Connection conn, List<Object[]> list) throws SQLException {
        // Each Object[] is ordered id, time, value, status.
        String query = "INSERT INTO PollData(id, time, value, status) VALUES(?,?,?,?)";
        executePreparedStatement(conn, query, list);
    }

    /**
     * РѕР±РЅРѕРІР»СЏРµС‚ РїР°СЂР°РјРµС‚СЂС‹ СЃРёСЃС‚РµРјС‹
     */
    public void updateConf(Connection conn, List<Object[]> list) throws SQLException {
        // Unlike updateParameters, the caller builds each Object[] itself in the order value, id,
        // name.
        String query = "UPDATE SystemConf SET value=? WHERE id=? AND name=?";
        executePreparedStatement(conn, query, list);
    }

    /**
     * Р—Р°РіСЂСѓР¶Р°РµС‚ РІСЃРµ РЎРЈ Р»РѕРіРёС‡РµСЃРєРѕРіРѕ С‚СЂР°РЅСЃРїРѕРЅРґРµСЂР°
     *
     * @param logicalTransponderID РёРґ РѕР±СЉРµРєС‚Р°
     */
    public ArrayList<Long> getSectionsByTransponder(Statement st, Long logicalTransponderID, String groupName)
            throws SQLException {
        // LogicalIDs of nodes whose 'tid' setting equals the given id and whose 'Active' setting
        // on the same node is '0'.
        final ArrayList<Long> sections = new ArrayList<Long>();
        String query = null;
        // The group "root" sees all such nodes; any other group sees only nodes listed for it in
        // LogicalRoles.
        if (groupName.equals("root"))
            query = "SELECT l.LogicalID FROM LogicalNodes l, SystemConf a, SystemConf b WHERE a.Name='tid' AND a.Value='"
                    + logicalTransponderID + "' AND "
                    + "b.id=a.id AND b.Name='Active' AND b.Value='0' AND l.NodeID=b.id";
        else
            query = "SELECT l.LogicalID FROM LogicalNodes l, LogicalRoles r,SystemConf a, SystemConf b WHERE a.Name='tid' AND a.Value='"
                    + logicalTransponderID + "' AND "
                    + "b.id=a.id AND b.Name='Active' AND b.Value='0' AND l.NodeID=b.id and l.logicalid=r.logicalid and r.groupname='"
                    + escapeLiteral(groupName) + "'";
        listResultSet(st, query, new ResultSetListener() {
            public void next(String[] row) {
                sections.add(Long.valueOf(row[0]));
            }
        });
        return sections;
    }

    /**
     * Р’РѕР·РІСЂР°С‰Р°РµС‚ СЃРїРёСЃРѕРє РўР’ РЎРЈ РЅР° С‚РµРєСѓС‰РµР№ РїРѕР»РѕСЃРµ
     *
     * @param bandID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РїРѕР»РѕСЃС‹
     * @return РјР°СЃСЃРёРІ РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂРѕРІ РЎРЈ
     */
    public ArrayList<Long> getSectionCarriersByBand(Statement st, Long bandID, String groupName) throws SQLException {
        // Returns SystemConf node ids, not LogicalIDs; compare getLogicalSectionCarriersByBand.
        final ArrayList<Long> sectionCarriers = new ArrayList<Long>();
        String query = null;
        // As in getSectionsByTransponder, "root" skips the LogicalRoles filter and any other group
        // is limited to its own entries.
        if (groupName.equals("root"))
            query = "SELECT id FROM SystemConf WHERE Name='bandid' AND Value='" + bandID + "'";
        else
            query = "SELECT s.id FROM SystemConf s,LogicalRoles l WHERE s.Name='bandid' AND s.Value='" + bandID + "' and l.logicalid=s.id and l.groupName='"
                    + escapeLiteral(groupName) + "'";
        listResultSet(st, query, new ResultSetListener() {
            public void next(String[] row) {
                sectionCarriers.add(Long.valueOf(row[0]));
            }
        });
        return sectionCarriers;
    }

    /**
     * Р’РѕР·РІСЂР°С‰Р°РµС‚ СЃРїРёСЃРѕРє Р›РўР’ РЎРЈ РЅР° С‚РµРєСѓС‰РµР№ РїРѕР»РѕСЃРµ
     *
     * @param bandID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РїРѕР»РѕСЃС‹
     * @return РјР°СЃСЃРёРІ Р›РѕРіРёС‡РµСЃРєРёС… РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂРѕРІ РЎРЈ
     */
    public ArrayList<Long> getLogicalSectionCarriersByBand(Statement st, Long bandID) throws SQLException {
        final ArrayList<Long> sectionCarriers = new ArrayList<Long>();
        // Same 'bandid' match as getSectionCarriersByBand, but mapped through LogicalNodes to
        // LogicalIDs, with no group filter.
        String query = "SELECT b.LogicalID FROM SystemConf a, LogicalNodes b WHERE a.Name='bandid' AND a.Value='" + bandID + "' AND b.NodeID=a.id";
        listResultSet(st, query, new ResultSetListener() {
            public void next(String[] row) {
                sectionCarriers.add(Long.valueOf(row[0]));
            }
        });
        return sectionCarriers;
    }

    /**
     * СЃРїРёСЃРѕРє РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂРѕРІ РЎРЈ, РёС… СЂРѕРґРёС‚РµР»РµР№ Рё С‚РёРїРѕРІ С‚РµРєСѓС‰РµР№ РїРѕР»РѕСЃС‹.
     * РЎРїРёСЃРѕРє СЃРѕСЂС‚РёСЂРѕРІР°РЅ РІ РїРѕСЂСЏРґРєРµ РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂРѕРІ РЎРЈ
     *
     * @param bandID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РїРѕР»РѕСЃС‹
     */
    public void getCarriersConfByBand(Statement st, Long bandID, ResultSetListener listener) throws SQLException {
        // For each node carrying the band, the rows join its parent's object, and C1 brings in the
        // settings of both the node and its parent's node. Rows are ordered by parent, node and
        // setting owner, so a listener can group settings by consecutive parent and node ids.
        String query = "SELECT L2.NodeID, L1.NodeID, O2.Name, O1.Name, C1.Name, C1.Value FROM"
                + " SystemConf C2, ObjectTable O1, LogicalNodes L1, LogicalNodes L2, ObjectTable O2, SystemConf C1"
                + " WHERE C2.Name='bandid' AND C2.Value='" + bandID + "' AND O1.NodeID=C2.id AND L1.NodeID= O1.NodeID AND "
                + "L2.LogicalID=L1.ParentID AND O2.NodeID=L2.NodeID AND (C1.id=C2.id OR C1.id=O2.NodeID)"
                + "ORDER By L2.NodeID, L1.NodeID, C1.id";
        listResultSet(st, query, listener);
    }

    /**
     * Р’РѕР·РІСЂР°С‰Р°РµС‚ СЃРїРёСЃРѕРє СѓР·Р»РѕРІ СЃ РѕРїСЂРµРґРµР»С‘РЅРЅС‹РјРё РєР»СЋС‡РѕРј Рё Р·РЅР°С‡РµРЅРёРµРј
     *
     * @param key   РєР»СЋС‡ РёСЃРєРѕРјРѕРіРѕ РїР°СЂРЅРѕРіРѕ РїР°СЂР°РјРµС‚СЂР°
     * @param id    РІСЃРїРѕРјРѕРіР°С‚РµР»СЊРЅС‹Р№ РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РґРѕР±Р°РІР»СЏРµРјРѕРіРѕ Р·РЅР°С‡РµРЅРёСЏ
     * @param additionalParameter РґРѕРї РїР°СЂР°РјРµС‚СЂ
     * @return РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РЎРЈ, РґРѕРїРѕР»РЅРёС‚РµР»СЊРЅС‹Р№ РїР°СЂР°РјРµС‚СЂ
     */
    public HashMap<Long, String> getNodesByKeyAndID(Statement st, String key, Long id, String additionalParameter)
            throws SQLException {
        // Maps LogicalID to the value of the requested LogicalNodes column; a LogicalID that
        // appears twice keeps the value read last.
        final HashMap<Long, String> carriers = new HashMap<Long, String>();
        // The column name cannot be quoted as a literal, so checkIdentifier allows only identifier
        // characters; the key is escaped and the id is compared as text.
        String query = "SELECT l.LogicalID, l." + checkIdentifier(additionalParameter) + " " + "FROM " + "LogicalNodes" + " l, "
                + "SystemConf" + " c " + "WHERE c.Name='" + escapeLiteral(key) + "' AND c.Value='" + id + "' AND l.NodeID=c.id";
        listResultSet(st, query, new ResultSetListener() {
            public void next(String[] row) {
                carriers.put(Long.valueOf(row[0]), row[1]);
            }
        });
        return carriers;
    }

    /**
     * Р’РѕР·РІСЂР°С‰Р°РµС‚ СЃРїРёСЃРѕРє РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂРѕРІ РЎРЈ
     * Рё С‡Р°СЃС‚РѕС‚ С‚РµРєСѓС‰РµР№ РїРѕР»РѕСЃС‹
     *
     * @param bandID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РїРѕР»РѕСЃС‹
     */
    public void getAllCarriersByBand(Statement st, Long bandID, ResultSetListener listener) throws SQLException {
        // The band's parent node supplies the 'tid' setting; the nodes whose ParentID equals that
        // tid value are returned with their 'rxfrequency' setting.
        String query = "SELECT l.LogicalID, c2.Value FROM LogicalNodes l, LogicalNodes s, SystemConf c1,  SystemConf c2"
                + " WHERE s.LogicalID=" + bandID + " AND c1.id=s.ParentID AND c1.Name='tid' "
                + "AND l.ParentID=c1.Value AND c2.id=l.NodeID AND c2.Name='rxfrequency'";
        listResultSet(st, query, listener);
    }

    /**
     * Р’РѕР·РІСЂР°С‰Р°РµС‚ СЃРїРёСЃРѕРє РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂРѕРІ РЎРЈ
     * Рё С‡Р°СЃС‚РѕС‚ С‚РµРєСѓС‰РµР№ РїРѕР»РѕСЃС‹
     *
     * @param sectionID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ РїРѕР»РѕСЃС‹
     */
    public void getAllCarriersBySection(Statement st, Long sectionID, ResultSetListener listener) throws SQLException {
        // Same as getAllCarriersByBand, except the 'tid' setting is read from the section's own
        // node rather than from its parent.
        String query = "SELECT l.LogicalID, c2.Value FROM LogicalNodes l, LogicalNodes s, SystemConf c1,  SystemConf c2"
                + " WHERE s.LogicalID=" + sectionID + " AND c1.id=s.NodeID AND c1.Name='tid' "
                + "AND l.ParentID=c1.Value AND c2.id=l.NodeID AND c2.Name='rxfrequency'";
        listResultSet(st, query, listener);
    }

    public void getCarrierThresholds(Statement st, Long objectCarrierID, ResultSetListener listener) throws SQLException {
        // Returns only the 'high', 'low' and 'lowest' settings of the object's 'signal-noise'
        // polling parameter, as name/value rows.
        String query = "SELECT a.Name, a.Value FROM PollConf a, PollingParam b "
                + "WHERE b.ParentID=" + objectCarrierID + " AND b.Name='signal-noise' "
                + "AND a.ID=b.NodeID AND (a.Name='high' OR a.Name='low' OR a.Name='lowest')";
        listResultSet(st, query, listener);
    }

    /**
     * РїРѕР»СѓС‡Р°РµС‚ РїР°СЂР°РјРµС‚СЂС‹ РѕРїСЂРѕСЃР° СѓР·Р»Р° РЎРЈ
     *
     * @param objectSectionCarrierID РёРґРµРЅС‚РёС„РёРєР°С‚РѕСЂ СѓР·Р»Р° РЎРЈ
     * @return РїР°СЂР°РјРµС‚СЂС‹ РѕРїСЂРѕСЃР° СѓР·Р»Р° РЎРЈ
     */
    public HashMap<String, String> getCarrierPollingData(Statement st, Long objectSectionCarrierID)
            throws SQLException {
        String query = "SELECT time,num,numok,signalnoise,signalnoisestatus,carriersignalstatus,bandwidth,bandwidthstatus,"
                + "carrierfreq,carrierfreqstatus,errorrate,errorratestatus FROM lastcarriers WHERE id=" + objectSectionCarrierID;
        // Keys are the lowercased column names, such as "signalnoise".
        ArrayList<HashMap<String, String>> attributes = listResultSet(st, query);
        // The overload throws SQLException when no row matches, so get(0) is reached only when
        // there is at least one row; any further rows are ignored.
        return attributes.get(0);
    }

    /**
     * Р›РёСЃС‚РёРЅРі СЂРµР·СѓР»СЊС‚Р°С‚РѕРІ Р·Р°РїСЂРѕСЃР°
     *
     * @param st    РїРѕРґРєР»СЋС‡РµРЅРёРµ
     * @param query СЃС‚СЂРѕРєР° SQL-Р·Р°РїСЂРѕСЃР°
     * @return СЃРїРёСЃРѕРє РїРѕРїР°СЂР°РјРµС‚СЂРѕРІРЅРЅС‹С… РѕС‚РІРµС‚РѕРІ
     */
    private ArrayList<HashMap<String, String>> listResultSet(Statement st, String query) throws SQLException {
        // Each row becomes a map from trimmed, lowercased column name to its string value, so
        // callers do not depend on the case the driver reports for names.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        ResultSet rs = null;
        try {
            rs = st.executeQuery(query);
            ResultSetMetaData metaData = rs.getMetaData();
            int columns = metaData.getColumnCount();
            while (rs.next()) {
                HashMap<String, String> attributes = new HashMap<String, String>();
                for (int i = 1; i <= columns; i++) {
                    String columnName = metaData.getColumnName(i).trim().toLowerCase();
                    attributes.put(columnName, rs.getString(i));
                }
                rows.add(attributes);
            }
            // An empty result is reported as an SQLException that carries the query text, rather
            // than an empty list.
            if (rows.size() == 0)
                throw new SQLException("No results: query=" + query);
            return rows;
        } catch (SQLException exc) {
            throw exc;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
        }
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote so the value stays inside one quoted literal: O'Brien becomes
        // O''Brien. Null is returned as null, which StringBuffer and string concatenation write as
        // the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Accepts only letters, digits, '_', '$' and '#', so a space, quote, dot or comma makes the
     * name be rejected before it is placed unquoted in SQL. Character.isLetterOrDigit also accepts
     * non-Latin letters.
     */
    private static String checkIdentifier(String name) throws SQLException {
        // Null or empty names are rejected the same way as names with disallowed characters.
        if (name == null || name.length() == 0)
            throw new SQLException("Invalid column name: " + name);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#'))
                throw new SQLException("Invalid column name: " + name);
        }
        return name;
    }

}
