/*
 * Stand-in for Mibble's MibLoader (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject. It hands the parsing to jsmiparser (org.jsmiparser) and adapts
 * its symbols to the Mibble-shaped classes of this package. The standard modules come from
 * jsmiparser's symbol definers and standard.mib beside this class.
 */
package net.percederberg.mibble;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpModuleCompliance;
import net.percederberg.mibble.snmp.SnmpModuleIdentity;
import net.percederberg.mibble.snmp.SnmpNotificationGroup;
import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpObjectGroup;
import net.percederberg.mibble.snmp.SnmpObjectIdentity;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.ObjectIdentifierType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.NumberValue;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.phase.xref.SNMPv2_CONFSymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_SMISymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_TCSymbolDefiner;
import org.jsmiparser.smi.SmiDefaultValue;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidMacro;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.smi.SmiVariable;
import org.jsmiparser.util.location.Location;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

/**
 * Parses MIB files with jsmiparser and rebuilds each loaded module as a tree of MibValueSymbol
 * nodes under Mib.getRootSymbol(), keeping the result by absolute file for getMib. Unlike Mibble,
 * whose load(File) reports problems through a MibLoaderException carrying a log, load here throws
 * a plain Exception whose message lists the errors located in that file.
 */
public class MibLoader {
	private List<File> dirs = new ArrayList<File>();
	private Map<File, Mib> mibs = new HashMap<File, Mib>();

	/** The .mib files of the directory resolve the imports of the files loaded. */
	public void addDir(File dir) {
		dirs.add(dir);
	}

	/** Throws an Exception listing the errors found in the file (syntax, unresolved imports). */
	public Mib load(File file) throws Exception {
		final String source = "/" + file.getName();
		final StringBuilder errors = new StringBuilder();
		SmiDefaultParser parser = new SmiDefaultParser(new AbstractProblemEventHandler() {
			public void handle(ProblemEvent event) {
				super.handle(event);
				Location location = event.getLocation();
				if (event.getSeverity().compareTo(ProblemSeverity.ERROR) >= 0 && location != null && location.getSource() != null && location.getSource().endsWith(source))
					errors.append("\n").append(location).append(": ").append(event.getLocalizedMessage());
			}
		});
		List<URL> urls = new ArrayList<URL>();
		urls.add(file.toURI().toURL());
		for (File dir : dirs)
			for (File f : dir.listFiles())
				if (f.getName().toLowerCase().endsWith(".mib") && !f.getAbsoluteFile().equals(file.getAbsoluteFile()))
					urls.add(f.toURI().toURL());
		urls.add(MibLoader.class.getResource("standard.mib"));
		parser.getFileParserPhase().setInputUrls(urls);
		parser.getXRefPhase().addSymbolDefiners(new SNMPv2_SMISymbolDefiner(), new SNMPv2_TCSymbolDefiner(), new SNMPv2_CONFSymbolDefiner());
		SmiMib smiMib = parser.parse();
		if (errors.length() > 0)
			throw new Exception("errors in " + file + errors);
		Mib mib = null;
		for (SmiModule module : smiMib.getModules()) {
			Location location = module.getIdToken().getLocation();
			if (location != null && location.getSource().endsWith(source))
				mib = new Mib(symbol(rootValue(module)));
		}
		mibs.put(file.getAbsoluteFile(), mib);
		return mib;
	}

	/** null when the file was not loaded or failed. */
	public Mib getMib(File file) {
		return mibs.get(file.getAbsoluteFile());
	}

	// the first OID value of the module whose parent node holds none of the module's values
	private static SmiOidValue rootValue(SmiModule module) {
		for (SmiOidValue value : module.getOidValues()) {
			boolean top = true;
			for (SmiOidValue parent : value.getNode().getParent().getValues())
				if (parent.getModule() == module)
					top = false;
			if (top)
				return value;
		}
		return null;
	}

	private static MibValueSymbol symbol(SmiOidValue value) throws IOException {
		MibValueSymbol symbol = new MibValueSymbol(value.getId(), value.getNode().getOidStr(), type(value));
		for (SmiOidNode child : value.getNode().getChildren())
			if (!child.getValues().isEmpty())
				symbol.children.add(symbol(child.getValues().get(0)));
		return symbol;
	}

