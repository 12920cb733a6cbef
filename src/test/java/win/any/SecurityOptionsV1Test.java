/*
 * Drives SecurityOptionsV1 end to end the way its host does: each test sets parameter values,
 * calls executeV2 and checks the returned messages flattened to one text line per row. Before
 * every test the sample policy export is rewritten to the file named by the SECURITY_POLICY
 * environment variable, so a test can overwrite it with a variant. After every test the os.name
 * and registry.export system properties are reset, pointing the registry back at the sample.
 * Registry variants are temp files built from small Reg Values subkeys. Rows are compared as text,
 * so column order and the newline after each row matter.
 */
package win.any;

import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the collector as its host does, on the sample data in stubs/ and on variations of it.
 */
public class SecurityOptionsV1Test {

	/**
	 * Parent key of the subkeys that option() writes; each subkey name after MACHINE/ is the
	 * option's path.
	 */
	private static final String ROOT =
			"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\SeCEdit\\Reg Values";
	private static final String SAMPLE_REGISTRY = "stubs/data/registry.reg";
	/**
	 * JUnit creates a new instance per test method, so this is the value before the test, put back
	 * by restore.
	 */
	private final String osName = System.getProperty("os.name");
	/**
	 * The unchanged sample text, kept so tests can derive variants with replace without reading
	 * the file again.
	 */
	private String policy;

	/** Hands the script a fresh copy of the sample policy export. */
	@Before
	public void copySamplePolicy() throws IOException {
		policy = new String(Files.readAllBytes(Paths.get("stubs/data/policy.inf")), StandardCharsets.UTF_8);
		// The policy file is shared by all tests and rewritten here, so tests that change it must
		// not run in parallel.
		writePolicy(policy);
	}

	/** Puts back what a test changed. */
	@After
	public void restore() {
		System.setProperty("os.name", osName);
		System.setProperty("registry.export", SAMPLE_REGISTRY);
	}

	@Test
	public void collectsEveryDisplayTypeAndTheBuiltInOptions() {
		Message[] msgs = run(new String[0]);
		// Three messages: keys, values and descriptions, each with its column header as the first
		// row.
		assertEquals(3, msgs.length);
		assertEquals("[KEY_ID, KEY_PATH, DESCRIPTION_ID]\n"
				+ "[1, MACHINE/Software/Microsoft/Windows NT/CurrentVersion/Setup/RecoveryConsole/SecurityLevel, 1]\n"
				+ "[2, MACHINE/Software/Microsoft/Windows/CurrentVersion/Policies/System/LegalNoticeCaption, 2]\n"
				+ "[3, MACHINE/System/CurrentControlSet/Control/Lsa/LimitBlankPasswordUse, 3]\n"
				+ "[4, MACHINE/System/CurrentControlSet/Control/Lsa/LmCompatibilityLevel, 4]\n"
				+ "[5, MACHINE/System/CurrentControlSet/Control/Lsa/MSV1_0/NTLMMinClientSec, 6]\n"
				+ "[6, MACHINE/System/CurrentControlSet/Control/SecurePipeServers/Winreg/AllowedExactPaths/Machine, 9]\n"
				+ "[7, MACHINE/System/CurrentControlSet/Control/Session Manager/Kernel/ObCaseInsensitive, 10]\n"
				+ "[8, MACHINE/System/CurrentControlSet/Services/LanManServer/Parameters/AutoDisconnect, 11]\n"
				+ "[9, EnableAdminAccount, 13]\n[10, EnableGuestAccount, 14]\n[11, NewAdministratorName, 15]\n"
				+ "[12, NewGuestName, 16]\n[13, LSAAnonymousNameLookup, 17]\n[14, ForceLogoffWhenHourExpire, 18]\n",
				table(msgs[0]));
		// unset, string, boolean, list, bitmask, multi-valued, numeric; unknown type 7 has no values
		assertEquals("[KEY_ID, VALUE_ID, TYPE, VALUE, DESCRIPTION_ID]\n"
				+ "[1, 1, 0, null, 1]\n[2, 1, 2, Zugriff für Befugte – Anmeldung, 2]\n[3, 1, 0, 1, null]\n"
				+ "[4, 1, 3, 5, 5]\n[5, 1, 5, 524288, 7]\n[5, 2, 5, 536870912, 8]\n"
				+ "[6, 1, 4, System\\CurrentControlSet\\Control\\ProductOptions, 9]\n"
				+ "[6, 2, 4, Software\\Microsoft\\Windows NT\\CurrentVersion, 9]\n[8, 1, 1, 15, 12]\n"
				+ "[9, 1, 0, 1, null]\n[10, 1, 0, 0, null]\n[11, 1, 2, Administrator, 15]\n[12, 1, 2, Visitor, 16]\n"
				+ "[13, 1, 0, 0, null]\n[14, 1, 0, null, 18]\n",
				table(msgs[1]));
		String descriptions = table(msgs[2]);
		// 19 rows are the header plus description ids 1 to 18; ids 13 to 18 are the six built-in
		// display names, after the registry ones.
		assertEquals(19, msgs[2].getDataVector().size());
		assertContains(descriptions, "[2, Interactive logon: Message title for users attempting to log on]\n");
		assertContains(descriptions, "[5, Send NTLMv2 response only. Refuse LM & NTLM]\n");
		assertContains(descriptions, "[12, minutes]\n[13, Accounts: Administrator account status]\n");
	}

