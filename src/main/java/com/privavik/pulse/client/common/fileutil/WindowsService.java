/*
 * Wraps one Windows service, named at construction, with Java-side configuration fields and native
 * calls that load, create, delete, start, stop and close it. A handle of -1 marks the object as
 * not open; no Java code here assigns it, so only native code can make isOpen true. open may run
 * only while closed, while remove, dispose, start and stop need an open service. Service type,
 * start type and error control are kept as raw int constants, and their getters turn them back
 * into enum values, with zero read as unset.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class WindowsService {
	private String serviceName;
	private String serviceDisplayName;
	private String path;
	/**
	 * Bitwise OR of ServiceType constants; zero means no type was set.
	 */
	private int serviceType;
	private int startType;
	private int errorControl;
	private String loadOrderGroup;
	private String userName;
	private String password;
	/**
	 * -1 means no open service; isOpen compares against it.
	 */
	private long handle = -1;
	private String dependencies;
	
	public enum ServiceType {
		SERVICE_WIN32_OWN_PROCESS(0x00000010), 
		SERVICE_WIN32_SHARE_PROCESS(0x00000020),
		SERVICE_INTERACTIVE_PROCESS(0x00000100);
		
		private int constantValue;

		private ServiceType(int constantValue) {
			this.constantValue = constantValue;
		}
		
		public int getConstantValue() {
			return constantValue;
		}
	}
	
	public enum StartType {
		SERVICE_AUTO_START(0x00000002),
		SERVICE_BOOT_START(0x00000000),
		SERVICE_DEMAND_START(0x00000003),
		SERVICE_DISABLED(0x00000004),
		SERVICE_SYSTEM_START(0x00000001);
		
		private int constantValue;

		private StartType(int constantValue) {
			this.constantValue = constantValue;
		}
		
		public int getConstantValue() {
			return constantValue;
		}
	}

	public enum ErrorControl {
		SERVICE_ERROR_CRITICAL(0x00000003),
		SERVICE_ERROR_IGNORE(0x00000000),
		SERVICE_ERROR_NORMAL(0x00000001),
		SERVICE_ERROR_SEVERE(0x00000002);
		
		private int constantValue;

		private ErrorControl(int constantValue) {
			this.constantValue = constantValue;
		}
		
		public int getConstantValue() {
			return constantValue;
		}
	}
	
	static {
		// Runs once when the class is first loaded, so DiskServices is always initialized before
		// the native init.
		if (!DiskServices.initialized) {
			DiskServices.initialize();
		}
		
		init();
	}
	
	private static native void init();
	private native boolean load();
	private native void create();
	private native void delete();
	private native void close();
	private native void startService();
	private native void stopService();
	
	public WindowsService(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * The state check comes before load, so calling open twice without dispose fails instead of
	 * loading again.
	 */
	public boolean open() throws WindowsNativeException {
		if (isOpen()) {
			throw new IllegalStateException("dispose() must be called first");
		}
		
		return load();
	}
	
	/**
	 * Unlike remove, start, stop and dispose, this makes no isOpen check first.
	 */
	public void createNew() {
		create();
	}
	
	public void remove() {
		if (!isOpen()) {
			throw new IllegalStateException("open() must be called first");
		}
		
		delete();
	}
	
	public boolean isOpen() {
		return handle != -1;
	}
	
	public void dispose() {
		if (!isOpen()) {
			throw new IllegalStateException("open() must be called first");
		}
		
		close();
	}

	public void start() {
		if (!isOpen()) {
			throw new IllegalStateException("open() must be called first");
		}
		
		startService();
	}

	public void stop() {
		if (!isOpen()) {
			throw new IllegalStateException("open() must be called first");
		}
		
		stopService();
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public File getPath() {
		if (path == null) {
			return null;
		}
		
		return new File(path);
	}

	public String getServiceDisplayName() {
		return serviceDisplayName;
	}

	public void setServiceDisplayName(String serviceDisplayName) {
		this.serviceDisplayName = serviceDisplayName;
	}

	public void setPath(File path) throws IOException {
		// Stores the canonical form, so relative parts are resolved when set; a null path throws
		// NullPointerException, and a failed resolution throws IOException.
		this.path = path.getCanonicalPath();
	}

	public Set<ServiceType> getServiceType() {
		// Zero means no type was set, so null is returned rather than an empty set.
		if (serviceType == 0) {
			return null;
		}
		
		Set<ServiceType> result = new HashSet<WindowsService.ServiceType>();
		// Each constant whose bit is set is added; for example 0x110 gives
		// SERVICE_WIN32_OWN_PROCESS and SERVICE_INTERACTIVE_PROCESS.
		for (ServiceType type : ServiceType.values()) {
			if ((serviceType & type.getConstantValue()) != 0) {
				result.add(type);
			}
		}
		return result;
	}

	public void setServiceType(Set<ServiceType> serviceTypes) {		
		if (serviceTypes == null) {
			serviceType = 0;
			return;
		}
		
		// The own-process and share-process flags exclude each other, while the interactive flag
		// may join either.
		if (serviceTypes.contains(ServiceType.SERVICE_WIN32_OWN_PROCESS) && serviceTypes.contains(ServiceType.SERVICE_WIN32_SHARE_PROCESS)) {
			throw new IllegalArgumentException("Both " + ServiceType.class.getSimpleName() + '.' + ServiceType.SERVICE_WIN32_OWN_PROCESS.name() + " and " +  ServiceType.class.getSimpleName() + '.' + 
					ServiceType.SERVICE_WIN32_SHARE_PROCESS.name() + " cannot be specified");
		}
		
		// Reset first, so the new set replaces any earlier mask instead of adding to it; an empty
		// set leaves zero.
		this.serviceType = 0;
		for (ServiceType type : serviceTypes) {
			this.serviceType |= type.getConstantValue();
		}
	}

	public StartType getStartType() {
		// Zero is read as unset; after that only an exact match counts, so a value equal to no
		// constant also gives null.
		if (startType == 0) {
			return null;
		}
		
		for (StartType type : StartType.values()) {
			if (startType == type.getConstantValue()) {
				return type;
			}
		}
		return null;
	}

	public void setStartType(StartType startType) {
		// A null argument throws NullPointerException here.
		this.startType = startType.getConstantValue();
	}

	public ErrorControl getErrorControl() {
		// As with the start type, zero or a value matching no constant gives null.
		if (errorControl == 0) {
			return null;
		}
		

		for (ErrorControl type : ErrorControl.values()) {
			if (errorControl == type.getConstantValue()) {
				return type;
			}
		}
		return null;
	}

	public void setErrorControl(ErrorControl errorControl) {
		this.errorControl = errorControl.getConstantValue();
	}

	public String getLoadOrderGroup() {
		return loadOrderGroup;
	}

	public void setLoadOrderGroup(String loadOrderGroup) {
		this.loadOrderGroup = loadOrderGroup;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
		
	}

	public String getDependencies() {
		return dependencies;
	}

	public void setDependencies(String dependencies) {
		this.dependencies = dependencies;
	}
}
