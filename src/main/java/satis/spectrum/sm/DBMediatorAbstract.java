/*
 * Stores and reads spectra, masks and carrier data in a relational database for DB-specific
 * subclasses, and builds the shared singleton through getInstance. Spectra are BLOBs of big-endian
 * doubles in 32-byte records (frequency, average, delta, moving value), and masks are 16-byte
 * records (frequency, value); the static byte helpers write these and readMaskData and
 * fillSpectrumData decode them. Most methods work on a Statement or Connection that the caller
 * owns, but workWithDB opens and closes its own connection around an Executor. Writers open a
 * scrollable, updatable result set on the band's row so they can update it in place or insert it
 * when it is absent.
 */
package satis.spectrum.sm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jboss.logging.Logger;

import satis.server.ServerHelper;

/**
 * Base for the DB-specific mediators: it holds the shared singleton and the BLOB logic, and
 * subclasses supply the queries declared abstract here.
 */
public abstract class DBMediatorAbstract implements DBMediator {	
	/**
	 * Lazily created by getInstance; it stays null when loading fails, so the next call tries
	 * again.
	 */
	private static DBMediator instance = null;
	static Logger log = Logger.getLogger(DBMediatorAbstract.class);
	/**
	 * Read on every getInstance call; when true, callers get the tracing proxy instead of the
	 * instance itself.
	 */
	public static boolean useProxyDebug = false;
    /**
     * Read by the proxy handler on each call, so tracing can be switched while the proxy is in
     * use.
     */
    public static boolean printProxyTrace = false;	
	/**
	 * Built once on the first debug-mode call and reused afterwards; it forwards to whatever
	 * instance holds at call time.
	 */
	private static DBMediator proxy = null;
	
	/**
	 * Loads the concrete mediator by name on first use, then returns it directly or, with
	 * useProxyDebug set, wrapped in a proxy that can log each call with its duration.
	 */
	public static DBMediator getInstance() {
		if (instance == null) {		
			// The class name is the fixed prefix followed by the DBVersion system property; when
			// the property is unset, StringBuilder appends the text "null".
			String className = new StringBuilder("satis.spectrum.sm.DBMediator").append(System.getProperty("DBVersion")).toString();
			try {
				// Loads through the thread's context class loader and initialises the class;
				// newInstance needs a public no-argument constructor.
				final Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				instance = (DBMediator) clazz.newInstance();
			} catch (Exception exc) {
				// The failure is only printed, so instance stays null and the non-proxy path
				// returns null.
				exc.printStackTrace();				 
			}
		}		
			
		if (!useProxyDebug)
			return instance;
		else {			
			if (proxy == null) {
				// Records the thread, the method and the argument classes before the call, and the
				// elapsed milliseconds after it.
				InvocationHandler handler = new InvocationHandler() {		           
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {						
						long time = 0;
		                StringBuffer buf = null;
		                if (printProxyTrace) {
		                    time = System.currentTimeMillis();
		                    // Builds text such as "thread=12
		                    // getMask(java.sql.Statement,java.lang.Boolean,java.lang.Long,[D)
		                    // time=3"; primitive arguments arrive boxed, and a double[] shows as
		                    // [D.
		                    buf = new StringBuffer("thread=");
		                    buf.append(Thread.currentThread().getId());
		                    buf.append(' ');
		                    buf.append(method.getName());
		                    buf.append('(');
		                    if (args != null) {
		                        int i = 0;
		                        for (Object o : args) {
		                            if (o != null)
		                                buf.append(o.getClass().getName());
		                            else
		                                buf.append("null");
		                            // The counter adds commas only between arguments, never after
		                            // the last one.
		                            i++;
		                            if (i < args.length)
		                                buf.append(',');
		                        }
		                    }
		                    buf.append(')');
		                }
		                try {
		                    // Calls the real mediator through reflection; args is null for methods
		                    // that take no parameters.
		                    return method.invoke(instance, args);
		                } catch (InvocationTargetException e) {
		                    // Rethrows the target's own exception, such as an SQLException, so
		                    // callers never see the reflective wrapper.
		                    throw e.getCause();
		                }
		                finally {
		                    // Runs in finally so the time is logged even when the call throws.
		                    if (printProxyTrace) {
		                        buf.append(" time=");
		                        buf.append(Long.toString(System.currentTimeMillis() - time));
		                        log.info(buf.toString());
		                    }
		                }						
					}
				};
				// The proxy implements only DBMediator, so callers holding it can reach only the
				// methods declared there.
				proxy = (DBMediator)Proxy.newProxyInstance(DBMediator.class.getClassLoader(), new Class[] {DBMediator.class}, handler);
			}
			return proxy;
		}			
	}
	
	@Override
 	public HashMap<String, HashMap<String,String>> getPollParam(Statement st, Long objectID) throws SQLException {
		// Delegates to the abstract three-argument form, passing null as the parameter filter.
		return getPollParam(st, objectID, null);
	}
	
	@Override
	public void workWithDB(Executor worker) throws RemoteException {
		// A null worker is rejected before any connection is opened.
		if (worker == null) {			
            throw new RemoteException("Invalid DB task: null");
        }	
		
		Connection conn = null;
		Statement st = null;
		try {
			conn = ServerHelper.getConnection(); 
			st = conn.createStatement();
			worker.doIt(conn, st);
		} catch (Exception exc) { 
			// Other exceptions become a RemoteException carrying only their toString text, not the
			// cause or its stack.
			if (!(exc instanceof RemoteException)) {
				throw new RemoteException(exc.toString()); 
			} else {
				throw (RemoteException)exc;
			}
		} finally {		
			// The statement is closed before its connection, and close failures are printed rather
			// than thrown, so they cannot hide the original exception.
			if (st != null) {
				try {st.close(); } catch (Exception exc) {exc.printStackTrace(); }
			}		
			if (conn != null) {
				try {conn.close();}catch (Exception exc){exc.printStackTrace();}
			}
		}
	}
	
	@Override
	public int getNoisePointCount(Statement st, Long sectionID) throws SQLException {		
		// Same as the four-argument form with no frequency bounds.
		return getNoisePointCount(st, sectionID, null, null);
	}	
	
