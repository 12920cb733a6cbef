package any.common;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the collector framework's script runner (the framework can't be had
 * here): runs the named script with sh, on Linux, from the folder that the system
 * property scripts.dir names, whatever os.name says.
 */
public class ScriptRuntime {

	private List command = new ArrayList();
	private Process process;
	private boolean cleanlyFinished = false;
	private int exitValue = -1;

	/**
	 * @param script the script's file name
	 * @param collector the collector that runs it
	 */
	public ScriptRuntime(String script, CollectorV2 collector) {
		command.add("sh");
		command.add(new File(System.getProperty("scripts.dir", "."), script).getPath());
	}

	/** @param argument appended to the script's arguments */
	public void addArgument(String argument) {
		command.add(argument);
	}

	/**
	 * Starts the script; what it prints is read from the process's input stream.
	 * @return the script's process
	 * @throws IOException where it cannot be started
	 */
	public Process start() throws IOException {
		// The JDK's process launcher reads os.name when it first starts a process, and knows no
		// "Windows 2000": the stand-in runs sh on Linux, so that start sees Linux.
		synchronized (System.class) {
			String osName = System.getProperty("os.name");
			System.setProperty("os.name", "Linux");
			try {
				process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			} finally {
				System.setProperty("os.name", osName);
			}
		}
		return process;
	}

	/** Waits for the started script to end and keeps its exit value. */
	public void waitFor() {
		try {
			exitValue = process.waitFor();
			cleanlyFinished = true;
		} catch (InterruptedException e) {
			process.destroy();
		}
	}

	/** @return the script's process, null before it is started */
	public Process getProcess() {
		return process;
	}

	/** @return whether the script ran to its end */
	public boolean isCleanlyFinished() {
		return cleanlyFinished;
	}

	/** @return the script's exit value, -1 where it did not end */
	public int getExitValue() {
		return exitValue;
	}
}
