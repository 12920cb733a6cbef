package any.common.mui;

import any.common.Logger;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the collector framework's MUI string lookup (Windows can't be had here).
 * A Windows indirect string "@[folders\]module,-id" is looked up as id in the string
 * table "module.properties" of the folder that the system property mui.dir names.
 */
public class MUITranslator {

	/** @param collector the collector that translates */
	public MUITranslator(CollectorV2 collector) {
	}

	/**
	 * @param texts the texts to translate
	 * @return original to translated text, for the indirect strings that were found
	 */
	public HashMap translate(Set texts) {
		HashMap translations = new HashMap();
		HashMap tables = new HashMap(); // module to its string table, read once
		for (Iterator i = texts.iterator(); i.hasNext();) {
			String text = (String) i.next();
			int comma = text.lastIndexOf(",-");
			if (!text.startsWith("@") || comma < 0) {
				continue;
			}
			String module = text.substring(Math.max(text.lastIndexOf('\\', comma), 0) + 1, comma);
			Properties table = (Properties) tables.get(module);
			if (table == null) {
				table = new Properties();
				try {
					InputStream in = new FileInputStream(new File(System.getProperty("mui.dir", "."), module + ".properties"));
					try {
						table.load(new InputStreamReader(in, "UTF-8"));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Logger.getInstance().debug("No string table for " + text + ": " + e);
					continue;
				}
				tables.put(module, table);
			}
			String translated = table.getProperty(text.substring(comma + 2));
			if (translated != null) {
				translations.put(text, translated);
			}
		}
		return translations;
	}
}
