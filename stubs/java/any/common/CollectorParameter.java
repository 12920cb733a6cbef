package any.common;

import com.ibm.jac.CollectorV2;

/**
 * Stand-in for the collector framework's parameter definition (the framework can't be
 * had here): a name, how many values it takes, their type and its default.
 */
public class CollectorParameter {

	/** Type of a parameter whose values are integers. */
	public static final int TYPE_INTEGER = 2;

	String name;
	int minCount;
	int maxCount;
	int type;
	Object defaultValue;

	/**
	 * @param name the parameter's name
	 * @param collector the collector it belongs to
	 * @param minCount the fewest values it takes
	 * @param maxCount the most values it takes
	 * @param type the values' type, 2 for integers; other values stay text
	 * @param defaultValue the value where none is given
	 */
	public CollectorParameter(String name, CollectorV2 collector, int minCount, int maxCount,
			int type, Object defaultValue) {
		this.name = name;
		this.minCount = minCount;
		this.maxCount = maxCount;
		this.type = type;
		this.defaultValue = defaultValue;
	}
}
