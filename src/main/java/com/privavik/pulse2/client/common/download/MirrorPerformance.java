/*
 * Tracks per-server download statistics: a rolling window of the latest rate and connect-time
 * samples, overall and per-session failure counts, success counts, and file-not-found counts per
 * repository location. Instances are restored from and written to a DOM element, so averages,
 * maxima and overall counts carry over while session counts start at zero. Callers feed samples
 * through updateRate and outcomes through success, failure and reportFileNotFound. getRate and
 * getConnectTime average the window lazily and cache the result until the next sample. compareTo
 * ranks faster servers first, so sorting puts the best mirror at the head.
 */
package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class that represents performance of a server involved in downloads, so future downloads can do them more efficiently and we can
 * propose reasonable defaults.
 */
public class MirrorPerformance implements Comparable<MirrorPerformance> {

	private final static int NUMBER_OF_RATE_SAMPLES = 20;

	private final String m_serverName;

	private int m_numSamples = 0;

	/**
	 * Ring buffer of recent rate samples. m_offset points at the newest slot and m_numSamples
	 * counts the slots holding data, capped at 20.
	 */
	private final long[] m_rateSamples = new long[NUMBER_OF_RATE_SAMPLES];

	private final long[] m_connectTimeSamples = new long[NUMBER_OF_RATE_SAMPLES];

	private final HashMap<String, Integer> perRepositoryFailures = new HashMap<String, Integer>();

	private final HashMap<String, Integer> perRepositoryFailuresThisSession = new HashMap<String, Integer>();

	private double m_maxRate = 0;

	private double m_maxConnectTime = 0;

	private int m_numFailures = 0;

	private int m_numFailuresFromThisSession = 0;

	private int m_numSuccesses = 0;

	/**
	 * A value of -1 means the average must be recomputed; updateRate resets both caches to -1.
	 */
	private transient volatile double m_cachedRate = -1;

	private transient volatile double m_cachedConnectTime = -1;

	private transient boolean m_checked = false;

	/**
	 * Starts at -1 so the first updateRate writes slot 0.
	 */
	private transient volatile int m_offset = -1;

	private transient boolean m_checking = false;

	private boolean m_administrativelySkipped = false;

	MirrorPerformance(String host) {
		m_serverName = host;
	}

	public MirrorPerformance(Element fromXML) {
		this.m_serverName = fromXML.getAttribute("host"); //$NON-NLS-1$

		// A saved average is restored by filling every slot with it, so the average equals the
		// saved value and new samples move it a twentieth at a time: saved 500 followed by a
		// sample of 700 gives (19*500+700)/20 = 510.
		if (fromXML.hasAttribute("rate")) { //$NON-NLS-1$
			m_numSamples = NUMBER_OF_RATE_SAMPLES;
			int val = Integer.parseInt(fromXML.getAttribute("rate")); //$NON-NLS-1$
			for (int i = 0; i < NUMBER_OF_RATE_SAMPLES; ++i) {
				m_rateSamples[i] = val;
			}
		}

		// Setting the count here as well means a record holding only connectTime yields a rate of
		// 0, averaged over 20 zero slots.
		if (fromXML.hasAttribute("connectTime")) { //$NON-NLS-1$
			m_numSamples = NUMBER_OF_RATE_SAMPLES;
			int val = Integer.parseInt(fromXML.getAttribute("connectTime")); //$NON-NLS-1$
			for (int i = 0; i < NUMBER_OF_RATE_SAMPLES; ++i) {
				m_connectTimeSamples[i] = val;
			}
		}

		if (fromXML.hasAttribute("max")) { //$NON-NLS-1$
			m_maxRate = Integer.parseInt(fromXML.getAttribute("max")); //$NON-NLS-1$
		}

		if (fromXML.hasAttribute("successes")) { //$NON-NLS-1$
			m_numSuccesses = Integer.parseInt(fromXML.getAttribute("successes")); //$NON-NLS-1$
		}

		if (fromXML.hasAttribute("errors")) { //$NON-NLS-1$
			m_numFailures = Integer.parseInt(fromXML.getAttribute("errors")); //$NON-NLS-1$
		}

		//we check if this server should be administratively skipped.
		String skip = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.download.skip.servers", "na"); //$NON-NLS-1$ //$NON-NLS-2$
		// The property holds a comma-separated host list whose entries are trimmed and compared
		// ignoring case; the default "na" turns the check off.
		if (!"na".equals(skip)) { //$NON-NLS-1$
			String servers[] = skip.split(","); //$NON-NLS-1$
			for (String string : servers) {
				if (m_serverName.equalsIgnoreCase(string.trim())) {
					m_administrativelySkipped = true;
				}
			}

		}

		// Only the persistent per-repository counts are restored; the session map starts empty.
		NodeList pnfNodes = fromXML.getElementsByTagName("fileNotFound"); //$NON-NLS-1$
		int length = pnfNodes.getLength();
		for (int ix = 0; ix < length; ix++) {
			Element pnfElement = (Element) pnfNodes.item(ix);
			String repo = pnfElement.getAttribute("repository"); //$NON-NLS-1$
			int count = Integer.parseInt(pnfElement.getAttribute("count")); //$NON-NLS-1$
			perRepositoryFailures.put(repo, count);
		}
	}