	private static MibType type(SmiOidValue value) throws IOException {
		if (value instanceof SmiObjectType) {
			SmiObjectType object = (SmiObjectType) value;
			SnmpAccess access = object.getAccessAll() == null ? null : SnmpAccess.valueOf(object.getAccessAll().name());
			if (object instanceof SmiTable)
				return new SnmpObjectType(new SequenceOfType(), null, access, null);
			if (object instanceof SmiRow)
				return new SnmpObjectType(new SequenceType(), null, access, null);
			SmiVariable variable = (SmiVariable) object;
			return new SnmpObjectType(syntax(variable), variable.getUnits(), access, defaultValue(variable.getDefaultValue()));
		}
		if (value instanceof SmiNotificationType)
			return new SnmpNotificationType();
		if (!(value instanceof SmiOidMacro))
			return new ObjectIdentifierType();
		String macro = macroName(value);
		switch (macro) {
		case "MODULE-IDENTITY":
			return new SnmpModuleIdentity();
		case "OBJECT-IDENTITY":
			return new SnmpObjectIdentity();
		case "OBJECT-GROUP":
			return new SnmpObjectGroup();
		case "NOTIFICATION-GROUP":
			return new SnmpNotificationGroup();
		case "MODULE-COMPLIANCE":
			return new SnmpModuleCompliance();
		default:
			return new MibType(macro);
		}
	}

	// jsmiparser keeps no macro name for these OID values: it is the word after the symbol's name
	// in the MIB source
	private static String macroName(SmiOidValue value) throws IOException {
		Location location = value.getLocation();
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(location.getSource()).openStream()));
		try {
			String text = null;
			for (int i = 0; i < location.getLine(); i++)
				text = in.readLine();
			text = text.substring(text.indexOf(value.getId()) + value.getId().length());
			while (text.trim().isEmpty())
				text = in.readLine();
			return text.trim().split("\\s+")[0];
		} finally {
			in.close();
		}
	}

	private static MibType syntax(SmiVariable variable) {
		SmiPrimitiveType primitive = variable.getPrimitiveType();
		if (primitive == null)
			return new MibType(String.valueOf(variable.getType()));
		switch (primitive) {
		case OCTET_STRING:
		case IP_ADDRESS:
		case OPAQUE:
			SmiType sized = variable.getSizeConstraintType();
			return new StringType(sized == null ? null : new SizeConstraint(constraints(sized.getSizeConstraints())));
		case OBJECT_IDENTIFIER:
			return new ObjectIdentifierType();
		case BITS:
			// BITS gives a plain MibType named BITS, where Mibble gives a BitSetType carrying the
			// named bits.
			return new MibType("BITS");
		default:
			List<Constraint> constraints = new ArrayList<Constraint>();
			List<MibValueSymbol> names = new ArrayList<MibValueSymbol>();
			if (variable.getEnumValues() != null)
				for (SmiNamedNumber number : variable.getEnumValues()) {
					constraints.add(new ValueConstraint(new NumberValue(number.getValue())));
					names.add(new MibValueSymbol(number.getId(), new NumberValue(number.getValue()), null));
				}
			if (variable.getRangeConstraints() != null)
				constraints = constraints(variable.getRangeConstraints());
			Constraint constraint = constraints.isEmpty() ? null : constraints.size() == 1 ? constraints.get(0) : new CompoundConstraint(constraints);
			return new IntegerType(constraint, names.toArray(new MibValueSymbol[names.size()]));
		}
	}

	private static List<Constraint> constraints(List<SmiRange> ranges) {
		List<Constraint> constraints = new ArrayList<Constraint>();
		for (SmiRange range : ranges) {
			if (range.isSingle())
				constraints.add(new ValueConstraint(new NumberValue(range.getMinValue())));
			else
				constraints.add(new ValueRangeConstraint(new NumberValue(range.getMinValue()), new NumberValue(range.getMaxValue())));
		}
		return constraints;
	}

	/**
	 * DEFVAL becomes a bare number or String, where Mibble's SnmpObjectType.getDefaultValue
	 * returns a MibValue.
	 */
	private static Object defaultValue(SmiDefaultValue value) {
		if (value == null)
			return null;
		if (value.getEnumValue() != null)
			return value.getEnumValue().getValue();
		BigInteger number = value.getIntegerValue();
		return number != null ? number : value.getCStringValue();
	}
}
