/*
 * Holds processor details that the constructor gets by calling the native initialize; no Java code
 * assigns the four fields, so any it leaves unset stay zero. toString prints one labelled line per
 * field, and toHexString packs them into one fixed-width hex string.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SystemInfo {
  
  private int processorArchitecture;
  private long numberOfProcessors;
  private int processorLevel;
  private int processorRevision;
  
  public SystemInfo() {
    initialize();
  };
  
  private native void initialize();
  
  public int getProcessorArchitecture() {
    return processorArchitecture;
  }

  public long getNumberOfProcessors() {
    return numberOfProcessors;
    
  }

  public int getProcessorLevel() {
    return processorLevel;
    
  }

  public int getProcessorRevision() {
    return processorRevision;
    
  }
  
  @Override
  public String toString() {
    StringWriter s = new StringWriter();
    PrintWriter out = new PrintWriter(s);
    out.println("SystemInfo");
    out.println("Processor arch: " + processorArchitecture);
    out.println("Number of processors: " + numberOfProcessors);
    out.println("Processor level: " + processorLevel);
    out.println("Processor revision: " + processorRevision);
    return s.toString();
  }  
  
  public String toHexString() {
    StringWriter s = new StringWriter();
    PrintWriter out = new PrintWriter(s);
    // Each field becomes space-padded hex, 8 digits wide for the ints and 16 for the long, and the
    // spaces then turn into zeros; an architecture of 9 becomes "00000009", so the result is
    // always 40 characters.
    out.print(String.format("%1$8X", processorArchitecture));
    out.print(String.format("%1$16X", numberOfProcessors));
    out.print(String.format("%1$8X", processorLevel));
    out.print(String.format("%1$8X", processorRevision));
    return s.toString().replace(" ", "0");
  }

}
