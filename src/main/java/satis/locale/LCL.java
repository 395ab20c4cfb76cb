/*
 * Loads, once when the class is first used, a properties file whose path comes from the
 * satis.language system property, and answers string lookups from it with a fallback.
 */
package satis.locale;

import java.io.FileReader;
import java.util.Properties;

public class LCL {

	private static LCL instance = new LCL();

	Properties properties;

	private LCL() {
		properties = new Properties();
		try {
			String filePath = System.getProperty("satis.language");
			try (FileReader reader = new FileReader(filePath)) {
				properties.load(reader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String get(String name, String defaultValue) {
		return instance.properties.getProperty(name, defaultValue);
	}
}
