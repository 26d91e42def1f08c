/*
 * Stores a downloaded artifact stream in a p2 target repository. A raw mirror request is a
 * straight copy into the target. A regular mirror request runs the bytes through a chain of
 * processing steps and then checks that the stored artifact exists. postProcessDownload is the
 * entry point: it builds the chain through processDestination and reports the outcome to the
 * request, counting some failures per source descriptor. Every call reads the static
 * zipVerificationEnabled flag, which setZipVerificationEnabled changes for all later calls.
 */
package com.privavik.pulse2.client.common.internal.download;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStep;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ZipVerifierStep;
import org.eclipse.equinox.internal.provisional.p2.repository.IStateful;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

/**
 * Suppresses warnings about the p2 internal and deprecated types imported above.
 */
@SuppressWarnings( { "restriction", "deprecation" })
public class PulseDownloadContentProcessor {

	// Shared by all callers; when false, addPostSteps adds no ZippedContentVerifier, but the
	// ZipVerifierStep from addPreSteps still applies.
	private static boolean zipVerificationEnabled = true;
	// Returns true after success, and also when the step chain reports a bad status at setup, in
	// which case the request is marked failed. Returns false when the output cannot be opened,
	// writing or processing fails, or the artifact is missing afterwards. descriptorFailures may
	// be null, and then nothing is counted. The raw branch is tested first, so a raw request never
	// takes the regular branch.
	public static boolean postProcessDownload(PulseDownloadRequest request,
			PulseDownloadAttempt.AttemptInstance attempt, InputStream in, Map<IArtifactDescriptor, Integer> descriptorFailures, IProgressMonitor monitor) {
		/**
		 * Treat the ArtifactRequest appropriately
		 */
		if (request.getArtifactRequest() instanceof RawMirrorRequest) {
			/**
			 * Raw request: simple copy from input stream to output stream.
			 */
			RawMirrorRequest rawRequest = ((RawMirrorRequest) request
					.getArtifactRequest());
			OutputStream output = null;
			try {
				output = P2Accessor.MirrorRequest_getTarget(rawRequest)
						.getOutputStream(attempt.toArtifactDescriptor());
			} catch (ProvisionException e) {
				// Unlike the regular branch's open failure, this one is also reported to the
				// mirror for the attempted location.
				attempt.getMirror().reportPostProcessingFailure(URIUtil.toUnencodedString(attempt.getLocation()), e.getStatus());
				request.addResult(e.getStatus());
				return false;
			}
			try {
				// Setting output to null after a successful close keeps the finally from closing
				// it twice; if the copy throws, the finally closes it and the outer catch cleans
				// up.
				try {
					StreamServices.copy(in, output);
					output.close();
					output = null;
					// Marked successful only after close returns, so a failing close is treated as
					// a post-processing failure.
					request.markSuccessful(attempt);
				} finally {
					if (output != null) {
						output.close();
					}
				}
				return true;
			} catch (Exception e) {
				request.addResult(new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.common",
						"Post-processing failure for "
								+ request.getArtifactRequest().getArtifactKey(),
						e));
				// Drops any descriptor the failed write left in the target and counts the failure
				// against the source artifact descriptor.
				P2Accessor.MirrorRequest_getTarget(rawRequest)
						.removeDescriptor(P2Accessor.MirrorRequest_getDestinationDescriptor(rawRequest,
								attempt.toArtifactDescriptor()));
				incrementCount(descriptorFailures, attempt.getDescriptor().getArtifactDescriptor());
				return false;
			}
		} else if (request.getArtifactRequest() instanceof MirrorRequest) {
			/**
			 * Regular mirror request; the output passes through the
			 * processing steps of the descriptor.
			 */
			MirrorRequest mirrorRequest = ((MirrorRequest) request
					.getArtifactRequest());
			// The checksum and reference properties are changed on this descriptor before its
			// stream is opened. Only an ArtifactDescriptor instance can be changed; other kinds
			// keep their properties.
			IArtifactDescriptor descriptor = P2Accessor.MirrorRequest_getDestinationDescriptor(mirrorRequest,
					attempt.toArtifactDescriptor());
			IArtifactRepository dr = P2Accessor.MirrorRequest_getTarget(mirrorRequest);

			// May stay null; it is also handed to ZippedContentVerifier through
			// processDestination.
			String checksum;
			OutputStream processedOutput = null;

			try {
				/**
				 * Generate the expected checksum; p2 no longer copies the source's properties
				 * onto the destination descriptor, so it is taken from the source
				 */
				checksum = request.getChecksum(attempt.getRawDescriptor());
				/**
				 * Indicate the digest so that it can be checked
				 */
				if (checksum != null
						&& descriptor instanceof ArtifactDescriptor) {
					((ArtifactDescriptor)descriptor).setProperty("pulse.artifact.checksum", checksum);
				}
				/**
				 * Purge an existing artifact reference
				 */
				if (descriptor.getProperty("artifact.reference") != null
						&& descriptor instanceof ArtifactDescriptor) {
					((ArtifactDescriptor)descriptor).setProperty("artifact.reference", null);
				}
				// If opening fails here, nothing has been written, so no descriptor is removed and
				// no failure is counted.
				processedOutput = dr.getOutputStream(descriptor);
			} catch (ProvisionException e) {
				request.addResult(e.getStatus());
				return false;
			}

			try {

				// Example: a size of 50000 gives a monitor of 53000 units, 3000 for building the
				// chain and 50000 for the copy.
				long contentLength = attempt.getDescriptor().actualDownloadSize();
				/*
				 * 3000 units are reserved for setting up the processing
				 * steps; the rest tracks the copy.
				 */
				SubMonitor sMonitor = SubMonitor.convert(monitor,
						(int) contentLength + 3000);
				try {
					OutputStream destination = processDestination(
							new ProcessingStepHandler(), attempt
									.toArtifactDescriptor(), checksum,
							processedOutput,
							sMonitor.newChild(3000));
					// Reports problems that came up while the steps were created, before any byte
					// flows; INFO severity is accepted like OK.
					IStatus status = ProcessingStepHandler
							.checkStatus(destination);
					if (status.isOK()
							|| status.getSeverity() == IStatus.INFO) {
						SubMonitor copyMonitor = sMonitor
								.newChild((int) contentLength);
						copyMonitor.beginTask("", (int) contentLength);
						StreamServices.copy(in, destination, copyMonitor);
					} else {
						request.addResult(status);
						// This path returns true and does not add to descriptorFailures, unlike
						// the later failure paths.
						request.markFailure();
						// Closing the stream records a descriptor, which is dropped again.
						processedOutput.close();
						processedOutput = null;
						dr.removeDescriptor(P2Accessor.MirrorRequest_getDestinationDescriptor(mirrorRequest,
								attempt.toArtifactDescriptor()));
						return true;
					}
					// Closing flushes the data through the whole chain, so step errors can only be
					// read after this.
					destination.close();
					/**
					 * Check for error situations during the write operation
					 */
					IStatus errorResult = null;
					// Only a stateful stream can report a step status; for any other stream the
					// write is taken as good.
					if (destination instanceof IStateful) {
						errorResult = ProcessingStepHandler
						.getErrorStatus(destination);
					}
					// INFO is tolerated here too, matching the setup check.
					if (errorResult != null && !errorResult.isOK() && errorResult.getSeverity() != IStatus.INFO) {
						try {
							request.addResult(errorResult);
							//despite the failure a record exists; remove it
							incrementCount(descriptorFailures, attempt.getDescriptor().getArtifactDescriptor());
							processedOutput.close();
							processedOutput = null;
						} finally {
							dr.removeDescriptor(P2Accessor.MirrorRequest_getDestinationDescriptor(mirrorRequest,
									attempt.toArtifactDescriptor()));
						}
						return false;
					}
					// Closed before validateExistence, because the descriptor is recorded when the
					// repository stream closes.
					processedOutput.close();
					processedOutput = null;
					// validateExistence may itself remove a descriptor whose file is missing; this
					// failure is not counted in descriptorFailures.
					if (!validateExistence(dr, descriptor)) {
						request.addResult(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Unable to find artifact after post processing; will attempt again if possible"));
						return false;
					}
					request.markSuccessful(attempt);
					return true;
				} finally {
					// The null check means processedOutput is only closed here on paths that left
					// it open, such as an exception during the copy.
					sMonitor.done();
					if (processedOutput != null) {
						processedOutput.close();
					}
				}
			} catch (Exception e) {
				// Catches everything from the block above, including I/O errors from copying or
				// closing, and undoes any descriptor record.
				request.addResult(new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.common",
						"Post-processing failure for "
								+ request.getArtifactRequest().getArtifactKey(),
						e));
				dr
						.removeDescriptor(P2Accessor.MirrorRequest_getDestinationDescriptor(mirrorRequest,
								attempt.toArtifactDescriptor()));
				incrementCount(descriptorFailures, attempt.getDescriptor().getArtifactDescriptor());
				return false;
			}
		} else {
			// Reached only for a request that is neither a raw nor a regular mirror request.
			throw new IllegalStateException(
					"Unexpected type of request : "
							+ request.getArtifactRequest().getClass().getName());
		}
	}

	/**
	 * Validates that the target actually stored the content. A stored
	 * descriptor whose artifact file is missing is removed and the
	 * validation fails.
	 */
	private static boolean validateExistence(IArtifactRepository target,
			IArtifactDescriptor desc) {
		/**
		 * Query target
		 */
		VersionRange range = new VersionRange(desc.getArtifactKey()
				.getVersion(), true, desc.getArtifactKey().getVersion(), true);
		// A null format accepts stored descriptors of any format.
		String artifactFormat = desc.getProperty("format");
		IQueryResult<IArtifactDescriptor> result = target
				.descriptorQueryable().query(
						new ArtifactDescriptorQuery(desc.getArtifactKey()
								.getId(), range, artifactFormat),
						new NullProgressMonitor());
		// Iteration order is unspecified, so the first matching descriptor alone decides the
		// result.
		HashSet<IArtifactDescriptor> set = new HashSet<IArtifactDescriptor>(
				result.toSet());
		for (IArtifactDescriptor storedDesc : set) {
			/**
			 * The format of the processed artifact must match an accepted
			 * format
			 */
			if (artifactFormat == null ? true : artifactFormat
					.equals(storedDesc.getProperty("format"))) {
				// Only a file-backed repository can be checked for the file; any other repository
				// passes once a matching descriptor exists.
				if (target instanceof IFileArtifactRepository) {
					File f = ((IFileArtifactRepository) target)
							.getArtifactFile(storedDesc);
					if (f == null || !f.exists()) {
						Logger
								.getLogger(
										PulseDownloadContentProcessor.class
												.getName())
								.log(
										Level.SEVERE,
										"Unable to find artifact after it was downloaded {0} for repo {1}; expected at {2}",
										new Object[] {
												storedDesc,
												URIUtil.toUnencodedString(target
														.getLocation()),
												f });
						// The descriptor is removed so the repository stops listing an artifact
						// with no content.
						target.removeDescriptor(storedDesc);
						return false;
					}
				}
				return true;
			}
		}
		// No stored descriptor matched the format, or the query returned nothing.
		return false;
	}

	// Example: an absent key becomes 1, and an existing 2 becomes 3. A null map makes this a
	// no-op.
	private static void incrementCount(
			Map<IArtifactDescriptor, Integer> descriptorFailures,
			IArtifactDescriptor descriptor) {
		if (descriptorFailures == null) {
			return;
		}
		Integer currentValue = descriptorFailures.get(descriptor);
		if (currentValue == null) {
			descriptorFailures.put(descriptor, 1);
		} else {
			descriptorFailures.put(descriptor, currentValue + 1);
		}
	}
	
	// Post steps are linked onto the repository stream first, the descriptor's own processing
	// steps go in front of them, and pre steps go at the very front. Written bytes therefore pass
	// through pre steps, then descriptor steps, then post steps, and then reach the repository.
	private static OutputStream processDestination(ProcessingStepHandler handler,
			IArtifactDescriptor destination, String checksum, OutputStream destinationOutputStream,
			IProgressMonitor monitor) {
		/**
		 * Construct the new stream
		 */
		destinationOutputStream = addPostSteps(handler, destination, checksum,
			destinationOutputStream, monitor);
		// The steps come from the attempt's descriptor, which is passed in as destination.
		OutputStream result = handler.createAndLink(P2Provider.getAgent(),
				destination.getProcessingSteps(), destination,
				destinationOutputStream, monitor);

		/**
		 * Link the pre-processing steps in front of the chain.
		 */
		result = addPreSteps(handler, destination, result, monitor);

		return result;
	}
	// Adds a ZippedContentVerifier only for the osgi.bundle and org.eclipse.update.feature
	// classifiers, and only while the flag is set; otherwise the stream is returned unchanged.
	private static OutputStream addPostSteps(ProcessingStepHandler handler,
			IArtifactDescriptor destination, String checksum,
			OutputStream destinationOutputStream, IProgressMonitor monitor) {
		if (zipVerificationEnabled) {
			String classifier = destination.getArtifactKey().getClassifier();
			List<ProcessingStep> finalSteps = new ArrayList<ProcessingStep>();
			if ("osgi.bundle".equals(classifier)
					|| "org.eclipse.update.feature".equals(classifier)) {
				ZippedContentVerifier unzipper = new ZippedContentVerifier(
						destination, checksum);
				finalSteps.add(unzipper);
			}
			if (!finalSteps.isEmpty()) {
				return handler.link(finalSteps
						.toArray(new ProcessingStep[finalSteps.size()]),
						destinationOutputStream, monitor);
			}
		}
		return destinationOutputStream;
	}

	// ZipVerifierStep is added only when download.contentType is application/zip; the static flag
	// does not affect it.
	private static OutputStream addPreSteps(ProcessingStepHandler handler,
			IArtifactDescriptor destination,
			OutputStream destinationOutputStream, IProgressMonitor monitor) {
		List<ProcessingStep> initialSteps = new ArrayList<ProcessingStep>();
		/**
		 * Archive verification only applies in this case
		 */
		if ("application/zip".equals(destination
				.getProperty("download.contentType"))) {
			ZipVerifierStep verifier = new ZipVerifierStep();
			initialSteps.add(verifier);
		}
		if (!initialSteps.isEmpty()) {
			return handler.link(initialSteps
					.toArray(new ProcessingStep[initialSteps
							.size()]),
					destinationOutputStream, monitor);
		}
		return destinationOutputStream;
	}

	/**
	 * @param zipVerificationEnabled
	 *            the zipVerificationEnabled to set
	 */
	public static void setZipVerificationEnabled(boolean zipVerificationEnabled) {
		// Static, so the change applies to every later post-processing call.
		PulseDownloadContentProcessor.zipVerificationEnabled = zipVerificationEnabled;
	}
}