	@Test
	public void builtInOptionsFollowTheExport() throws IOException {
		// Three variants: the administrator account is disabled, it is renamed to "Root", and the
		// NewGuestName line is removed.
		writePolicy(policy.replace("EnableAdminAccount = 1", "EnableAdminAccount = 0")
				.replace("\"Administrator\"", "\"Root\"").replace("NewGuestName = \"Visitor\"", ""));
		String values = table(run(new String[0])[1]);
		// Key 9 now reads 0, key 11 Root with its quotes stripped, and key 12 null while keeping
		// description 16; key 10 is unchanged.
		assertContains(values, "[9, 1, 0, 0, null]\n[10, 1, 0, 0, null]\n[11, 1, 2, Root, 15]\n[12, 1, 2, null, 16]\n");
	}

	@Test
	public void windows2000KeepsOnlyTheValuesThatTheExportDefines() {
		// Only os.name changes; the policy and registry stay the sample.
		System.setProperty("os.name", "Windows 2000");
		String values = table(run(new String[0])[1]);
		// Keys 2, 6 and 8 lose their values but keep their description ids, while keys 3 to 5 and
		// the built-ins keep theirs.
		assertContains(values, "[2, 1, 2, null, 2]\n[3, 1, 0, 1, null]\n[4, 1, 3, 5, 5]\n[5, 1, 5, 524288, 7]\n");
		assertContains(values, "[6, 1, 4, null, 9]\n[6, 2, 4, null, 9]\n[8, 1, 1, null, 12]\n[9, 1, 0, 1, null]\n");
	}

	@Test
	public void aFailedExportStopsTheCollector() throws IOException {
		// A line that is neither a stanza, a property nor blank ends the run with HCVHC0000E.
		writePolicy("[System Access]\nnot a property\n");
		assertError("HCVHC0000E", run(new String[0]));
		// With the policy file gone the id is HCVHC0004E; the next test's setup writes the file
		// again.
		new File(System.getenv("SECURITY_POLICY")).delete();
		assertError("HCVHC0004E", run(new String[0]));
	}

	@Test
	public void aRegistryWithoutSecurityOptionsStopsTheCollector() throws IOException {
		// A registry export without the Reg Values key gives HCVHC0019W, still returned in an
		// ERROR message.
		registry("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft]\n");
		assertError("HCVHC0019W", run(new String[0]));
	}

	@Test
	public void columnWidthIsOneIntegerThatCutsTextToUtf8Bytes() {
		Message[] msgs = run(new String[] {"20"});
		// "ü" takes two bytes: 19 characters fill 20 bytes
		assertContains(table(msgs[1]), "[2, 1, 2, Zugriff für Befugte, 2]\n");
		// The description is cut to 20 ASCII characters, 20 bytes; the 18-character key name below
		// stays whole.
		assertContains(table(msgs[2]), "[2, Interactive logon: M]\n");
		assertContains(table(msgs[0]), "[9, EnableAdminAccount, 13]\n");
		// A non-integer value and a second value are both rejected, so COLUMN_WIDTH takes at most
		// one integer.
		assertError("PARAMETER_VALUE", run(new String[] {"abc"}));
		assertError("PARAMETER_COUNT", run(new String[] {"20", "30"}));
	}

