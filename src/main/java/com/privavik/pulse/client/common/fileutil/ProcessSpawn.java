package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JNI process spawn for Windows environment.
 * 
 */
public class ProcessSpawn implements IProcessSpawn {
	/**
	 * Not assigned by any Java code in this class; toString reports whatever values they hold.
	 */
	protected long process;
	protected long primaryThread;

	/**
	 * Spawns a new process. The first command array argument is assumed to be 
	 * the executable path. All other arguments are treated as arguments
	 * received by the spawned process. The method makes an effort to (1) 
	 * properly assemble all command line arguments when they are passed down
	 * to the native layer and (2) properly handle cases when the command path
	 * itself includes space characters.
	 * 
	 * @param folder Spawn working directory
	 * @param command Command including an executable path and arguments
	 * @return Newly created <code>IProcessSpawn</code> implementation
	 * @throws IOException
	 */
	public static IProcessSpawn exec(File folder, List<String> command) throws IOException {
		// The list must be non-null. It is copied into an array and handled exactly like the
		// varargs form.
		return exec(folder, command.toArray(new String[command.size()]));
	}
	
	/**
	 * Spawns a new process. The first command array argument is assumed to be 
	 * the executable path. All other arguments are treated as arguments
	 * received by the spawned process. The method makes an effort to (1) 
	 * properly assemble all command line arguments when they are passed down
	 * to the native layer and (2) properly handle cases when the command path
	 * itself includes space characters.
	 * 
	 * @param folder Spawn working directory
	 * @param command Command including an executable path and arguments
	 * @return Newly created <code>IProcessSpawn</code> implementation
	 * @throws IOException
	 */
	public static IProcessSpawn exec(File folder, String... command) throws IOException {
  	// DiskServices must be initialized before jniAvailable is read below.
  	if (!DiskServices.initialized) {
  		DiskServices.initialize();
  	}
  	
  	// This runs before the folder check, so a null element fails here first with a
  	// NullPointerException from buildCommandLine.
  	String commandLine = buildCommandLine(command);
  	if (commandLine == null) {
  		throw new IllegalArgumentException("Could not launch since the command line is null");
  	}
  	
  	// Both launch paths need an existing directory, so a bad folder is rejected before either is
  	// tried.
  	if (folder == null || !folder.isDirectory()) {
  		throw new IllegalArgumentException("Could not launch since " + (folder == null ? null : folder.getAbsolutePath()) + " is not a directory");
  	}
  	
  	// Without JNI, the original argument array goes to Runtime.exec. The quoting from
  	// buildCommandLine is used only on the native path.
  	if (!DiskServices.jniAvailable) {
  		return new NativeProcessSpawn(Runtime.getRuntime().exec(command, null, folder));
  	}
  	
  	try {
    	ProcessSpawn processSpawn = new ProcessSpawn();
    	int result = processSpawn.exec(commandLine, folder.getAbsolutePath());
    	// Any nonzero native result becomes an IOException, so the catch below retries the launch
    	// through the JVM.
    	if (result != 0) {
    		throw new IOException("CreateProcessEx failed with " + result);
    	}
    	
    	Logger.getLogger(ProcessSpawn.class.getName()).log(
					Level.INFO,
					"Spawned external process {0} using JNI library",
					command[0]);
    	return processSpawn;
  	} catch (IOException e) {
  		try {
  			IProcessSpawn processSpawn = new NativeProcessSpawn(Runtime.getRuntime().exec(command, null, folder));
  			Logger.getLogger(ProcessSpawn.class.getName()).log(
  					Level.WARNING,
  					"Using the DLL to launch the process failed but Java VM was able to launch; initial error was ",
  					e);
  			return processSpawn;
  		} catch (Exception f) {
  			Logger.getLogger(ProcessSpawn.class.getName()).log(
  					Level.SEVERE,
  					"Could not spawn with java",
  					f);
  			Logger.getLogger(ProcessSpawn.class.getName()).log(
  					Level.SEVERE,
  					"Could not spawn with natives",
  					e);
  			throw e;
  		}
  	}
  };
  
