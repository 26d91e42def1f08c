/*
 * Builds one shared Properties object from the process environment, with every key stored in upper
 * case. If reading the environment through the Java API throws, the entries copied so far stay. On
 * Windows it then reads the NAME=VALUE lines printed by `cmd.exe /c set`.
 */
package com.privavik.pulse2.client.common.internal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnvironmentValues extends Properties
{
	private static final long serialVersionUID = 3840422617236847019L;

	public static final EnvironmentValues instance = new EnvironmentValues();
	
	private EnvironmentValues()
	{
		try
		{
			for ( Map.Entry<String, String> e : System.getenv().entrySet())
			{
				// Keys are upper-cased, so lookups must use upper-case names. Names that differ
				// only in case collapse into one entry, and the last one read wins.
				setProperty(e.getKey().toUpperCase(), e.getValue());
			}
		}
		catch ( Exception e )
		{
			Logger.getLogger(EnvironmentValues.class.getName()).log(Level.WARNING, "Unable to use API to access environment variables", e);
			
			if ( System.getProperty("os.name").toLowerCase().startsWith("win"))
			{
				try
				{
					ProcessBuilder pb = new ProcessBuilder();
					pb.command("cmd.exe", "/c", "set");
					pb.redirectErrorStream(true);
					Process proc = pb.start();
					BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
					String line;
					while ((line = r.readLine()) != null)
					{
						int p = line.indexOf("=");
						// `p > 0` skips lines with no '=' and lines that start with '='. Only the
						// first '=' splits, so "A=b=c" stores A -> "b=c".
						if (p > 0)
						{
							setProperty(line.substring(0, p).toUpperCase(), line.substring(p + 1));
						}
					}
				}
				catch ( Exception e2 )
				{
					Logger.getLogger(EnvironmentValues.class.getName()).log(Level.WARNING, "Unable to use spawned cmd.exe to access environment variables", e2);
				}
			}
			
		}
	}
}