	@Test
	public void valuesOutsideTheirChoicesAndFlags() throws IOException {
		// Keys are numbered in subkey-name order: Bool 1, Flags 2, Hex 3, Level 4, and key 5
		// begins the built-in options. Flags 9 is 8 plus 1 and sets neither flag 2 nor flag 4,
		// hence 0. Hex holds dword 1 under type 0 and reads 1.
		registry(option("Lsa/Level", 3, "\"DisplayChoices\"=\"0|Off;1|On\"") + option("Lsa/Flags", 5, "\"DisplayFlags\"=\"2|Two;4|Four\"")
				+ option("Lsa/Bool", 0, "") + option("Lsa/Hex", 0, "")
				+ "[HKEY_LOCAL_MACHINE\\Lsa]\n\"Level\"=dword:00000002\n\"Flags\"=dword:00000009\n\"Bool\"=\"2\"\n\"Hex\"=dword:00000001\n");
		// no choice: null value described by the display name; no flag: "0"; a boolean other than 0 or 1: null
		assertContains(table(run(new String[0])[1]), "[KEY_ID, VALUE_ID, TYPE, VALUE, DESCRIPTION_ID]\n"
				+ "[1, 1, 0, null, null]\n[2, 1, 5, 0, null]\n[3, 1, 0, 1, null]\n[4, 1, 3, null, 3]\n[5, 1, 0,");
	}

	/** Runs the collector as its host does, with the given COLUMN_WIDTH values. */
	private Message[] run(String[] columnWidths) {
		SecurityOptionsV1 collector = new SecurityOptionsV1();
		Hashtable parameters = new Hashtable();
		// With no widths the parameter is left out entirely rather than passed as an empty Vector.
		if (columnWidths.length > 0) {
			parameters.put("COLUMN_WIDTH", new Vector(Arrays.asList(columnWidths)));
		}
		collector.setParameterValues(parameters);
		// A new collector per call, so no state carries over between runs within a test.
		return collector.executeV2();
	}

	/** @return the rows of a message, one line each */
	private static String table(Message msg) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < msg.getDataVector().size(); i++) {
			// Each row is an Object[]; Arrays.asList prints it as "[a, b]", with null cells as
			// null.
			s.append(Arrays.asList((Object[]) msg.getDataVector().get(i))).append('\n');
		}
		return s.toString();
	}

	private static void assertContains(String text, String part) {
		assertEquals(part + " in " + text, true, text.contains(part));
	}

	private static void assertError(String id, Message[] msgs) {
		assertEquals("ERROR", msgs[0].getTableName());
		// Row 0 is the column header, so the id is the first cell of row 1.
		assertEquals(id, ((Object[]) msgs[0].getDataVector().get(1))[0]);
	}

	/** @return a Reg Values subkey for HKEY_LOCAL_MACHINE\name, named by its display type */
	private static String option(String name, int displayType, String extra) {
		// The type is appended after seven zeros, so only types 0 to 9 give a valid eight-digit
		// dword: 5 gives dword:00000005. ValueType is always 4, and the display name is "Type n".
		return "[" + ROOT + "\\MACHINE/" + name + "]\n\"ValueType\"=dword:00000004\n\"DisplayType\"=dword:0000000" + displayType
				+ "\n\"DisplayName\"=\"Type " + displayType + "\"\n" + extra + "\n";
	}

	private void registry(String content) throws IOException {
		File file = File.createTempFile("registry", ".reg");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The temp file is deleted when the JVM exits; restore points registry.export back at the
		// sample.
		System.setProperty("registry.export", file.getPath());
	}

	private void writePolicy(String content) throws IOException {
		// SECURITY_POLICY must be set in the environment, or Paths.get receives null and throws
		// NullPointerException.
		Files.write(Paths.get(System.getenv("SECURITY_POLICY")), content.getBytes(StandardCharsets.UTF_8));
	}
}