	/**
	 * Spawns a new elevated process. The program is the executable path and
	 * the command array arguments are treated as arguments received by the
	 * spawned process. The method makes an effort to (1) 
	 * properly assemble all command line arguments when they are passed down
	 * to the native layer and (2) properly handle cases when arguments
	 * include space characters.
	 * 
	 * @param folder Spawn working directory
	 * @param parentWindow Parent window handle, messages and dialogs will show on this window, if specified
	 * @param program Full path to the executable
 	 * @param commands Command to pass to newly started process
	 * @return Newly created <code>IProcessSpawn</code> implementation
	 * @throws IOException
	 * @throws ElevationCanceledException
	 */
	public static IProcessSpawn execElevated(File folder, long parentWindow, String program, String... commands) throws IOException, ElevationCanceledException {
  	if (!DiskServices.initialized) {
  		DiskServices.initialize();
  	}
  	
  	// With no arguments, the native call receives null rather than an empty string.
  	String commandLine = null;
  	if (commands != null && commands.length > 0) {
  		commandLine = buildCommandLine(commands);
  	}
  	
  	// Only program is required. commands may be null or empty.
  	if (program == null) {
  		throw new IllegalArgumentException("Could not launch since the command line is null");
  	}
  	
  	if (folder == null || !folder.isDirectory()) {
  		throw new IllegalArgumentException("Could not launch since " + (folder == null ? null : folder.getAbsolutePath()) + " is not a directory");
  	}
  	
  	// This fallback passes program and arguments as separate elements and does not use
  	// parentWindow.
  	if (!DiskServices.jniAvailable) {
  		List<String> commandList = new ArrayList<String>();
  		commandList.add(program);
  		if (commands != null && commands.length > 0) {
  			commandList.addAll(Arrays.asList(commands));
  		}  		
  		return new NativeProcessSpawn(Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]), null, folder));
  	}
  	
  	try {
    	ProcessSpawn processSpawn = new ProcessSpawn();
    	int result = processSpawn.execElevated(parentWindow, program, commandLine, folder.getAbsolutePath());
    	// ERROR_CANCELLED: the user declined the elevation prompt
    	if (result == 1223) {
    		throw new ElevationCanceledException();
    	}
    	
    	// Any result other than 0 or 1223 becomes an IOException and falls through to the JVM
    	// retry below.
    	if (result != 0) {
    		throw new IOException("Launch failed with " + result);
    	}
    	
    	Logger.getLogger(ProcessSpawn.class.getName()).log(
					Level.INFO,
					"Spawned external process {0} using JNI library",
					program);
    	return processSpawn;
  	} catch (IOException e) {
  		// Same fallback as above: program first, then each argument as its own element.
  		try {
  			List<String> commandList = new ArrayList<String>();
  	  	commandList.add(program);
  	  	if (commands != null && commands.length > 0) {
  	  		commandList.addAll(Arrays.asList(commands));
  	  	}  		
  			IProcessSpawn processSpawn = new NativeProcessSpawn(Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]), null, folder));
  			Logger.getLogger(ProcessSpawn.class.getName()).log(
  					Level.WARNING,
  					"Using the DLL to launch the process failed but Java VM was able to launch; initial error was ",
  					e);
  			return processSpawn;
  		} catch (Exception f) {
  			Logger.getLogger(ProcessSpawn.class.getName()).log(
  					Level.SEVERE,
  					"Could not spawn with java",
  					f);
  			Logger.getLogger(ProcessSpawn.class.getName()).log(
  					Level.SEVERE,
  					"Could not spawn with natives",
  					e);
  			throw e;
  		}
  	}
  };
  
  /**
   * Joins arguments with single spaces into one Windows command line. An argument with a space
   * after its first character is quoted. For example, C:\Program Files\x\ becomes "C:\Program
   * Files\x\\". An empty argument adds only a separator, so it disappears from the line.
   */
  private static String buildCommandLine(String[] command) {
  	StringBuffer sb = new StringBuffer();
  	for (String arg : command) {
  		if (sb.length() > 0) {
  			sb.append(' ');
  		}
  		
  		int spaceOffset = arg.indexOf(' ');
  		// A space at index 0 gives spaceOffset 0, so an argument whose only space is leading is
  		// not quoted.
  		if (spaceOffset > 0) {
  			// Left as is when a quote comes before the first space and another after it. "a b" is
  			// kept, while a"b c gets wrapped. With no quotes, indexOf returns -1, which also
  			// satisfies the first test, but lastIndexOf is -1 as well, so the argument is wrapped.
  			if (arg.indexOf('\"') < spaceOffset && spaceOffset < arg.lastIndexOf('\"')) {
    			sb.append(arg);
  			} else {
  				sb.append('\"');
      		sb.append(arg);
      		// One trailing backslash is doubled so it does not escape the closing quote when
      		// Windows splits the command line.
      		if (arg.charAt(arg.length() - 1) == '\\') {
      			sb.append('\\');
      		}
    			sb.append('\"');
  			}
  		} else {
  			sb.append(arg);
  		}
  	}
  	return sb.toString();
  }

  /**
   * Returns 0 on success. Any other value is treated as an error code by the callers.
   */
  private native int exec(String cmd, String folder);

  private native int execElevated(long parentWindow, String program, String commands, String folder);

  /**
   * These act on a process started through the JNI path. The fallback paths return a
   * NativeProcessSpawn instead.
   */
  public native int exitValue();

  public native boolean destroy();

  @Override
  public String toString() {
    return "Process [" + process + "] thread [" + primaryThread + "]";
  }
}
