package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the collector framework's parameter parser (the framework can't be had
 * here): checks and converts the values the host handed the collector.
 */
public class ParameterParser {

	private CollectorV2 collector;

	/** @param collector the collector whose parameter values are parsed */
	public ParameterParser(CollectorV2 collector) {
		this.collector = collector;
	}

	/**
	 * @param params the parameters the collector takes
	 * @return parameter name to Vector of converted values, the default where none is given
	 * @throws CollectorException where a count is out of bounds or a value does not convert
	 */
	public Hashtable parseParameters(CollectorParameter[] params) throws CollectorException {
		Hashtable result = new Hashtable();
		for (int i = 0; i < params.length; i++) {
			CollectorParameter p = params[i];
			Vector given = (Vector) collector.getParameterValues().get(p.name);
			if (given == null) {
				given = new Vector();
			}
			if (given.size() < p.minCount || given.size() > p.maxCount) {
				throw new CollectorException("PARAMETER_COUNT", null,
						"The parameter {0} takes {1} to {2} values, not {3}.",
						new Object[] {p.name, new Integer(p.minCount), new Integer(p.maxCount), new Integer(given.size())});
			}
			Vector values = new Vector();
			for (int j = 0; j < given.size(); j++) {
				String value = (String) given.get(j);
				if (p.type != CollectorParameter.TYPE_INTEGER) {
					values.add(value);
					continue;
				}
				try {
					values.add(Integer.valueOf(value.trim()));
				} catch (NumberFormatException e) {
					throw new CollectorException("PARAMETER_VALUE", null,
							"The value {1} of the parameter {0} is not an integer.", new Object[] {p.name, value});
				}
			}
			if (values.isEmpty() && p.defaultValue != null) {
				values.add(p.defaultValue);
			}
			result.put(p.name, values);
		}
		return result;
	}
}