	@Override
	public void readNoisePoints(Statement st, Long sectionID, double[] freq, double[] sign) throws SQLException {
		// Same as the six-argument form with no frequency bounds.
		readNoisePoints(st, sectionID, freq, sign, null, null);
	}	
	
	@Override
	public HashMap<Long, String> getCarriersByBand(Statement st, Long bandID, String additionalParameter) throws SQLException {
		// Looks up nodes whose "bandid" key matches bandID.
		return getNodesByKeyAndID(st, "bandid", bandID, additionalParameter);		
	}
	
	@Override
	public HashMap<Long, String> getBandsByDevice(Statement st, Long analizerID, String additionalParameter) throws SQLException {		
		// Looks up nodes whose "said" key matches the analyser id.
		return getNodesByKeyAndID(st, "said", analizerID, additionalParameter);	
	}			
	
	@Override
	public abstract HashMap<Long, HashMap<String, String>> getChildrenParameters(Statement st, Long objectID, String[] parameters) throws SQLException;	
	
    public abstract HashMap<String, HashMap<String,String>> getPollParam (Statement st, Long objectID, String[] parameters) throws SQLException;
	
	@Override
	public abstract void updateParameters(Connection conn, Long objectID, String[][] parameters) throws SQLException;
	
	/**
	 * Returns the stored mask values lined up with freq, or null when the stored mask does not fit
	 * the grid. Example: freq {100.0, 200.0, 300.0} against stored frequencies {100.2, 200, 300.7}
	 * passes, because both ends match after truncation to whole units; a fourth stored point makes
	 * it null.
	 */
	@Override
	public double[] getMask(Statement st, boolean isAutoMask, Long bandID, double[] freq) throws SQLException {
		// freq must hold at least one point, since freq[0] and the last element are read straight
		// away.
		double[] mask = new double[freq.length];
        double minFr = freq[0];
        double maxFr = freq[freq.length - 1];
        boolean isUpdateMask = false;
        // isAutoMask chooses the averaged-signal table over the manual mask table.
        ResultSet rs = st.executeQuery("SELECT data FROM " + (isAutoMask ? "avgsign_blb" : "mask_blb") + " WHERE bandid=" + bandID);
        try {
            int index = 0;
            double f = 0.0;
            // Only the first row for the band is read.
            if (rs.next()) {
                InputStream in = rs.getBinaryStream(1);
                double[][] maskDB = readMaskData(in);
                
                if ((maskDB != null) && (maskDB[0].length > 0)) {
                    double[] fm = maskDB[0];
                    double[] sm = maskDB[1];
                    for (int i = 0; i < fm.length; i++) {
                        f = fm[i];
                        // Only the first stored frequency is checked against the grid's minimum,
                        // and both sides are truncated to long, so 100.9 and 100.0 count as equal.
                        if ((index == 0) && ((long)f != (long)minFr)) {
                            System.out.println("MASK> limits: min freq");
                            isUpdateMask = true;
                            break;
                        }
                        // The stored mask has more points than the grid.
                        if (index >= mask.length) {
                            System.out.println("MASK> points count: greater");
                            isUpdateMask = true;
                            break;
                        }
                        mask[(index++)] = sm[i];
                    }
                }
            }
            // This also covers a missing row or an empty or malformed BLOB, since index is still
            // 0.
            if (index < freq.length) {
                System.out.println("MASK> points count: less");
                isUpdateMask = true;
            } else if ((long)f != (long)maxFr) {
                System.out.println("MASK> limits: max freq");
                isUpdateMask = true;
            }
        } catch (SQLException exc) {
            throw exc;
        } finally {
            if (rs != null) {
                try { rs.close();} catch (SQLException exc) { exc.printStackTrace(); }
            }
        }
        // Any mismatch found above returns null instead of a partly filled array.
        return isUpdateMask ? null : mask;
	}
	
	/**
	 * Packs a long into 8 bytes, most significant first; for example, 1L gives seven zero bytes
	 * followed by 1.
	 */
	public static byte[] toByta(long data) {
	    return new byte[] {
	        (byte) ((data >> 56) & 0xff),
	        (byte) ((data >> 48) & 0xff),
	        (byte) ((data >> 40) & 0xff),
	        (byte) ((data >> 32) & 0xff),
	        (byte) ((data >> 24) & 0xff),
	        (byte) ((data >> 16) & 0xff),
	        (byte) ((data >> 8) & 0xff),
	        (byte) ((data >> 0) & 0xff),
	    };
	}
	
	/**
	 * Writes the same 8 big-endian bytes into buffer at offset, so buffer needs at least offset+8
	 * bytes.
	 */
	public static void toByta(long data, byte[] buffer, int offset) {
	    buffer[offset] = (byte) ((data >> 56) & 0xff);
	    buffer[offset + 1] = (byte) ((data >> 48) & 0xff);
	    buffer[offset + 2] = (byte) ((data >> 40) & 0xff);
	    buffer[offset + 3] = (byte) ((data >> 32) & 0xff);
	    buffer[offset + 4] = (byte) ((data >> 24) & 0xff);
	    buffer[offset + 5] = (byte) ((data >> 16) & 0xff);
	    buffer[offset + 6] = (byte) ((data >> 8) & 0xff);
	    buffer[offset + 7] = (byte) ((data >> 0) & 0xff);
	}
	
	/**
	 * Stores the IEEE 754 bit pattern; for example, 1.0 becomes 3F F0 followed by six zero bytes.
	 */
	public static void toByte(double data, byte[] buffer, int offset) {
		DBMediatorAbstract.toByta(Double.doubleToLongBits(data), buffer, offset);
    }
	
	/**
	 * Returns the 8 big-endian bytes of the double's IEEE 754 bits.
	 */
	public static byte[] toByta(double data) { 
	    return DBMediatorAbstract.toByta(Double.doubleToLongBits(data));
	} 
	
