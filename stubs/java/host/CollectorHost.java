package host;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import win.any.SecurityOptionsV1;

/**
 * Example host (the real host can't be had here): creates the collector, prints what it
 * declares, hands it the parameters given as NAME=value arguments, calls executeV2()
 * and prints every message it returns, table by table and row by row.
 */
public class CollectorHost {

	/**
	 * @param args parameters, such as COLUMN_WIDTH=20
	 */
	public static void main(String[] args) {
		CollectorV2 collector = new SecurityOptionsV1();
		System.out.println(collector.getDescription());
		System.out.println("Release " + collector.getReleaseNumber() + " for " + Arrays.asList(collector.getCompatibleOS())
				+ ", parameters " + collector.getParameters());
		CollectorV2.CollectorTable[] tables = collector.getTables();
		for (int i = 0; i < tables.length; i++) {
			System.out.println("Table " + tables[i].getName() + " " + tables[i].getColumns());
		}

		Hashtable parameters = new Hashtable();
		for (int i = 0; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			if (!parameters.containsKey(name)) {
				parameters.put(name, new Vector());
			}
			((Vector) parameters.get(name)).add(args[i].substring(name.length() + 1));
		}
		collector.setParameterValues(parameters);

		Message[] messages = collector.executeV2();
		for (int i = 0; i < messages.length; i++) {
			System.out.println("== " + messages[i].getTableName());
			Vector rows = messages[i].getDataVector();
			for (int j = 0; j < rows.size(); j++) {
				System.out.println(Arrays.asList((Object[]) rows.get(j)));
			}
		}
	}
}
