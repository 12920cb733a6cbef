package win.utils;

/**
 * Stand-in for the Windows registry access library (Windows can't be had here): the
 * data of a registry value as text. REG_DWORD is "0x" and hex digits, REG_SZ its text,
 * REG_MULTI_SZ its strings joined by ";".
 */
public class RegistryValue {

	private String data;

	/** @param data the value's data as text */
	RegistryValue(String data) {
		this.data = data;
	}

	/** @return the value's data as text */
	public String getData() {
		return data;
	}
}