	/**
	 * Returns 0 for null or for any length other than 8, which looks the same as a real zero.
	 */
	public static long toLong(byte[] data) {
	    if (data == null || data.length != 8) return 0x0;
	    // The 0xff mask stops sign extension, so a byte of -1 adds 0xff and does not set every
	    // higher bit.
	    return (
	              (long)(0xff & data[0]) << 56 |
	              (long)(0xff & data[1]) << 48 |
	              (long)(0xff & data[2]) << 40 |
	              (long)(0xff & data[3]) << 32 |
	              (long)(0xff & data[4]) << 24 |
	              (long)(0xff & data[5]) << 16 |
	              (long)(0xff & data[6]) << 8  |
	              (long)(0xff & data[7]) << 0
	              );
	}
	
	/**
	 * Reads 8 big-endian bytes from offset and returns 0 when fewer than 8 remain after it.
	 */
	public static long toLong(byte[] data, int offset) {
	    if (data == null || data.length - offset < 8) return 0x0;	    
	    return (
	              (long)(0xff & data[offset]) << 56 |
	              (long)(0xff & data[offset + 1]) << 48 |
	              (long)(0xff & data[offset + 2]) << 40 |
	              (long)(0xff & data[offset + 3]) << 32 |
	              (long)(0xff & data[offset + 4]) << 24 |
	              (long)(0xff & data[offset + 5]) << 16 |
	              (long)(0xff & data[offset + 6]) << 8  |
	              (long)(0xff & data[offset + 7]) << 0
	              );
	}
	
	/**
	 * Bad input yields 0.0, since the int literal widens to double.
	 */
	public static double toDouble(byte[] data) { 
	    if (data == null || data.length != 8) return 0x0;
	    return Double.longBitsToDouble(DBMediatorAbstract.toLong(data));
	} 
	
	/**
	 * Decodes the double stored at offset, with the same 0.0 result when fewer than 8 bytes
	 * remain.
	 */
	public static double toDouble(byte[] data, int offset) { 
	    if (data == null || data.length - offset < 8) return 0x0;
	    return Double.longBitsToDouble(DBMediatorAbstract.toLong(data, offset));
	}
	
	/**
	 * Decodes 32-byte spectrum records into data, keeping only frequencies within [minFreq,
	 * maxFreq]. Records must be in ascending frequency order, because the first one above maxFreq
	 * ends the scan. Example: frequencies 10, 20, 30, 40 with bounds 15 and 35 keep 20 and 30,
	 * giving min 20 and max 30.
	 */
	public static void fillSpectrumData(byte[] buffer, SpectrumRes data, Double minFreq, Double maxFreq) throws SQLException {		
		// An empty buffer is allowed and yields empty arrays; any other length that is not a whole
		// number of records is rejected.
		if (buffer.length != 0 && buffer.length%32 != 0) {
			throw new SQLException("read spectrim data error");
		}		
		
		int length = buffer.length/32;
		double[] freq =  new double[length];
		double[] avgSign =  new double[length];
		double[] delSign =  new double[length];
		double[] movingSign =  new double[length];
		int j = 0;
		double min = Double.MAX_VALUE;
		// When no record is kept, min stays Double.MAX_VALUE and max stays Double.MIN_VALUE, and
		// these are what data receives.
		double max = Double.MIN_VALUE;
		for (int i = 0; i < length; i++) {
			double frequency = DBMediatorAbstract.toDouble(buffer, i*32);			
			// A null bound means no limit on that side.
			if ((minFreq != null && minFreq > frequency)) {
				continue;				
			} else if (maxFreq != null && maxFreq < frequency) {
				break;
			} else {
				freq[j] = frequency;
			
				avgSign[j] = DBMediatorAbstract.toDouble(buffer, i*32 + 8);
				delSign[j] = DBMediatorAbstract.toDouble(buffer, i*32 + 16);
				movingSign[j] = DBMediatorAbstract.toDouble(buffer, i*32 + 24);
				if (freq[j] < min) {
					min = freq[j];
				}
				if (freq[j] > max) {
					max = freq[j];
				}
				j++;			
			}
		}
		
		// The arrays are trimmed to the j kept records, so their lengths always match.
		if (j < length) {
			double[] freq1 = new double[j];
			System.arraycopy(freq,0,freq1,0, j);
			freq = freq1;
			
			double[] avgSign1 = new double[j];
			System.arraycopy(avgSign,0,avgSign1,0, j);
			avgSign = avgSign1;
			
			double[] delSign1 = new double[j];
			System.arraycopy(delSign,0,delSign1,0, j);
			delSign = delSign1;
			
			double[] movingSign1 = new double[j];
			System.arraycopy(movingSign,0,movingSign1,0, j);
			movingSign = movingSign1;		
		} 	
		
		// Overwrites any minFreq and maxFreq the caller set from table columns with the range
		// actually decoded.
		data.maxFreq = max;
		data.minFreq = min;
		data.freq = freq;
		data.avgSign = avgSign;
		data.delSign = delSign;
		data.movingSign = movingSign;		
	}	
	