	/**
	 * Rates and connect times are written as rounded averages, and the session failure counts are
	 * not written.
	 */
	public void populateElement(Element onto) {
		onto.setAttribute("host", String.valueOf(getServerName())); //$NON-NLS-1$
		onto.setAttribute("rate", String.valueOf(Math.round(getRate()))); //$NON-NLS-1$
		onto.setAttribute("connectTime", String.valueOf(Math.round(getConnectTime()))); //$NON-NLS-1$
		onto.setAttribute("max", String.valueOf(Math.round(getMaximumRate()))); //$NON-NLS-1$
		onto.setAttribute("successes", String.valueOf(getNumberOfSuccesses())); //$NON-NLS-1$
		onto.setAttribute("errors", String.valueOf(getNumberOfFailures())); //$NON-NLS-1$

		if (!perRepositoryFailures.isEmpty()) {
			for (Map.Entry<String, Integer> entry : perRepositoryFailures.entrySet()) {
				Element pnfErrorElement = onto.getOwnerDocument().createElement("fileNotFound"); //$NON-NLS-1$
				pnfErrorElement.setAttribute("repository", entry.getKey()); //$NON-NLS-1$
				pnfErrorElement.setAttribute("count", Integer.toString(entry.getValue())); //$NON-NLS-1$
				onto.appendChild(pnfErrorElement);
			}
		}
	}

	public void reportFileNotFound(String repoLocation) {
		Integer failureCount = perRepositoryFailures.get(repoLocation);
		Integer newFailureCount = failureCount == null ? 1 : failureCount + 1;

		// With more than 10 locations, the one with the lowest count is dropped, ties going to
		// whichever the HashMap iteration reaches first. If that is repoLocation itself, the put
		// below restores it with the count computed above, so the map holds at most 11 keys.
		if (perRepositoryFailures.size() > 10) {
			int minimumCountForThisHost = Integer.MAX_VALUE;
			String forgetLocation = null;
			for (String location : perRepositoryFailures.keySet()) {
				Integer failureCountInLoc = perRepositoryFailures.get(location);
				if (failureCountInLoc < minimumCountForThisHost) {
					minimumCountForThisHost = failureCountInLoc;
					forgetLocation = location;
				}
			}
			perRepositoryFailures.remove(forgetLocation);
		}
		perRepositoryFailures.put(repoLocation, newFailureCount);

		increasePerRepositoryThisSessionFailures(repoLocation);

	}

	private void increasePerRepositoryThisSessionFailures(String repoLocation) {
		Integer failureCount = perRepositoryFailuresThisSession.get(repoLocation);
		Integer newFailureCount = failureCount == null ? 1 : failureCount + 1;
		perRepositoryFailuresThisSession.put(repoLocation, newFailureCount);
	}

	public String getServerName() {
		return m_serverName;
	}

