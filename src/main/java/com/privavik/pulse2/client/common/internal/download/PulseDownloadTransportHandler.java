/*
 * Downloads one artifact attempt into a PulseDownloadContext. A local file is copied directly, and
 * a local directory is first zipped into a temporary jar. Any other location is fetched by an ECF
 * retrieve request sent from a background job. The calling thread first waits on connectWait for
 * that job's outcome, asking the PulseDownloadAttempt for a better mirror once the connect window
 * passes. It then waits on a one-element result array that the inner transfer listener fills on
 * failure, cancellation or completion, sampling bytes written to keep a rolling average rate,
 * detect stalls and possibly throw SwitchMirrorException. A shared cancelled flag makes the stream
 * overrides drop all output, and a static, lock-guarded map can remember hosts that failed so
 * later calls abort early.
 */
package com.privavik.pulse2.client.common.internal.download;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.CustomDownloadStatus;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.filetransfer.IFileRangeSpecification;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IIncomingFileTransfer;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.UserCancelledException;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDataEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.identity.FileCreateException;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;
import org.eclipse.equinox.internal.p2.artifact.repository.Messages;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The handler is itself the stream handed to the transfer. It forwards to the download context
 * given to super, but once cancelled is set, every write, flush and close is ignored, so bytes
 * from an abandoned attempt stop reaching the context.
 */
