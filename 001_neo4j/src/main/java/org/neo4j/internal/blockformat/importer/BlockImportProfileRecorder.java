/*
 * Records Java Flight Recorder profiles of an import in consecutive hour-long files. create builds
 * Impl, which makes the output directory at once. runProfile loads the JDK "profile"
 * configuration, adds a thread dump every 120 s, starts a recording immediately and schedules a
 * new one every 60 minutes. Each new capture stops and closes the previous recording, and the
 * files share one start timestamp with an increasing counter. close cancels the schedule, then
 * sets the closed flag under the same lock the capture uses, so no recording can start afterwards.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.jfr.Recording;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.logging.InternalLog;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobScheduler;

public interface BlockImportProfileRecorder extends Closeable {
    static BlockImportProfileRecorder create(
            FileSystemAbstraction fileSystem,
            Configuration importConfiguration,
            InternalLog log,
            Path instrumentationDir,
            JobScheduler jobScheduler)
            throws IOException {
        return new BlockImportProfileRecorder.Impl(
                fileSystem, importConfiguration, log, instrumentationDir, jobScheduler);
    }

    /**
     * Both calls do nothing, so callers can invoke runProfile and close whether or not profiling
     * is on.
     */
    BlockImportProfileRecorder NOOP = new BlockImportProfileRecorder() {
        @Override
        public void runProfile() {}

        @Override
        public void close() {}
    };

    void runProfile();

    class Impl implements BlockImportProfileRecorder {
        private final InternalLog log;
        private final JobScheduler jobScheduler;
        private final Path jfrDir;
        /**
         * Volatile because close reads it without holding the lock, after runProfile has written
         * it.
         */
        private volatile JobHandle<?> jfrJob;
        /**
         * Fixed when the object is built, so every file in one run shares this prefix and differs
         * only in its counter.
         */
        private final String importRecordingStartTimeStamp =
                DateTimeFormatter.ofPattern("yyyy-MM-dd.HH.mm.ss").withZone(ZoneId.systemDefault()).format(Instant.now());
        /**
         * incrementAndGet runs before use, so the first file ends in -1, the next in -2, and so
         * on.
         */
        private final AtomicInteger numberOfJFRs = new AtomicInteger(0);
        private Recording activeRecording;
        private jdk.jfr.Configuration jfrConfiguration;
        private Map<String, String> jfrSettings;
        /**
         * Read and written only inside the object's monitor, by startJFRCapture and by close.
         */
        private boolean closed;

        Impl(
                FileSystemAbstraction fileSystem,
                Configuration importConfiguration,
                InternalLog log,
                Path instrumentationDir,
                JobScheduler jobScheduler)
                throws IOException {
            this.log = log;
            this.jobScheduler = jobScheduler;

            // The configured capture path wins when it is non-null; otherwise the instrumentation
            // directory is used. It is created here, before any recording needs it.
            this.jfrDir = Objects.requireNonNullElse(importConfiguration.captureProfileResultPath(), instrumentationDir);
            fileSystem.mkdirs(jfrDir);
        }

        @Override
        public void runProfile() {
            // If loading or extending the settings fails, the error is logged and the method
            // returns before anything is started or scheduled.
            try {
                // Base - profile settings
                jfrConfiguration = jdk.jfr.Configuration.getConfiguration("profile");

                // Extension of profile with a thread dump every 120s
                final var baseSettings = new HashMap<String, String>(jfrConfiguration.getSettings());
                // The settings are copied into a mutable map for this override, then frozen, and
                // the same map is applied to every later recording.
                baseSettings.put("jdk.ThreadDump#period", "120s");
                this.jfrSettings = Collections.unmodifiableMap(baseSettings);
            } catch (Exception e) {
                log.error("Failed to configure JFR settings for --profile recording, skipping profile capture", e);
                return;
            }

            // The first capture starts now; the scheduled ones begin after 60 minutes and repeat
            // every 60, matching each recording's 60-minute duration.
            this.startJFRCapture();
            this.jfrJob = this.jobScheduler.scheduleRecurring(
                    Group.STORAGE_MAINTENANCE, this::startJFRCapture, 60, 60, TimeUnit.MINUTES);
        }

        /**
         * Synchronized so that a scheduler run and close cannot interleave. The closed check stops
         * a run that fires after close from starting a new file.
         */
        private synchronized void startJFRCapture() {
            if (this.closed) {
                return;
            }
            try {
                // The previous recording is stopped and closed before the next one starts, so at
                // most one recording is active.
                this.killActiveRecording();

                final var recording = new Recording(this.jfrConfiguration);
                recording.setSettings(this.jfrSettings);
                final var jfrPath = this.jfrDir.resolve(String.format(
                        "profile-result-%s-%d.jfr", this.importRecordingStartTimeStamp, this.numberOfJFRs.incrementAndGet()));
                recording.setDestination(jfrPath);
                // The 60-minute duration limits each recording even if the next scheduled run is
                // late or never comes.
                recording.setDuration(Duration.of(60, ChronoUnit.MINUTES));
                recording.start();
                this.activeRecording = recording;
                this.log.info("Profile capture started. Resulting JFR file can be found here: " + recording.getDestination());
            } catch (IOException e) {
                // Only IOException is caught. The failure is logged, and the recurring job stays
                // scheduled, so the next hourly run tries again.
                this.log.error("Failed to start profile capture.", e);
            }
        }

        private void killActiveRecording() {
            final var recording = this.activeRecording;
            if (recording != null) {
                // Try-with-resources closes the recording after stop; the field is cleared even
                // when there was no recording.
                try (recording) {
                    recording.stop();
                } catch (IllegalStateException e) {
                    // The recording already stopped itself when its duration ran out.
                }
            }
            this.activeRecording = null;
        }

        @Override
        public void close() throws IOException {
            final var job = this.jfrJob;
            if (job != null) {
                // Cancelled outside the lock. A capture already running finishes first, and the
                // locked block below then stops the recording it started.
                job.cancel();
            }
            synchronized (this) {
                this.closed = true;
                this.killActiveRecording();
            }
        }
    }
}