	public int getNumberOfFailures() {
		return m_numFailures;
	}

	public int getNumberOfFailuresFromThisSession() {
		return m_numFailuresFromThisSession;
	}

	public int getNumberOfSuccesses() {
		return m_numSuccesses;
	}

	public double getMaximumRate() {
		return m_maxRate;
	}

	public synchronized double getConnectTime() {
		if (m_numSamples == 0) {
			return 0;
		}

		if (m_cachedConnectTime != -1) {
			return m_cachedConnectTime;
		}

		long result = 0;

		// Before the window fills, only slots 0 to m_numSamples-1 have been written, so averaging
		// just those is exact.
		for (int i = 0; i < m_numSamples; ++i) {
			result += m_connectTimeSamples[i];
		}

		m_cachedConnectTime = (double) result / (double) m_numSamples;

		if (m_cachedConnectTime > m_maxConnectTime) {
			m_maxConnectTime = m_cachedConnectTime;
		}

		return m_cachedConnectTime;
	}

	public synchronized double getRate() {
		if (m_numSamples == 0) {
			return 0;
		}

		if (m_cachedRate != -1) {
			return m_cachedRate;
		}

		long result = 0;

		for (int i = 0; i < m_numSamples; ++i) {
			result += m_rateSamples[i];
		}

		m_cachedRate = (double) result / (double) m_numSamples;

		// The maximum follows the highest average seen, not the highest single sample.
		if (m_cachedRate > m_maxRate) {
			m_maxRate = m_cachedRate;
		}

		return m_cachedRate;
	}

	public synchronized void updateRate(long rate, long connectTime) {
		if (!m_checked) {
			m_checked = true;
		}

		m_cachedRate = -1;
		m_cachedConnectTime = -1;

		// Example: starting empty, updates of 100, 200 and 300 leave m_numSamples at 3 and
		// m_offset at 2, so getRate returns 200. The 21st update wraps m_offset to 0 and
		// overwrites the oldest sample.
		if (m_numSamples < NUMBER_OF_RATE_SAMPLES) {
			m_numSamples++;
		}

		m_offset++;

		if (m_offset >= NUMBER_OF_RATE_SAMPLES) {
			m_offset = 0;
		}

		m_rateSamples[m_offset] = rate;
		m_connectTimeSamples[m_offset] = connectTime;
	}

	public boolean wasChecked() {
		return m_checked;
	}

	public boolean isChecking() {
		return m_checking;
	}

	public void checking() {
		m_checking = true;
	}

	public void success() {
		m_numSuccesses++;
	}

	public void failure() {
		m_numFailures++;
		m_numFailuresFromThisSession++;
	}

	public boolean isAdministrativelyExcluded() {
		return m_administrativelySkipped;
	}

	public int compareTo(MirrorPerformance other) {
		if (this == other) {
			return 0;
		}

		// When the other server is faster, delta is positive and the result is +1, so faster
		// servers sort first. Ties fall back to fewer failures this session, then to the server
		// name.
		final double delta = other.getRate() - this.getRate();

		if (delta != 0) {
			return (delta < 0) ? -1 : +1;
		}

		final double failDelta = this.getNumberOfFailuresFromThisSession() - other.getNumberOfFailuresFromThisSession();
		if (failDelta != 0) {
			return (int) failDelta;
		}

		return this.m_serverName.compareTo(other.m_serverName);
	}

	public int getNumberOfFailuresFor(String repoLocation) {
		// Adds the general failure count to this location's file-not-found count; for example, 3
		// failures plus 2 for the location gives 5.
		int result = this.m_numFailures;
		Integer i = perRepositoryFailures.get(repoLocation);
		if (i != null) {
			result += i.intValue();
		}
		return result;
	}

	public int getNumberOfFailuresFromThisSessionFor(String repoLocation) {
		// The same sum, but built from counters that start at zero in each instance and are never
		// loaded from XML.
		int result = this.m_numFailuresFromThisSession;
		Integer i = perRepositoryFailuresThisSession.get(repoLocation);
		if (i != null) {
			result += i.intValue();
		}
		return result;
	}
}