@SuppressWarnings("restriction")
public class PulseDownloadTransportHandler extends FilterOutputStream
        implements IPulseDownloadWorker {

    /**
     * Returned instead of CANCEL_STATUS when setCancellingBecauseOfPause(true) was called before
     * stopping, which lets a caller tell a pause apart from a cancel.
     */
    public final static IStatus PAUSED_STATUS = new Status(IStatus.CANCEL,
            "unknown", 4563456,
            "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /**
     * Number of slots in the rolling-average ring. With the defaults of 10 samples taken every 500
     * ms, the rate covers roughly the last five seconds of transfer.
     */
    private static final int samplesCount = DelegatingPropertyService
            .getInstance().getIntegerProperty(
            "com.privavik.pulse.client.download.rolling.average.samples",
            10); //$NON-NLS-1$
    /**
     * Milliseconds between samples. It is both the wait timeout on the result monitor and the
     * divisor that turns bytes per sample into bytes per second.
     */
    private static final int sampleInterval = DelegatingPropertyService
            .getInstance().getIntegerProperty(
            "com.privavik.pulse.client.download.rolling.average.interval",
            500); //$NON-NLS-1$
    /**
     * Milliseconds without new bytes before a running transfer is abandoned as stalled. It is also
     * the firm upper limit of the connect wait, and both uses are multiplied by timeoutScale.
     */
    private static final int stallTimeout = DelegatingPropertyService
            .getInstance().getIntegerProperty(
            "com.privavik.pulse.client.download.stall.timeout",
            30000); //$NON-NLS-1$
    /**
     * Milliseconds after startTime before a running transfer may be replaced by a better attempt
     * on another mirror.
     */
    private static final int timeBeforeSwitch = DelegatingPropertyService
            .getInstance().getIntegerProperty(
            "com.privavik.pulse.client.download.time.before.switch",
            30000); //$NON-NLS-1$
    /**
     * Milliseconds of connecting, scaled by timeoutScale, after which each wake-up of the connect
     * loop asks whether another mirror should take over.
     */
    private static final int connectWindow = DelegatingPropertyService
            .getInstance().getIntegerProperty(
            "com.privavik.pulse.client.connect.time.before.switch",
            30000); //$NON-NLS-1$
    /**
     * How long a failed host stays remembered. Zero or a negative value disables both remembering
     * failures and the early abort at the start of download.
     */
    private final static int unavailableHostMemoryTimeout = DelegatingPropertyService
            .getInstance().getIntegerProperty(
            "com.privavik.pulse.client.unavailable.host.memory.timeout",
            30000); //$NON-NLS-1$
    private static Logger logger;
    /**
     * Opened once in the static block. Each network download takes its
     * IRetrieveFileTransferFactory from it.
     */
    private static ServiceTracker retrievalFactoryTracker;
    /**
     * Keyed by the mirror's host name and shared by every handler. It is only read or changed
     * while holding its own lock.
     */
    private static Map<String, UnavailableHost> unavailableHosts = new HashMap<String, UnavailableHost>();
    /**
     * When true, rememberFailure records nothing and download skips the unavailable-host check, so
     * every host keeps being tried.
     */
    private static Boolean useIntelligentNetworkFallback;

    private final PulseDownloadContext download;

    /**
     * Rolling average in bytes per second, written by the transfer loop. It is passed to
     * hasBetterAttempt, reported to the mirror and returned by getRate.
     */
    private double downloadRate;

    /**
     * Milliseconds that sendRetrieveRequest took in the connect job. It is reported to the mirror
     * with each rate sample and stored in each status built by status().
     */
    private long connectTime;
    /**
     * Set by forceStop, by mirror switches, by stalls and by the finally block of download. Once
     * set, the stream overrides drop output and both wait loops stop at their next wake-up.
     */
    private boolean cancelled = false;
    private PulseDownloadAttempt attempt;
    private PulseDownloadAttempt.AttemptInstance instance;
    private DownloadState downloadState = DownloadState.INITIALIZING;
    private long startTime;
    private TransportFileTransferListener listener;
    /**
     * Monitor for the connect phase. The connect job notifies it once status[0] is set, and
     * forceStop notifies it to cut the wait short.
     */
    private final Object connectWait = new Object();

    /**
     * Chooses PAUSED_STATUS over CANCEL_STATUS when a stop ends the transfer.
     */
    private boolean cancellingBecauseOfPause = false;

    static {
        // The tracker is built from the activator's bundle context and opened once for the class,
        // before any handler exists.
        retrievalFactoryTracker = new ServiceTracker(ClientCommonActivator
                .getDefault().getBundleContext(),
                IRetrieveFileTransferFactory.class.getName(), null);
        retrievalFactoryTracker.open();
        logger = Logger.getLogger(PulseDownloadTransportHandler.class
                .getName());
        useIntelligentNetworkFallback = DelegatingPropertyService.getInstance()
                .getBooleanProperty("com.privavik.pulse.client.download.use.intelligent.network.fallback", true); //$NON-NLS-1$
    }

    /**
     * Passing the context to super makes it the wrapped out stream, so the write overrides below
     * forward to this same object.
     */
    public PulseDownloadTransportHandler(PulseDownloadContext download,
            PulseDownloadAttempt attempt) {
        super(download);
        this.attempt = attempt;
        this.download = download;
    }

    /**
     * Replaces an IP address in the location by its host name, if one is known.
     */
    private static URI withKnownHostName(URI location) {
        String hostName = IPHostnameLookup.getHostNameForIP(location.getHost());
        // If no host name is known, or the rebuilt URI is invalid, the original address-based
        // location is kept, so the lookup never blocks a download.
        try {
            return hostName == null ? location : PulseURIUtil.replaceHost(location, hostName);
        } catch (URISyntaxException e) {
            return location;
        }
    }

    /**
     * Uses a scale of 1.0, so the configured connect, stall and switch times apply unchanged.
     */
    public IStatus download(PulseDownloadAttempt.AttemptInstance instance,
            IConnectContext context) throws ProtocolException,
            SwitchMirrorException, DownloadStalledException {
        return download(instance, context, 1.0);
    }

    /**
     * The timeoutScale multiplies the connect window, stall timeout and switch delay; for example,
     * 2.0 turns the default 30000 ms into 60000 ms. The result is OK, WARNING, ERROR, CANCEL or
     * PAUSED_STATUS, or SwitchMirrorException naming the attempt to use instead.
     */
    public IStatus download(PulseDownloadAttempt.AttemptInstance instance,
            IConnectContext context, double timeoutScale)
            throws ProtocolException, SwitchMirrorException,
            DownloadStalledException {
        // The finally block of an earlier call leaves cancelled true. Without this reset, every
        // write of the new attempt would be silently dropped.
        cancelled = false;
        this.instance = instance;
        downloadState = DownloadState.CONNECTING;
        // The location shows a host name in place of a known IP address. The mirror's host name is
        // the key into unavailableHosts.
        URI location = withKnownHostName(instance.getLocation());
        String hostName = instance.getMirror().getHostName();
        // Local files are copied synchronously on the calling thread, with no connect job, stall
        // detection or mirror switching.
        if (URIUtil.isFileURI(location)) {
            File file = URIUtil.toFile(location);
            try {
                downloadState = DownloadState.DOWNLOADING;
                if (!file.exists())
                    throw new FileNotFoundException(file.getAbsolutePath());
                // A directory is zipped into a temporary jar, so the context receives a single jar
                // stream. Its expected size and total bytes are both set from the jar length
                // before the copy.
                if (file.isDirectory()) {
                    File tempJar = null;
                    try {
                        tempJar = File.createTempFile(file.getName(), ".jar",
                                null);
                        FileUtils.zip(file.listFiles(), null, tempJar,
                                FileUtils.createRootPathComputer(file));
                        download.setExpectedSize(tempJar.length());
                        download.initTotalBytes(tempJar.length());
                        // The copy writes straight into the context rather than through this
                        // handler, so the cancelled flag does not interrupt a local copy.
                        FileUtils.copyStream(new FileInputStream(tempJar),
                                true, download, true);
                    } finally {
                        // The temporary jar is deleted whether zipping or copying succeeded or
                        // threw.
                        if (tempJar != null) {
                            tempJar.delete();
                        }
                    }
                    return Status.OK_STATUS;
                }
                download.setExpectedSize(file.length());
                download.initTotalBytes(file.length());
                FileUtils
                        .copyStream(new FileInputStream(file), true, download,
                                true);
                return Status.OK_STATUS;
            } catch (Exception e) {
                // Any exception, including the FileNotFoundException above, calls
                // exposeRemoteDescriptors on the request and becomes an ERROR status instead of
                // being thrown.
                instance.getDescriptor().getRequest().exposeRemoteDescriptors();
                logger.log(Level.WARNING,
                        "Unable to read from local repository: "
                                + file.getAbsolutePath(), e);
                return new Status(IStatus.ERROR,
                        "com.privavik.pulse2.client.common",
                        "Unable to read from local file: " + file.getName(), e);
            }
        }

        // Early abort: only when remembering is enabled, the mirror has a host name and
        // intelligent fallback is off.
        if (hostName != null && unavailableHostMemoryTimeout > 0
                && !useIntelligentNetworkFallback) {
            Exception e = null;
            synchronized (unavailableHosts) {
                UnavailableHost host = unavailableHosts.get(hostName);
                if (host != null) {
                    // Expired entries are removed lazily here during lookup; nothing else clears
                    // them.
                    if (System.currentTimeMillis() < host.expires) {
                        e = host.exception;
                    } else {
                        unavailableHosts.remove(hostName);
                    }
                }
            }
            // The error status carries the remembered exception as its cause, and no network
            // request is made.
            if (e != null) {
                return new Status(
                        IStatus.ERROR,
                        "com.privavik.pulse2.client.common",
                        "Attempting download of " + download.getLabel()
                                + " from unavailable host " + hostName + "; aborting", //$NON-NLS-1$ //$NON-NLS-2$
                        e);
            }
        }

        try {
            // A new retrieval container is created for every network attempt.
            IRetrieveFileTransfer retrievalContainer = ((IRetrieveFileTransferFactory) retrievalFactoryTracker
                    .getService()).newInstance();
            // Both arrays are shared with the listener. result holds the final outcome and is the
            // monitor the listener notifies; incoming holds the transfer once receiving starts, so
            // the loops can cancel it.
            final IStatus[] result = new IStatus[1];
            startTime = System.currentTimeMillis();
            final IIncomingFileTransfer[] incoming = new IIncomingFileTransfer[1];
            // The previous listener is marked canceled, so its write wrapper throws and its data
            // events cancel its transfer. An earlier attempt therefore cannot keep writing into
            // the same context.
            if (listener != null)
                listener.markCanceled();
            listener = new TransportFileTransferListener(download, this,
                    startTime, result, incoming, location);

            // status[0] holds the connect job's outcome. Null means sendRetrieveRequest has not
            // returned or thrown yet.
            final IStatus[] status = new Status[1];
            // The request runs in a system job, so this thread can time the connection and give up
            // on it without waiting for the request to return.
            Job job = new Job("connect to " + location) { //$NON-NLS-1$
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        // resume a partial download where possible
                        IFileRangeSpecification rangeSpecification = null;
                        // Only http and https locations ask the context for a resume range. Other
                        // schemes always request the whole file.
                        if (isHTTP(location)) {
                            rangeSpecification = download.prepareResume();
                        }

                        long startTime = System.currentTimeMillis();

                        ((IRetrieveFileTransferContainerAdapter)retrievalContainer).setConnectContextForAuthentication(context);

                        ((IRetrieveFileTransferContainerAdapter)retrievalContainer)
                          .sendRetrieveRequest(FileIDFactory.getDefault().createFileID(((IRetrieveFileTransferContainerAdapter)retrievalContainer).getRetrieveNamespace(),
                            URIUtil.toURL(location)), rangeSpecification, listener, null);
                        long endTime = System.currentTimeMillis();
                        // The connect time covers only sendRetrieveRequest. The local startTime
                        // shadows the field, which marks the start of the whole attempt.
                        connectTime = endTime - startTime;
                        status[0] = Status.OK_STATUS;
                    } catch (IncomingFileTransferException e) {
                        status[0] = e.getStatus();
                    } catch (FileCreateException e) {
                        status[0] = e.getStatus();
                    } catch (IOException e) {
                        status[0] = new Status(IStatus.ERROR,
                                "com.privavik.pulse2.client.common",
                                "Failure preparing transfer", e);
                    }
                    // The job notifies after setting status[0], on success or failure. It always
                    // returns OK itself, so the real outcome is read from status[0].
                    synchronized (connectWait) {
                        connectWait.notify();
                    }
                    return Status.OK_STATUS;
                }
            };
            job.setSystem(true);
            // For example, scale 1.5 makes the default 30000 ms window 45000 ms.
            int actualConnectWindow = (int) (connectWindow * timeoutScale);
            final long endConnectTime = System.currentTimeMillis()
                    + actualConnectWindow;
            // Firm limit: once it passes, the loop breaks with status[0] still null, and the
            // attempt is treated as stalled below.
            long firmConnectTime = System.currentTimeMillis()
                    + (int) (stallTimeout * timeoutScale);

            synchronized (connectWait) {
                // Scheduling while holding connectWait means the job cannot notify until this
                // thread has released the lock by waiting, so the notification cannot be missed.
                job.schedule();
                while (status[0] == null) {
                    long waitTime = firmConnectTime
                            - System.currentTimeMillis();
                    if (waitTime < 0)
                        break;
                    try {
                        // Each wait is bounded by the smaller of the unscaled connect window and
                        // the time left before the firm limit. A notify from the job or from
                        // forceStop ends it early.
                        connectWait.wait(Math.min(connectWindow,
                                waitTime));
                    } catch (InterruptedException ignore) {
                    }
                    // Stopped from outside. status[0] stays null, so the code after the loop
                    // returns PAUSED_STATUS or a stall error.
                    if (cancelled) {
                        if (incoming != null && incoming[0] != null) {
                            incoming[0].cancel();
                        }
                        downloadState = DownloadState.STALLED;
                        result[0] = Status.CANCEL_STATUS;
                        break;
                    }
                    if (status[0] != null)
                        break;
                    // Before the window ends (with a 100 ms margin), the loop just waits again.
                    // For example, with a 30000 ms window, a wake-up at 29950 ms falls through,
                    // and from then on every wake-up asks for a competitor.
                    if (System.currentTimeMillis() + 100 < endConnectTime)
                        continue;

                    // connection has stalled
                    downloadState = DownloadState.STALLING;

                    // time for a different mirror?
                    PulseDownloadAttempt.AttemptInstance competitor = attempt.hasBetterAttempt(
                            instance, downloadRate, download, result);
                    if (competitor != null) {
                        cancelled = true;
                        downloadState = DownloadState.STALLED;
                        logger.log(
                                Level.WARNING,
                                "Connection to {0} was too slow, switching to {1} with rate {2} and connect time {3}", new Object[] { //$NON-NLS-1$
                                        location,
                                        competitor.getMirror().getHostName(),
                                        competitor.getMirror().getRate(),
                                        competitor.getMirror()
                                                .getConnectTime() });
                        throw new SwitchMirrorException(competitor);
                    }
                }
            }
            // Reached when the firm limit passed, or after a stop, without any connect outcome.
            if (status[0] == null) {
                cancelled = true;
                downloadState = DownloadState.STALLING;
                if (cancellingBecauseOfPause)
                    return PAUSED_STATUS;
                Exception exception = new DownloadStalledException(
                        URIUtil.toUnencodedString(location));
                exception.fillInStackTrace();
                // Unlike a stall during transfer, a connect stall is remembered against the host,
                // when remembering is enabled.
                rememberFailure(exception, hostName);
                return new Status(IStatus.ERROR,
                        "com.privavik.pulse2.client.common", "Download of "
                                + download.getLabel() + " stalled", exception); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // IO failures are classified here. Unreachable hosts are remembered, and a message
            // containing " 401 " or a too-many-redirects message is thrown as the context's
            // AUTH_FAILURE instead of being returned.
            Throwable exception = status[0].getException();
            if (exception instanceof IOException) {
                if (isHostUnavailable(exception)) {
                    rememberFailure((IOException) exception, hostName);
                }

                if (exception.getMessage() != null //
                        && (exception.getMessage().indexOf(" 401 ") != -1 || // //$NON-NLS-1$
                                exception.getMessage().indexOf(
                                        "Server redirected too many times") != -1)) { //$NON-NLS-1$
                    throw PulseDownloadContext.AUTH_FAILURE;
                }
            }
            // Any other non-OK connect status is returned as it is; only an OK status continues
            // into the transfer loop.
            if (!status[0].isOK()) {
                return status[0];
            }

            // The baseline is the bytes already written, so on a resumed download the earlier part
            // does not count as new data in the first sample.
            long lastDownload = download.getBytesWritten();
            int bytes;

            // A value of -1 marks an empty slot. Starting currentSample at -1 makes the first
            // increment write slot 0.
            int rollingAverage[] = new int[samplesCount];
            for (int i = 0; i < rollingAverage.length; i++) {
                rollingAverage[i] = -1;
            }
            int currentSample = -1;

            long lastDownloadTimestamp = -1;
            boolean hasStarted = false;

            // The result monitor is held except while waiting. Waiting releases it, so the
            // listener can set result[0] and notify.
            synchronized (result) {
                while (result[0] == null) {
                    try {
                        result.wait(sampleInterval);
                    } catch (InterruptedException e) {
                    }
                    // forceStop only notifies connectWait, so in this phase a stop is seen at the
                    // next sample, at most sampleInterval later.
                    if (cancelled) {
                        if (incoming[0] != null)
                            incoming[0].cancel();
                        downloadState = DownloadState.STALLED;
                        result[0] = cancellingBecauseOfPause ? PAUSED_STATUS
                                : Status.CANCEL_STATUS;
                        break;
                    }
                    bytes = 0;
                    long currentDownloaded = download.getBytesWritten();
                    long newBytes = currentDownloaded - lastDownload;
                    lastDownload = currentDownloaded;
                    if (newBytes > 0) {
                        lastDownloadTimestamp = -1;
                        hasStarted = true;
                        // Converts to bytes per second. For example, 25000 new bytes in a 500 ms
                        // sample gives 50000.
                        bytes = (int) (newBytes * 1000 / sampleInterval);
                    } else {
                        // The first empty sample starts the stall clock, and any later sample with
                        // new bytes clears it.
                        if (lastDownloadTimestamp == -1) {
                            lastDownloadTimestamp = System.currentTimeMillis();
                        } else {
                            // With the defaults, about 30000 ms without bytes ends the transfer.
                            // The error is returned without calling rememberFailure.
                            if (System.currentTimeMillis()
                                    - lastDownloadTimestamp > (int) (stallTimeout * timeoutScale)) {
                                logger.log(Level.WARNING,
                                        "Download {0} stalled at {1} bytes ({2})", new Object[] { //$NON-NLS-1$
                                                location, currentDownloaded,
                                                location });
                                if (incoming[0] != null) {
                                    cancelled = true;
                                    incoming[0].cancel();
                                }
                                Exception stallException = new DownloadStalledException(
                                        URIUtil.toUnencodedString(location));
                                stallException.fillInStackTrace();
                                return new Status(IStatus.ERROR,
                                        "com.privavik.pulse2.client.common",
                                        "Download of " + download.getLabel()
                                                + " stalled", stallException); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }
                    // Samples are recorded only after the first byte, so waiting for data does not
                    // pull the average down. Once started, empty samples are recorded as 0.
                    if (hasStarted) {
                        currentSample++;
                        if (currentSample >= rollingAverage.length)
                            currentSample = 0;
                        rollingAverage[currentSample] = bytes;
                    }
                    int totalSamples = 0;
                    long runningTotal = 0;
                    // Stopping at the first -1 works because slots fill in order from 0 and never
                    // return to -1. For example, 40000, 60000 and 0 average to 100000/3, about
                    // 33333 bytes per second.
                    for (int measurement : rollingAverage) {
                        if (measurement == -1)
                            break;
                        runningTotal += measurement;
                        totalSamples++;
                    }
                    double newRate = 0;
                    if (totalSamples > 0) {
                        newRate = (double) runningTotal / (double) totalSamples;
                    }

                    downloadRate = newRate;
                    // The mirror gets the current average and the connect time after every sample.
                    instance.getMirror().reportRate(downloadRate, connectTime);

                    // A zero rate reads as CONNECTING before the first byte and as STALLING
                    // afterwards.
                    if (newRate == 0) {
                        if (hasStarted) {
                            downloadState = DownloadState.STALLING;
                        } else {
                            downloadState = DownloadState.CONNECTING;
                        }
                    } else {
                        downloadState = DownloadState.DOWNLOADING;
                    }

                    // Once the switch delay since startTime has passed, every sample offers a
                    // switch. The finally block then marks this attempt cancelled, so its
                    // remaining bytes are dropped.
                    if (System.currentTimeMillis() - startTime > (int) (timeBeforeSwitch * timeoutScale)) {
                        PulseDownloadAttempt.AttemptInstance betterAttempt = attempt
                                .hasBetterAttempt(instance, downloadRate,
                                        download, result);
                        if (betterAttempt != null) {
                            cancelled = true;
                            downloadState = DownloadState.STALLED;
                            logger.log(
                                    Level.WARNING,
                                    "Connection to {0} was too slow, switching to {1} with rate {2}", new Object[] { //$NON-NLS-1$
                                            location,
                                            betterAttempt.getMirror()
                                                    .getHostName(),
                                            betterAttempt.getMirror().getRate() });
                            throw new SwitchMirrorException(betterAttempt);
                        }
                    }
                }
            }
            if (result[0] == null) {
                return new Status(IStatus.ERROR,
                        "com.privavik.pulse2.client.common",
                        "No status at completion of download, assuming failure"); //$NON-NLS-1$
            }
            // A WARNING result counts as success, just as OK does, and moves the state to
            // PROCESSING.
            if (result[0].isOK()
                    || result[0].getSeverity() == IStatus.WARNING) {
                downloadState = DownloadState.PROCESSING;
            }
            return result[0];
        } finally {
            // Runs on every return and throw. The handler stops accepting output and the listener
            // cancels its transfer at its next data event, which is why each call resets cancelled
            // at its start.
            cancelled = true;
            if (listener != null)
                listener.markCanceled();
        }
    }

    private void rememberFailure(Exception exception, String hostName) {
        // Does nothing when remembering is disabled, when there is no host name, or when
        // intelligent fallback is on.
        if (unavailableHostMemoryTimeout <= 0 || hostName == null)
            return;
        // ignore failsafe server as a failure to remember
        if ("fallback.downloads.example".equals(hostName))
            return;
        if (useIntelligentNetworkFallback)
            return; // keep attempting despite unavailability
        // The new entry replaces any earlier one for the same host, with its expiry counted from
        // now.
        UnavailableHost host = new UnavailableHost();
        host.exception = exception;
        host.expires = System.currentTimeMillis() + unavailableHostMemoryTimeout;
        synchronized (unavailableHosts) {
            unavailableHosts.put(hostName, host);
        }
    }

    /**
     * An expiry time in milliseconds since the epoch, paired with the failure to report when a
     * later call aborts early.
     */
    private class UnavailableHost {
        private long expires;
        private Exception exception;
    }

    // true for failures that indicate the host cannot be reached
    private boolean isHostUnavailable(Throwable e) {
        if (e instanceof NoRouteToHostException)
            return true;
        if (e instanceof PortUnreachableException)
            return true;
        if (e instanceof ConnectException)
            return true;
        if (e instanceof UnknownHostException)
            return true;
        // This class is matched by its fully qualified name, so it does not need to be present at
        // compile time; its timeouts count as an unreachable host.
        if (e.getClass().getName()
                .equals("com.oaklandsw.http.HttpTimeoutException")) //$NON-NLS-1$
            return true;
        // Falls back to the message, lower-cased first, so "Connection refused: connect" matches
        // as well.
        String message = e.getMessage();
        if (message != null) {
            message = message.toLowerCase();
            if (message.indexOf("connection refused") >= 0) //$NON-NLS-1$
                return true;
            if (message.indexOf("no route to host") >= 0) //$NON-NLS-1$
                return true;
        }
        return false;
    }

    private boolean isHTTP(URI location) {
        // Compares the scheme exactly as written in the URI, so only the lowercase strings "http"
        // and "https" enable resuming.
        if (!"http".equals(location.getScheme()) && !"https".equals(location.getScheme())) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        return true;
    }

    private IStatus status(IFileTransferEvent event, Exception exception,
            long startTime, URI location) {
        // The rate stays -1 unless the event comes from an incoming transfer that has received at
        // least one byte.
        long rate = -1;
        if (event instanceof IIncomingFileTransferEvent) {
            long bytesReceived = ((IIncomingFileTransferEvent) event)
                    .getSource().getBytesReceived();
            if (bytesReceived > 0) {
                long elapsed = System.currentTimeMillis() - startTime;
                // The rate uses whole seconds, with anything under one second counted as one. For
                // example, 150000 bytes after 2700 ms gives 150000 / 2 = 75000.
                elapsed /= 1000;
                if (elapsed == 0)
                    elapsed = 1;
                rate = bytesReceived / elapsed;
            }
        }
        int severity = IStatus.OK;
        String message = Status.OK_STATUS.getMessage();
        CustomDownloadStatus status = null;
        if (exception == null) {
            severity = IStatus.OK;
            message = Status.OK_STATUS.getMessage();
            status = new CustomDownloadStatus(severity,
                    "com.privavik.pulse2.client.common", message);
        } else if (exception instanceof UserCancelledException) {
            severity = IStatus.ERROR;
            message = NLS.bind(Messages.io_failedRead, location);
            status = new CustomDownloadStatus(severity,
                    "com.privavik.pulse2.client.common", message, exception);
        } else {
            severity = IStatus.ERROR;
            message = NLS.bind(Messages.io_failedRead, location);
            status = new CustomDownloadStatus(severity,
                    "com.privavik.pulse2.client.common", message, exception);
        }
        // Every status built here also carries the measured rate and the connect time of this
        // handler.
        status.setTransferRate(rate);
        status.setConnectTime(connectTime);
        return (IStatus) status;
    }

    /**
     * Turns ECF transfer events into the shared result and incoming arrays that download waits on.
     * It holds its own cancelled flag, separate from the handler's.
     */
    private final class TransportFileTransferListener implements
            IFileTransferListener {
        private final IStatus[] result;
        private final IIncomingFileTransfer[] incoming;
        private final URI location;
        private PulseDownloadContext download;
        private OutputStream out;
        /**
         * Set by markCanceled, or when a data event finds the context cancelled. After that,
         * writes throw and data events cancel the transfer.
         */
        private boolean cancelled;
        /**
         * The attempt's start time, captured when the listener was created and used by status() to
         * compute the rate.
         */
        private long startTime;

        private TransportFileTransferListener(PulseDownloadContext download,
                OutputStream out, long startTime, IStatus[] result,
                IIncomingFileTransfer[] incoming, URI location) {
            this.result = result;
            this.incoming = incoming;
            this.location = location;
            this.download = download;
            this.out = out;
            this.startTime = startTime;
        }

        public void markCanceled() {
            this.cancelled = true;
        }

        public void handleTransferEvent(IFileTransferEvent event) {
            if (event instanceof IIncomingFileTransferReceiveStartEvent) {
                IIncomingFileTransferReceiveStartEvent recStart = (IIncomingFileTransferReceiveStartEvent) event;
                // Publishing the transfer here lets the download loops cancel it later.
                incoming[0] = recStart.getSource();
                try {
                    // The wrapper throws InterruptedIOException once this listener is canceled, so
                    // the transfer fails its write instead of passing on bytes. Otherwise every
                    // write goes on to the handler, which drops it if the handler itself is
                    // cancelled.
                    recStart.receive(new FilterOutputStream(out) {
                        public void close() throws IOException {
                            checkCancelled();
                            super.close();
                        };

                        public void write(byte[] b, int off, int len)
                                throws IOException {
                            checkCancelled();
                            out.write(b, off, len);
                        };

                        public void write(byte[] b) throws IOException {
                            checkCancelled();
                            out.write(b);
                        };

                        public void write(int b) throws IOException {
                            checkCancelled();
                            out.write(b);
                        };

                        private void checkCancelled() throws InterruptedIOException {
                            if (cancelled) {
                                throw new InterruptedIOException(
                                        "download cancelled to this host"); //$NON-NLS-1$
                            }
                        }
                    });
                    IFileRangeSpecification spec = recStart.getSource()
                            .getFileRangeSpecification();
                    // A resumed range must match the server's reported length within 2 bytes. For
                    // example, range 1000 to 4999 expects 4000, so a length from 3998 to 4002
                    // passes, and anything else resets the context and fails.
                    if (spec != null && spec.getStartPosition() > 0) {
                        if ((Math.abs(spec.getEndPosition() - spec
                                .getStartPosition() + 1 - incoming[0]
                                .getFileLength())) > 2) {
                            download.reset();
                            throw new MismatchedDataOnResumeException(
                                    "Expected " + //$NON-NLS-1$
                                            (spec.getEndPosition()
                                                    - spec.getStartPosition() + 1)
                                            + " bytes but server returned " //$NON-NLS-1$
                                            + incoming[0].getFileLength());
                        }
                    } else {
                        // A fresh download takes its total size from the length the server
                        // reports.
                        download.initTotalBytes(incoming[0].getFileLength());
                    }
                } catch (IOException e) {
                    // A failure while starting to receive becomes the final result and wakes the
                    // waiting loop at once.
                    IStatus status = status(event, e, startTime, location);
                    synchronized (result) {
                        result[0] = status;
                        result.notify();
                    }
                }
            }
            if (event instanceof IIncomingFileTransferReceiveDataEvent) {
                IIncomingFileTransfer transfer = ((IIncomingFileTransferReceiveDataEvent) event)
                        .getSource();
                // The context was cancelled from elsewhere. The context is closed and CANCEL or
                // PAUSED is published, all under the result lock, so the waiting loop wakes with
                // the outcome already set.
                if (download.isCancelled()) {
                    try {
                        download.close();
                    } catch (IOException e) {
                        Logger.getLogger("com.privavik.pulse2.client.common.p2") //$NON-NLS-1$
                                .log(Level.WARNING,
                                        "Unable to close file for downloading from " + location, e); //$NON-NLS-1$
                    }
                    synchronized (result) {
                        result[0] = cancellingBecauseOfPause ? PAUSED_STATUS
                                : Status.CANCEL_STATUS;
                        cancelled = true;
                        transfer.cancel();
                        result.notify();
                    }
                } else if (cancelled) {
                    transfer.cancel();
                }
            }
            if (event instanceof IIncomingFileTransferReceiveDoneEvent) {
                Exception exception = ((IIncomingFileTransferReceiveDoneEvent) event)
                        .getException();
                // Failures are logged only for a listener that has not been canceled. The
                // exception still goes into the status built below.
                if (exception != null) {
                    if (!cancelled) {
                        Logger.getLogger("com.privavik.pulse2.client.common.p2") //$NON-NLS-1$
                                .log(Level.WARNING,
                                        "Failure downloading from " //$NON-NLS-1$
                                                + location, exception);
                    }
                } else {
                    // A successful transfer closes the context unless the listener was canceled. A
                    // failed close becomes the exception behind the status.
                    try {
                        if (!cancelled) {
                            download.close();
                        }
                    } catch (IOException e) {
                        Logger.getLogger("com.privavik.pulse2.client.common.p2") //$NON-NLS-1$
                                .log(Level.WARNING,
                                        "Unable to close file for downloading from " + location, e); //$NON-NLS-1$
                        exception = e;
                    }
                }
                IStatus status = status(event, exception, startTime, location);
                synchronized (result) {
                    // An outcome published earlier, such as a refused length, decides.
                    if (result[0] == null)
                        result[0] = status;
                    result.notify();
                }
            }
        };
    }

    /**
     * Skipped once cancelled, so an abandoned attempt cannot close the shared context. A flush
     * failure is ignored so that the close still happens.
     */
    @Override
    public void close() throws IOException {
        if (cancelled) {
            return;
        }
        try {
            flush();
        } catch (IOException e) {
            // ignore failures on flush
        }
        out.close();
    }

    @Override
    public void flush() throws IOException {
        // Like the write methods, this does nothing once the handler is cancelled.
        if (cancelled) {
            return;
        }
        out.flush();
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        // Output that arrives after a stop, switch or stall is discarded here without any error.
        if (cancelled) {
            return;
        }
        out.write(buffer, offset, len);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if (cancelled) {
            return;
        }
        out.write(buffer);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (cancelled) {
            return;
        }
        out.write(oneByte);
    }

    public PulseDownloadContext getDownload() {
        return download;
    }
    

    public IArtifactKey getArtifactKey() {
        // The key comes from the attempt's request, so it is available even before download has
        // been called.
        return attempt.getRequest().getArtifactRequest().getArtifactKey();
    }

    public long getCurrentDownloaded() {
        return download.getBytesWritten();
    }

    public DownloadState getDownloadState() {
        // DOWNLOADING with no bytes yet is shown as CONNECTING.
        if (downloadState == DownloadState.DOWNLOADING
                && download.getBytesWritten() == 0)
            return DownloadState.CONNECTING;
        return downloadState;
    }

    public double getProgress() {
        // A total of 0 gives 0 instead of dividing by zero. Otherwise the result is a fraction;
        // for example, 250 of 1000 bytes gives 0.25.
        if (download.getTotalBytes() == 0)
            return 0;
        return (double) download.getBytesWritten()
                / download.getTotalBytes();
    }

    public double getRate() {
        // Until the rolling average is positive, the rate is the average since startTime. For
        // example, 20000 bytes after 400 ms gives 50000 bytes per second, and the max of 1 ms
        // avoids dividing by zero.
        if (downloadRate <= 0 && download.getBytesWritten() > 0) {
            return (double) download.getBytesWritten() * 1000d
                    / (double) Math.max(1, System.currentTimeMillis() - startTime);
        }
        return downloadRate;
    }

    public String getServerName() {
        // Before the first download call there is no instance, so a configurable label (default
        // "initializing") is shown.
        if (instance == null)
            return DelegatingPropertyService
                    .getInstance()
                    .getStringProperty(
                            "com.privavik.pulse.client.download.details.download.rate.initializing.label",
                            "initializing");
        return instance.getMirror().getServerName();
    }

    public String getStrategyName() {
        return attempt.getStrategy().getName();
    }

    public long getTotalSize() {
        // Without a known total, the size comes from the current instance's descriptor, or before
        // any download call from the first sorted possible attempt.
        if (download.getTotalBytes() <= 0) {
            if (instance != null) {
                return instance.getDescriptor().actualDownloadSize();
            } else {
                return attempt
                        .getSortedPossibleAttempts().first().downloadSize();
            }
        }
        return download.getTotalBytes();
    }

    /**
     * Performs only the stop. The running download call then returns its cancel, pause or stall
     * outcome.
     */
    public void restartDownload() {
        forceStop();
    }

    public void forceStop() {
        // Output is dropped at once and the connect wait is woken. The transfer loop sees the flag
        // at its next sample.
        cancelled = true;
        synchronized (connectWait) {
            connectWait.notifyAll();
        }
    }

    public boolean hasMirrors() {
        // Before the first download call there is no instance, so this reports no mirrors.
        if (instance != null) {
            return instance.getDescriptor().getRepository().hasMirrors();
        }
        return false;
    }

    public long getConnectTime() {
        return connectTime;
    }

    /**
     * Must be set before stopping, because the wait loops and the listener read it when choosing
     * PAUSED_STATUS over CANCEL_STATUS.
     */
    public void setCancellingBecauseOfPause(boolean cancellingBecauseOfPause) {
        this.cancellingBecauseOfPause = cancellingBecauseOfPause;
    }
}
