/*
 * Each test copies the sample MIB and its properties file into a fresh temporary folder, so
 * conversions never write into the sample folder. The first test converts the MIB to device.xml
 * and parses it into Datas. It then flattens every parameter of the module tree into a sorted map
 * from caption to one summary string and compares the nine entries. The other two tests check that
 * the xml name follows the mib name and that an upper-case .MIB input keeps its length.
 */
package satis.xmlconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The sample MIB of server/clientconf/SendModem, converted in a copy as XMLConfClientBean.getConf does.
public class ConvertXmlToObjectTest {
	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The sample path resolves against the working directory. Both files are copied because the
	 * conversion is given the mib next to its properties file.
	 */
	private File copySample() throws Exception {
		File sample = new File("server/clientconf/SendModem");
		File dir = tmp.newFolder("SendModem");
		Files.copy(new File(sample, "device.mib.properties").toPath(), new File(dir, "device.mib.properties").toPath());
		Files.copy(new File(sample, "device.mib").toPath(), new File(dir, "device.mib").toPath());
		return new File(dir, "device.mib");
	}

	/**
	 * Recurses depth first, putting a module's own parameters before those of its submodules.
	 * Captions are keys, so a repeated caption would overwrite the earlier entry.
	 */
	private static void describe(Module module, Map<String, String> params) {
		for (Parameter p : module.getParameters())
			params.put(p.getCaption(), p.getName() + " " + p.getAccess() + " " + p.getType() + " " + p.getDimension() + " def=" + p.getDef() + options(p) + limits(p));
		for (Module m : module.getModules())
			describe(m, params);
	}

	/**
	 * Gives " value=name" per option, for example " 1=bpsk 2=qpsk 3=psk8". The string is empty
	 * when the options are null.
	 */
	private static String options(Parameter p) {
		String s = "";
		if (p.getOptions() != null)
			for (Option o : p.getOptions())
				s += " " + o.getValue() + "=" + o.getName();
		return s;
	}

	/**
	 * Gives " min..max" per limit, for example " 1..4". The string is empty when the limits are
	 * null.
	 */
	private static String limits(Parameter p) {
		String s = "";
		if (p.getLimits() != null)
			for (Limit l : p.getLimits())
				s += " " + l.getMin() + ".." + l.getMax();
		return s;
	}

	@Test
	public void sampleMibGivesOneParameterPerObject() throws Exception {
		File xml = ConvertXmlToObject.transformMibToXml(copySample());
		assertEquals("device.xml", xml.getName());
		Datas datas = ConvertXmlToObject.convertXMLToObject(xml);
		Map<String, String> params = new TreeMap<String, String>();
		// Wraps the top-level parameters and modules in an empty Module so one recursive call
		// covers them all.
		Module top = new Module();
		top.setParameters(datas.getParameters());
		top.setModules(datas.getModules());
		describe(top, params);
		String oid = ".1.3.6.1.4.1.99999.1.";
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("Tx Frequency", oid + "1.0 rw Integer kHz def=1000000 950000..1750000");
		// The double space comes from an empty dimension. A "def=" with nothing after it shows an
		// empty default.
		expected.put("Modulation", oid + "2.0 rw List  def=2 1=bpsk 2=qpsk 3=psk8");
		expected.put("Name", oid + "3.0 rw String  def=");
		expected.put("Eb No", oid + "4.0 ro Integer dB/10 def=");
		expected.put("Errors", oid + "5.0 ro Integer  def=");
		expected.put("Uptime", oid + "6.0 ro Integer  def=");
		expected.put("Address", oid + "7.0 ro String  def=");
		// Port Index and Port State sit two modules deep, under Port Table > Port Entry, yet land
		// in the same flat map.
		expected.put("Port Index", oid + "8.1.1.0 ro Integer  def= 1..4");
		expected.put("Port State", oid + "8.1.2.0 rw List  def= 0=down 1=up");
		assertEquals(expected, params);
		assertEquals("Port Table", datas.getModules().get(0).getName());
		assertEquals("Port Entry", datas.getModules().get(0).getModules().get(0).getName());
	}

	@Test
	public void connectionMibGivesItsOwnXml() throws Exception {
		File mib = copySample();
		File connectionMib = new File(mib.getParentFile(), "deviceA.mib");
		assertTrue(mib.renameTo(connectionMib));
		// The xml takes the mib's base name, and no device.xml is written beside it.
		assertEquals(new File(mib.getParentFile(), "deviceA.xml"), ConvertXmlToObject.transformMibToXml(connectionMib));
		assertFalse(new File(mib.getParentFile(), "device.xml").exists());
	}

	@Test
	public void upperCaseMibIsNotOverwritten() throws Exception {
		File mib = copySample();
		File upperCaseMib = new File(mib.getParentFile(), "deviceA.MIB");
		assertTrue(mib.renameTo(upperCaseMib));
		// The length is taken before conversion. An equal length afterwards shows the upper-case
		// input was not rewritten.
		long length = upperCaseMib.length();
		assertEquals(new File(mib.getParentFile(), "deviceA.xml"), ConvertXmlToObject.transformMibToXml(upperCaseMib));
		assertEquals(length, upperCaseMib.length());
	}
}