	/**
	 * Writes freq and avgSign as the mask BLOB for the band, updating the existing row or
	 * inserting one, together with the frequency range and time.
	 */
	@Override
	public void insertMask(Connection conn, boolean isAutoMask, Long bandID, double[] freq, double[] avgSign, 
			long time) throws SQLException {
		String query = "select bandid,minFreq,maxFreq,data,time from " 
				+ (isAutoMask ? "avgsign_blb" : "mask_blb")	+ " where bandid=" + bandID;
		// A scrollable, updatable result set lets the same query either update the found row or
		// switch to the insert row.
		Statement st = conn.createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, 
				ResultSet.CONCUR_UPDATABLE);
		try {
		// Each point takes 16 bytes, so avgSign must be at least as long as freq.
		byte[] b = new byte[freq.length*2*8];
		double minFeq = Double.MAX_VALUE;
		double maxFreq = Double.MIN_VALUE;
		for(int i=0; i<freq.length; ++i){
			DBMediatorAbstract.toByte(freq[i], b,i*16);
			DBMediatorAbstract.toByte(avgSign[i],b,i*16+8);
			if (freq[i] < minFeq) {
				minFeq = freq[i];
			}
			if (freq[i] > maxFreq) {
				maxFreq = freq[i];
			}			
		}		
		ResultSet r = st.executeQuery(query);
		// Only the first matching row is updated.
		if (r.next()) {
			r.updateDouble(2, minFeq);
			r.updateDouble(3, maxFreq);
			r.updateBinaryStream(4, new ByteArrayInputStream(b), b.length);
			r.updateLong(5, time);
			r.updateRow();
		}
		else {
			// With no row for the band, a new one is built with every column set.
			r.moveToInsertRow();
			r.updateLong(1, bandID);
			r.updateDouble(2, minFeq);
			r.updateDouble(3, maxFreq);
			r.updateBinaryStream(4, new ByteArrayInputStream(b), b.length);
			r.updateLong(5, time);			
			r.insertRow();
		}
		r.close();
		} finally {
			// Closing the statement also closes its result set, including when an update fails.
			st.close();
		}
	}
	
	/**
	 * Drains the stream into memory and splits it into parallel frequency and value arrays. A
	 * length that is not a multiple of 16 returns null, while an empty stream returns two empty
	 * arrays.
	 */
	protected double[][] readMaskData(InputStream in) throws SQLException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();  
        byte[] buffer = new byte[1024];
        int count = 0;
        try {			            
        	// read returns -1 only at end of stream; zero-length reads are skipped.
        	while ((count = in.read(buffer)) >= 0) {
	            if (count> 0) {
	                 bout.write(buffer, 0, count);
	            }
        	}
        	in.close(); 
        	buffer = bout.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// Any read failure reaches the caller as an SQLException wrapping the cause.
			throw new SQLException(e);
		}
        if (buffer != null && buffer.length%16 == 0) {
			int length = buffer.length/16;
			double[][] res = new double[2][length];			
			for (int i=0; i < length; ++i) {
				res[0][i] = DBMediatorAbstract.toDouble(buffer, i*16);
				res[1][i] = DBMediatorAbstract.toDouble(buffer, i*16 + 8);
			}	
			
			return res;
		}		
        return null;
	}		
	
	/**
	 * Blends a new measurement into the stored auto-mask by exponential smoothing, for stored
	 * frequencies that match exactly. Example: with alfa 0.25, a stored -80 and a measured -60
	 * give 0.75*-80 + 0.25*-60 = -75. A missing row or an empty BLOB leaves the table untouched.
	 */
	@Override
	public void updateAutoMask(Connection conn, Long bandID, double[] freq, double[] sign, double alfa, long time) throws SQLException {
		String query = "select bandid,minFreq,maxFreq,data,time from avgsign_blb where bandid=" + bandID;
		Statement st = conn.createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, 
				ResultSet.CONCUR_UPDATABLE);
		
		try {
		ResultSet r = st.executeQuery(query);
		if (r.next()) {
			InputStream in = r.getBinaryStream(4);
			double[][] mask = readMaskData(in);
			if ((mask != null) && (mask[0].length > 0)) {
				double[] fm = mask[0];
				double[] sm = mask[1];
				int index = 0;
				
				for(int i = 0; i < freq.length; i++) {
					if (index < fm.length) {
						double f = freq[i];
						// The search starts after the last match, so each stored point is updated
						// at most once, and both frequency arrays must be ascending; frequencies
						// with no exact match are ignored.
						int k =Arrays.binarySearch(fm, index, fm.length, f);
						if (k >= 0) {
							sm[k] = (1-alfa)*sm[k] + alfa*sign[i];
							index = k+1;
						} 
					}					
				}		
				
				// The whole BLOB and its frequency range are rewritten, even if no point changed.
				byte[] b = new byte[fm.length*2*8];
				double minFeq = Double.MAX_VALUE;
				double maxFreq = Double.MIN_VALUE;
				for(int i=0; i<fm.length; ++i) {
					DBMediatorAbstract.toByte(fm[i], b,i*16);
					DBMediatorAbstract.toByte(sm[i],b,i*16+8);
					if (fm[i] < minFeq) {
						minFeq = fm[i];
					}
					if (fm[i] > maxFreq) {
						maxFreq = fm[i];
					}			
				}
				r.updateDouble(2, minFeq);
				r.updateDouble(3, maxFreq);
				r.updateBinaryStream(4, new ByteArrayInputStream(b), b.length);
				r.updateLong(5, time);
				r.updateRow();				
			}					
		}			
		r.close();
		} finally {
			st.close();
		}
	}
	
	@Override
	public abstract int getNoisePointCount(Statement st, Long sectionID, Double minFreq, Double maxFreq) throws SQLException;
	
	@Override
	public abstract void readNoisePoints(Statement st, Long sectionID, double[] freq, double[] sign , Double minFreq, Double maxFreq) throws SQLException;
	
	@Override
	public abstract void insertNoisePoints(Connection conn, Long sectionID, double[] freq, double[] sign) throws SQLException;	
	
	@Override
	public abstract void updateNoisePoints(Connection conn, Long sectionID, double[] freq, double[] sign, double[] storedFreq, double[] storedSign) throws SQLException;
	
	@Override
	public abstract void removeNoisePoints(Connection conn, Long sectionID, double[] freq) throws SQLException;
	
	@Override
	public abstract void removeNoisePoints(Statement st, Long sectionID) throws SQLException;
	
	@Override
	public void deleteUnactiveCarriers(Statement st) throws SQLException {
		// Keeps only the lastcarriers rows whose id is a nodeid with active=0 in ObjectTable.
		st.execute("DELETE FROM lastcarriers WHERE id NOT IN (SELECT nodeid FROM ObjectTable WHERE active=0)");		
	}
	
	@Override
	public abstract void saveFaultSpectrum(Connection conn,Long transponderID, Long sectionID, Long bandID,
            double time, double minFr, double maxFr, Noise noise, 
            byte[] data, byte[] mask, List<Region> det_regions) throws SQLException;
	
	@Override
	public abstract Object[] getFaultSpectrum(Statement st, Long transponderID, long time) throws SQLException;

	@Override
	public abstract  void deleteOldFaultSpectrums(Statement st, Long transponderID, long maxTime);
	
	@Override
	public void clearBandData(Statement st, Long bandID){
		try {
			st.execute("DELETE FROM noisepoints WHERE bandid=" + bandID);
			st.execute("DELETE FROM mask_blb WHERE bandid=" + bandID);
			st.execute("DELETE FROM avgsign_blb WHERE bandid=" + bandID);
			st.execute("DELETE FROM lastspectrum_blb WHERE bandid=" + bandID);			
		} catch(SQLException exc) {
			exc.printStackTrace();
		}
	}
	
	@Override
	public abstract void clearTransponderData(Statement st, Long bandID);
	
	@Override
	public void getLastCarriers(Statement st, Long bandID, ResultSetListener listener) throws SQLException {
		String query = 	"SELECT b.id, b.deltacarriersignal, b.deltabandwidth, b.deltacarrierfreq, b.signalnoise, b.bandwidth, b.carrierfreq, " +
						"b.errorrate, b.signalnoisestatus, b.carriersignalstatus, b.errorratestatus, b.bandwidthstatus, b.carrierfreqstatus, b.hindrancestatus," +
						"b.bandwidthratestatus, b.carrierfreqratestatus, b.num, b.numok FROM SystemConf a, lastcarriers b WHERE a.Name='bandid'" +	
						" AND a.Value='" + bandID +"' AND b.id=a.id";
		listResultSet(st, query, listener);
	}	

	/**
	 * Feeds every row to the listener as an array of column strings. The same array is reused for
	 * each row, so a listener that keeps a row must copy it.
	 */
	protected void listResultSet(Statement st, String query, ResultSetListener listener) throws SQLException {
		ResultSet rs = null;
		try {
			rs = st.executeQuery(query);
			// The column count comes from the result metadata, so any query's width works.
			int size = rs.getMetaData().getColumnCount(); 
			String[] row = new String[size];
			while (rs.next()) {
                for (int i = 0; i < size; i++) {
                    row[i] = rs.getString(i + 1);
                }
                // Listener failures stop the iteration and become an SQLException carrying only
                // the message.
                try {
                    listener.next(row);
                } catch (Exception exc) {
                    throw new SQLException(exc.getMessage());
                }
            } 
		} catch (SQLException exc) {
			throw exc;
		} finally {
			if (rs != null) {
				try {rs.close();}catch(SQLException exc){ exc.printStackTrace(); }
			}
		}
	}
	
	@Override
	public abstract void getCarriersPollConf(Statement st, Long bandID, ResultSetListener listener) throws SQLException;
	
	@Override
	public abstract void updateLastPollData(Connection conn, List<Object[]> rows) throws SQLException;
	
	@Override
	public abstract void insertPollData(Connection conn, List<Object[]> rows) throws SQLException;
	
	@Override
	public abstract void updateConf(Connection conn, List<Object[]> rows) throws SQLException;
	
	@Override
	public long getLastSpectrumTime(Statement st, Long objectBandID) throws SQLException {
		String query = "SELECT time from (select l.time as time,row_number() over (order by l.time desc) as r FROM " +
				"lastspectrum_blb l WHERE l.bandid="+objectBandID+") where "+"r=1";
		long time = -1;
		ResultSet res = st.executeQuery(query); 
		if (res.next()) {
			time = res.getLong(1);
		}
		res.close();
		return time;
	}	
		
	@Override
	public List<SpectrumRes> getSpectrums(Statement st, Long objectBandID, int number, Double minFreq, Double maxFreq) throws SQLException{
		String query = "SELECT time,minFreq,maxFreq,data FROM lastspectrum_blb WHERE bandid="+objectBandID+" order by time desc";
		int olds = st.getFetchSize();
		// Sets the fetch size as a hint for this query and restores the old value afterwards.
		st.setFetchSize(number);
		ResultSet res = st.executeQuery(query); 
		List<SpectrumRes> data = new ArrayList<SpectrumRes>(number);		
		while (res.next()) {
			SpectrumRes datarow = new SpectrumRes();
			datarow.time = res.getLong(1);
			datarow.minFreq = res.getDouble(2);
			datarow.maxFreq = res.getDouble(3);
			InputStream in = res.getBinaryStream(4);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();			
	        byte[] buffer = new byte[1024];
	        int count = 0;
	        try {			            
	        	while ((count = in.read(buffer)) >= 0) {
		            if (count> 0) {
		                 bout.write(buffer, 0, count);
		            }
	        	}
	        	in.close(); 
	        	
	        	buffer = bout.toByteArray();
	        	// A malformed blob is skipped so the scan continues with the next one, older in
	        	// time.
	        	if (buffer.length != 0 && buffer.length%32 != 0)
					continue;
	        	fillSpectrumData(buffer, datarow, minFreq, maxFreq);
	        	if (datarow.freq != null && datarow.freq.length > 0) {
	        		data.add(datarow);
	        		if (data.size() == number)
	        			break;      
	        	}

			} catch (Exception e) {				 
					e.printStackTrace();
					// Read or decode failures end the whole call as an SQLException.
					throw new SQLException(e);
			}
		}
		res.close();
		st.setFetchSize(olds);
		return data;
	}	
	
	@Override
	public void copySpectrumToMask(Statement st0, Long time, Long bandID,Noise noise, Double minFr, Double maxFr) throws SQLException{
		// Equal bounds give an empty range, so nothing changes.
		if (minFr != null && maxFr != null && maxFr.equals(minFr)) {
			return;
		}
		// time must be non-null, since it is unboxed here; getSpectrumByTime never returns null,
		// so only the check below can clear spectrum.
		SpectrumRes spectrum = getSpectrumByTime(st0, bandID, time, minFr, maxFr);
		if (spectrum != null && (spectrum.freq == null || spectrum.freq.length == 0)) {
			spectrum = null;				
		}
		// With no bounds and nothing to copy, the manual mask is dropped.
		if (spectrum == null && minFr == null && maxFr == null) {
			// remove mask
			st0.executeUpdate("DELETE FROM mask_blb  WHERE bandid=" + bandID);
			return;
		}
		
		// takes the noise off: a manual mask is kept relative to the noise, which SpectrumServlet
		// adds back when it reads the mask
		if (spectrum != null) {
			// Subtracts the noise polynomial K0 + K1*f + K2*f² + K3*f³ from each value. With K0=2
			// and K1=0.5 at f=10 the value falls by 7. noise must be non-null whenever a spectrum
			// is present.
			for (int i = 0; i < spectrum.freq.length; i++) {
				if (noise.getKoef(0) != 0)
					spectrum.avgSign[i] = spectrum.avgSign[i] - noise.getKoef(0);  //K0
				if (noise.getKoef(1) != 0)
					spectrum.avgSign[i] = spectrum.avgSign[i] - noise.getKoef(1) * spectrum.freq[i]; //K1 for frequency
				if (noise.getKoef(2) != 0)
					spectrum.avgSign[i] = spectrum.avgSign[i] - noise.getKoef(2) * spectrum.freq[i]*spectrum.freq[i]; //K2 for frequency
				if (noise.getKoef(3) != 0)
					spectrum.avgSign[i] = spectrum.avgSign[i] - noise.getKoef(3) * spectrum.freq[i]*spectrum.freq[i]*spectrum.freq[i]; //K3 for frequency					
			}
		}
		String query = "select bandid,minFreq,maxFreq,data,time from mask_blb where bandid=" + bandID;
		// A second, updatable statement on the caller's connection allows the row to be updated,
		// deleted or inserted in place.
		Connection conn = st0.getConnection();
		Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		try {
		ResultSet r = st.executeQuery(query);
		if (r.next()) {
			double[][] mask = null;
			if (minFr == null && maxFr == null) {
				if (spectrum != null) {
					log.info("set spectrum as new mask");
					mask = new double[2][];
					mask[0] = spectrum.freq;
					mask[1] = spectrum.avgSign;				
				}
			} else {
				// keep the stored mask outside [minFr, maxFr] and put the spectrum in between
				InputStream in = r.getBinaryStream(4);
				mask = readMaskData(in);
	        	if (mask != null && mask[0].length >= 1) {
	        		double[] fm = null;
					double[] sm = null;
					fm = mask[0];					
					sm = mask[1];					
					
					double[] fm1 = new double[0];
					double[] sm1 = new double[0];
					double[] fm2 = new double[0];
					double[] sm2 = new double[0];										
						
					if (minFr != null) {
						// A missing key gives the insertion point. Example: in {10, 20, 30, 40}, a
						// minFr of 25 gives index 2 and keeps {10, 20}; a minFr of 20 found
						// exactly gives index 1 and keeps only {10}.
						int index = Arrays.binarySearch(fm, minFr);
						if (index < 0) {
							index = -1*(index + 1);
						}
						if (index > 0) {
							log.info("copy mask before minFreq");
							fm1 = new double[index];
							System.arraycopy(fm, 0, fm1, 0, index);
							sm1 = new double[index];	
			            	System.arraycopy(sm, 0, sm1, 0, index);
						}
					}				
					
					if (maxFr != null) {
						// A missing key gives the insertion point, and an exact hit is moved past
						// itself. Example: in {10, 20, 30, 40}, a maxFr of 30 or of 35 gives index
						// 3 and keeps {40}.
						int index = Arrays.binarySearch(fm, maxFr);
						if (index < 0) {
							index = -1*(index + 1);
						} else {
							index++;
						}
						if (index >= 0 && (fm.length - index) > 0 ) {
							log.info("copy mask after maxFreq");
							fm2 = new double[(fm.length - index)];
							System.arraycopy(fm, index, fm2, 0, fm.length - index);
							sm2 = new double[(fm.length - index)];
							System.arraycopy(sm, index, sm2, 0, fm.length - index);
						}
					}
					
					// The new mask is the part before, then the spectrum, then the part after.
					// Example: {10, 20} + {25, 28, 30} + {40} gives 6 points; with no spectrum,
					// the range simply falls out.
					fm = new double[fm1.length + fm2.length + (spectrum == null ? 0 : spectrum.freq.length)];
					sm = new double[fm1.length + fm2.length + (spectrum == null ? 0 : spectrum.freq.length)];
					int pos = 0;
					if (fm1.length > 0) {
						System.arraycopy(fm1, 0, fm, pos, fm1.length);
						System.arraycopy(sm1, 0, sm, pos, sm1.length);
						pos += fm1.length;
					}
					if (spectrum != null && spectrum.freq.length > 0) {
						System.arraycopy(spectrum.freq, 0, fm, pos, spectrum.freq.length);
						System.arraycopy(spectrum.avgSign, 0, sm, pos, spectrum.freq.length);
						pos += spectrum.freq.length;
					}
					
					if (fm2.length > 0) {
						System.arraycopy(fm2, 0, fm, pos, fm2.length);
						System.arraycopy(sm2, 0, sm, pos, sm2.length);
						pos += fm2.length;
					}
					
					
					mask = new double[2][fm.length];
					mask[0] = fm;
					mask[1] = sm;
	        	} else {
	        		// mask empty
	        		if (spectrum != null) {
	        			log.info("set spectrum as new mask");
						mask = new double[2][spectrum.freq.length];
						mask[0] = spectrum.freq;
						mask[1] = spectrum.avgSign;
	        		} else 
	        			mask = null; 
	        	}
			}		
			
			// An empty merge, such as bounds covering the whole stored mask with no spectrum,
			// deletes the row.
			if (mask != null && mask[0].length > 0) {					
				double[] fm = null;
				double[] sm = null;
				fm = mask[0];					
				sm = mask[1];
				byte[] b = new byte[fm.length*2*8];
				double minFeq = Double.MAX_VALUE;
				double maxFreq = Double.MIN_VALUE;
				for(int i=0; i<fm.length; ++i){
					DBMediatorAbstract.toByte(fm[i], b,i*16);
					DBMediatorAbstract.toByte(sm[i],b,i*16+8);
					if (fm[i] < minFeq) {
						minFeq = fm[i];
					}
					if (fm[i] > maxFreq) {
						maxFreq = fm[i];
					}			
				}		
				r.updateDouble(2, minFeq);
				r.updateDouble(3, maxFreq);
				r.updateBinaryStream(4, new ByteArrayInputStream(b), b.length);
				r.updateLong(5, time);
				r.updateRow();
			} else
				r.deleteRow();				
		} else if (spectrum != null) {
			r.moveToInsertRow();
			double[] fm = spectrum.freq;					
			double[] sm = spectrum.avgSign;
			byte[] b = new byte[fm.length*2*8];
			double minFeq = Double.MAX_VALUE;
			double maxFreq = Double.MIN_VALUE;
			for(int i=0; i<fm.length; ++i){
				DBMediatorAbstract.toByte(fm[i], b,i*16);
				DBMediatorAbstract.toByte(sm[i],b,i*16+8);
				if (fm[i] < minFeq) {
					minFeq = fm[i];
				}
				if (fm[i] > maxFreq) {
					maxFreq = fm[i];
				}			
			}		
			r.updateLong(1, bandID);
			r.updateDouble(2, minFeq);
			r.updateDouble(3, maxFreq);
			r.updateBinaryStream(4, new ByteArrayInputStream(b), b.length);
			r.updateLong(5, time);	
			r.insertRow();
		}
		r.close();
		} finally {
			st.close();
		}
	}
	
	@Override
	public double[][] getSectionSpectrum(Statement st, Long logicalSectionID) throws SQLException {
		String query = "select l.time,l.minfreq,l.maxfreq,l.data FROM " +
				"lastspectrum_blb l WHERE l.sectionid="+logicalSectionID + " and l.acttime=0";
		ResultSet res = st.executeQuery(query);
		
		List<SpectrumRes> datas = new ArrayList<SpectrumRes>();
		while (res.next()) {
			SpectrumRes data = new SpectrumRes();
			data.time = res.getLong(1);
			data.minFreq = res.getDouble(2);
			data.maxFreq = res.getDouble(3);			
			InputStream in = res.getBinaryStream(4);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();			
	        byte[] buffer = new byte[1024];
	        int count = 0;
	        try {			            
	        	while ((count = in.read(buffer)) >= 0) {
		            if (count> 0) {
		                 bout.write(buffer, 0, count);
		            }
	        	}
	        	in.close(); 
	        	
	        	buffer = bout.toByteArray();
	        	try {
	        	// A spectrum that fails to decode is printed and left out, and the other rows are
	        	// still read.
	        	fillSpectrumData(buffer, data, null, null);
	        	if (data.freq != null && data.freq.length > 0) {
	        		datas.add(data);	      
	        	}
	        	} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
					 
			}			
		}
		res.close();
		// Counts the points first so the result can be sized exactly. Example: spectra of 3 and 2
		// points give two rows of 5.
		int count = 0;
		for (int i = 0; i < datas.size(); i++) {
			SpectrumRes data = datas.get(i);
			if (data.freq != null && data.freq.length > 0) {
				count += data.freq.length;				
			}						
		}		
		double[][] m = new double[2][count];
		int j = 0;
		for (int i = 0; i < datas.size(); i++) {
			SpectrumRes data = datas.get(i);
			double[] freq = data.freq;
			double[] sign = data.avgSign;
			if (freq == null || freq.length == 0){
				continue;
			}
			for (int k = 0; k < freq.length; k++) {
				m[0][j] = freq[k];
				m[1][j] = sign[k];
				j++;
			}
		}			
		return m;
	}
	
	@Override
	public SpectrumRes getSpectrumLastForBand(Statement st, Long objectBandID) throws SQLException {
		// Reads with acttime 0, the active spectrum that insertSpectrum_blb has not yet archived.
		return getSpectrumByTime(st, objectBandID, 0, null, null, false);		
	}	
	
	@Override
	public SpectrumRes getSpectrumByTime(Statement st, Long objectBandID, long time) throws SQLException {
		return getSpectrumByTime(st, objectBandID, time, null, null);
	}
	
	public SpectrumRes getSpectrumByTime(Statement st, Long objectBandID, long time, Double minFreq, Double maxFreq) throws SQLException {
		return getSpectrumByTime(st, objectBandID, time, minFreq, maxFreq, true);
	}
	
	/**
	 * Reads the first row whose time, or with seachByTime false its acttime, equals time. It never
	 * returns null: with no row, the result has only default field values.
	 */
	public SpectrumRes getSpectrumByTime(Statement st, Long objectBandID, long time, Double minFreq, Double maxFreq, boolean seachByTime) throws SQLException {
		String query = "SELECT time,minFreq,maxFreq,data FROM lastspectrum_blb WHERE bandid="+objectBandID;
		if (seachByTime) { 
			query += " AND time="+time;
		} else {
			query += " AND acttime="+time;
		}
		
		System.out.println("SPDEBUG>> " + query);
		ResultSet res = st.executeQuery(query);
		SpectrumRes data = new SpectrumRes();
		
		if (res.next()) {
			data.time = res.getLong(1);
			data.minFreq = res.getDouble(2);
			data.maxFreq = res.getDouble(3);
			InputStream in = res.getBinaryStream(4);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();			
	        byte[] buffer = new byte[1024];
	        int count = 0;
	        try {			            
	        	while ((count = in.read(buffer)) >= 0) {
		            if (count> 0) {
		                 bout.write(buffer, 0, count);
		            }
	        	}
	        	in.close(); 
	        	
	        	// The whole BLOB is buffered before decoding, because fillSpectrumData needs the
	        	// full length to check record alignment.
	        	buffer = bout.toByteArray();
	        	System.out.println("SPDEBUG>> read blob size" + buffer.length);
	        	fillSpectrumData(buffer, data, minFreq, maxFreq); 
	        
			} catch (Exception e) {				 
					e.printStackTrace();
					throw new SQLException(e);
			}
		}
		res.close();
		return data;
	}
	
	@Override
	public void insertSpectrum_blb(Connection conn, Long time, Long bandID,
			Long transponderID, Long sectionID, double[] freq, double[] avgSign, double[] delSign
			) throws SQLException {
		// the previous active spectrum of the band is archived before the new one is inserted
		String queryUpdate = "update lastspectrum_blb set acttime=time where bandid=? and acttime=0";
		// Archiving runs first because the new row also has acttime 0 and would otherwise be
		// archived at once.
		String query = "INSERT INTO lastspectrum_blb(bandid,transponderID,sectionID,data,minFreq,maxFreq,time,acttime) VALUES (?,?,?,?,?,?,?,?)";
		
		ArrayList<Object[]> list = new ArrayList<Object[]>(1);
		// avgSign and delSign must be at least as long as freq.
		byte[] b = new byte[freq.length*4*8];
		double minFeq = Double.MAX_VALUE;
		double maxFreq = Double.MIN_VALUE;
		for(int i=0; i<freq.length; ++i){
			DBMediatorAbstract.toByte(freq[i], b,i*32);
			DBMediatorAbstract.toByte(avgSign[i],b,i*32+8);
			DBMediatorAbstract.toByte(delSign[i],b,i*32+16);
			// The int 0 widens to 0.0 for the moving-value slot.
			DBMediatorAbstract.toByte(0, b,i*32+24);
			if (freq[i] < minFeq) {
				minFeq = freq[i];
			}
			if (freq[i] > maxFreq) {
				maxFreq = freq[i];
			}			
		}
		// The values follow the INSERT's column order; minFeq and maxFreq bind as doubles, and the
		// final 0 binds as an int.
		list.add(new Object[] {bandID, transponderID, sectionID, b, minFeq, maxFreq, time, 0});
		ArrayList<Object[]> listUP = new ArrayList<Object[]>(1);
		listUP.add(new Object[] {bandID});
		executePreparedStatement(conn, queryUpdate, listUP);
		executePreparedStatement(conn, query, list);
	}
	
	@Override
	public abstract ArrayList<Long> getSectionsByTransponder(Statement st, Long transponderID, String additionalParameter) throws SQLException;

	@Override
	public abstract void getCarrierThresholds(Statement st, Long bandID, ResultSetListener listener) throws SQLException;

	@Override
	public abstract HashMap<String,String> getCarrierPollingData(Statement st, Long carrierID) throws SQLException;
	
	@Override
	public abstract ArrayList<Long> getSectionCarriersByBand(Statement st,Long bandID, String additionalPara) throws SQLException;	

	@Override
	public abstract HashMap<Long, String> getNodesByKeyAndID(Statement st, String key, Long id, String additionalParameter) throws SQLException;	
	
	@Override
	public abstract ArrayList<Long> getLogicalSectionCarriersByBand(Statement st, Long bandID) throws SQLException;
	
	@Override
	public abstract void getAllCarriersByBand(Statement st, Long bandID, ResultSetListener listener) throws SQLException;
	
	@Override
	public abstract void getAllCarriersBySection(Statement st, Long sectionID, ResultSetListener listener) throws SQLException;	
	
	@Override
	public abstract void getCarriersConfByBand(Statement st, Long bandID, ResultSetListener listener) throws SQLException;
	
	@Override
	public HashMap<String, Number> getSectionCarrierPollData(Statement st, Long sectionCarrierID) throws SQLException {
		HashMap<String, Number> data = new HashMap<String, Number>();
		String query = "SELECT time, lastpoll FROM PollingParam WHERE parentid="+sectionCarrierID+" AND name ='signal-noise'";
		ResultSet rs = st.executeQuery(query);
		if (rs.next()) {
			try {
				data.put("time", Long.parseLong(rs.getString(1)));
				data.put("signalnoise", Double.valueOf(rs.getString(2)));
				rs.close();
				return data;
			} catch (Exception ee) {				
			}
		}
		query = "SELECT time, signalnoise FROM lastcarriers WHERE id="+sectionCarrierID;
		rs = st.executeQuery(query);		
		if (rs.next()) {
			try {
				// The lastcarriers time is multiplied by 1000 before use; a stored 5 becomes 5000.
				data.put("time", 1000*Long.parseLong(rs.getString(1)));
				data.put("signalnoise", Double.valueOf(rs.getString(2)));
				rs.close();
				return data;
			} catch (Exception ee) {				
			}
		}
		return null;
	}
	
	/**
	 * Runs one batch of the query, binding each row's values by their runtime type, and returns
	 * the per-row update counts. Values of other types, including null, are not bound by this
	 * loop.
	 */
	protected int[] executePreparedStatement(Connection conn, String query, List<Object[]> list) throws SQLException {
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(query);
			int rows = list.size();
			for(int i = 0; i < rows; i++) {
				Object row[] = list.get(i);
				int columns = row.length;
				for(int j = 0; j < columns; j++) {
					if (row[j] instanceof String) {
						st.setString(j + 1, (String)row[j]);
					} else if (row[j] instanceof Long) {
						st.setLong(j + 1, (Long)row[j]);
					} else if (row[j] instanceof Integer) {
						st.setInt(j + 1, (Integer)row[j]);
					} else if (row[j] instanceof Float) {
						st.setFloat(j + 1, (Float)row[j]);
					} else if (row[j] instanceof Double) {
						st.setDouble(j + 1, (Double)row[j]);
					} else if (row[j] instanceof byte[]) {
						byte[] bytes = (byte[])row[j];
						// The byte array is streamed with its exact length, which suits BLOB
						// columns.
						st.setBinaryStream(j + 1, new ByteArrayInputStream(bytes), bytes.length);
					}
				}																						
				// Every row is added to one batch and sent in a single executeBatch.
				st.addBatch();
			}
			return st.executeBatch();
		} catch (SQLException exc) {
			throw exc;
		} finally {
			if (st != null) {
				try {st.close();}catch (SQLException exc) {exc.printStackTrace(); }
			}
		}		
	}

	/**
	 * Reads the whole BLOB into bytes and closes its stream; a single read may return less.
	 */
	protected static void readBlob(Blob blob, byte[] bytes) throws SQLException, java.io.IOException {
		java.io.DataInputStream in = new java.io.DataInputStream(blob.getBinaryStream());
		try {
			// readFully needs bytes sized to the BLOB's length; a shorter BLOB ends in an
			// EOFException.
			in.readFully(bytes);
		} finally {
			in.close();
		}
	}
}
