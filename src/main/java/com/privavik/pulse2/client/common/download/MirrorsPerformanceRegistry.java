/*
 * Keeps one MirrorPerformance per host in a sorted map. The map is loaded from an XML file when
 * the registry is built, and persist writes the whole map back to that file. getInstance builds
 * the single shared registry on its first call; the file sits in the configuration directory only
 * if PulseClientPaths is initialized at that moment, and otherwise it is null and nothing is ever
 * read or written. getPerformanceForMirror returns the same object for a host on every call, so
 * that object is the one persist later writes.
 */
package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MirrorPerformance of each host, kept across sessions in mirrors.xml of the configuration
 * directory.
 */
public class MirrorsPerformanceRegistry {

	/**
	 * Created once by getInstance and then reused, so its file stays fixed even if
	 * PulseClientPaths is initialized afterwards.
	 */
	private static MirrorsPerformanceRegistry instance;

	/**
	 * Keyed by server name, so persist writes mirrors in host-name order. When loading, a later
	 * element with the same server name replaces an earlier one.
	 */
	private final Map<String, MirrorPerformance> performances = new TreeMap<String, MirrorPerformance>();
	private final File file;

	MirrorsPerformanceRegistry(File file) {
		this.file = file;
		// A missing or non-regular file leaves the map empty, but the file is still kept so
		// persist can create it later.
		if (file == null || !file.isFile())
			return;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList mirrors = document.getDocumentElement().getElementsByTagName("mirror"); //$NON-NLS-1$
			for (int i = 0; i < mirrors.getLength(); i++) {
				MirrorPerformance performance = new MirrorPerformance((Element) mirrors.item(i));
				performances.put(performance.getServerName(), performance);
			}
		} catch (Exception e) {
			// Hosts put into the map before the failure stay there; only the rest of the file is
			// lost.
			Logger.getLogger(MirrorsPerformanceRegistry.class.getName()).log(Level.WARNING,
					"Unable to read mirror performance from " + file, e); //$NON-NLS-1$
		}
	}

	public static synchronized MirrorsPerformanceRegistry getInstance() {
		if (instance == null) {
			// A null file here is what makes persist return at once.
			File file = PulseClientPaths.isInitialized() ? new File(PulseClientPaths.getInstance()
					.getConfigurationDirectory(), "mirrors.xml") : null; //$NON-NLS-1$
			instance = new MirrorsPerformanceRegistry(file);
		}
		return instance;
	}

	public synchronized MirrorPerformance getPerformanceForMirror(String host) {
		MirrorPerformance performance = performances.get(host);
		// An unknown host gets a new entry that is stored in the map, so it is written by the next
		// persist.
		if (performance == null) {
			performance = new MirrorPerformance(host);
			performances.put(host, performance);
		}
		return performance;
	}

	/**
	 * Writes every host's figures; without a configuration directory nothing is written.
	 */
	public synchronized void persist() {
		if (file == null)
			return;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("mirrors"); //$NON-NLS-1$
			document.appendChild(root);
			for (MirrorPerformance performance : performances.values()) {
				Element element = document.createElement("mirror"); //$NON-NLS-1$
				performance.populateElement(element);
				root.appendChild(element);
			}
			// Creates the configuration directory if it is missing, so the transform has a place
			// to write.
			file.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			Logger.getLogger(MirrorsPerformanceRegistry.class.getName()).log(Level.WARNING,
					"Unable to save mirror performance to " + file, e); //$NON-NLS-1$
		}
	}
}
