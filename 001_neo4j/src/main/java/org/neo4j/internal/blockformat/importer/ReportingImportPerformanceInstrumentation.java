/*
 * Watches import progress once per second and, when throughput drops, records diagnostics: thread
 * dumps appended to a text file and 20-second Java Flight Recordings, both written to the
 * instrumentation directory. The importer pushes progress through setCurrentProgress and
 * setPhaseIndex. A recurring scheduler job turns the difference between consecutive progress
 * values into per-phase short-term and long-term moving averages, and asks the short-term or
 * long-term InstrumentationContext to capture when a drop is seen. A separate 5-second job samples
 * system CPU and memory through OSHI, which getExtraInfo formats together with a one-shot notice
 * of new captures; close cancels both jobs and stops any running recording.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.internal.batchimport.staging.MovingAverage;
import org.neo4j.internal.helpers.Format;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.util.VisibleForTesting;

import oshi.PlatformEnum;
import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;

class ReportingImportPerformanceInstrumentation implements Closeable, ImportPerformanceInstrumentation {

    /**
     * Number of consecutive slow one-second samples needed before a short-term capture is
     * attempted.
     */
    private static final int SHORT_TERM_CONSECUTIVE_BAD_SAMPLES_THRESHOLD = 5;
    /**
     * Size argument for the per-phase short-term averages and for the CPU and memory averages.
     */
    private static final int NUMBER_OF_SHORT_TERM_SAMPLES = 120;
    /**
     * Size argument for the per-phase long-term averages, which only receive every eleventh sample
     * (see longTermAverageCadence).
     */
    private static final int NUMBER_OF_LONG_TERM_SAMPLES = 1200;
    /**
     * An average must track more than this many values before it is used to judge a sample, so the
     * first minute after the 10% mark cannot trigger captures.
     */
    private static final int MINIMUM_SAMPLES = 60;
    /**
     * Qualifying calls skipped after a short-term capture; the long-term context uses ten times
     * this, 300.
     */
    private static final int NUMBER_OF_BACKOFF_SAMPLES = 30;
    private static final int LONG_TERM_AVERAGE_CADENCE_MAX = 10;
    /**
     * A long-term capture is attempted when the short-term average falls below 70% of the
     * long-term one, e.g. 650 against 1000 per second.
     */
    private static final double LONG_TERM_DEGRADATION_REPORTING_THRESHOLD = 0.7;

    /**
     * Length of each flight recording, and also the delay of the job that stops and closes it.
     */
    private static final Duration JFR_DURATION = Duration.ofSeconds(20);

    /**
     * Interval of sampleAndMaybeReport, so each progress delta is the progress made in about one
     * second.
     */
    private static final int period = 1;
    private static final TimeUnit periodTimeUnit = TimeUnit.SECONDS;

    // Date format without spaces, for use in file names
    private static final DateTimeFormatter SPACELESS_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd.HH.mm.ss").withZone(ZoneId.systemDefault());
    /**
     * Filled with the import step name, a spaceless timestamp and a suffix, giving one name per
     * thread dump file or recording.
     */
    private static final String INSTRUMENTATION_FILE_NAME_TEMPLATE = "neo4j-admin-import-%s-%s%s";
    private static final DateTimeFormatter THREAD_DUMP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Fraction of the short-term average below which a one-second delta counts as bad; e.g. with
     * 0.5 and an average of 1000, a delta of 400 is bad.
     */
    private final double reportingThreshold;

    private final JobHandle<?> progressMonitoringJob;
    private final JobHandle<?> systemMonitoringJob;
    private final String importStepName;

    private final JobScheduler scheduler;
    private final DetailedProgressReportBase.Timer timer;
    private final Path instrumentationDir;
    private final FileSystemAbstraction fs;
    /**
     * Supplied by the creator and set on any capture, so the caller can tell afterwards that
     * diagnostics were written.
     */
    private final AtomicBoolean hasCapturedSomething;
    /**
     * Set on each capture and cleared by getExtraInfo, so the capture notice is shown once per
     * batch of captures.
     */
    private final AtomicBoolean extraInfoToReport = new AtomicBoolean(false);
    private final AtomicBoolean tenPercentProgressMade = new AtomicBoolean(false);
    /**
     * One average per phase, indexed by the value from setPhaseIndex; null when neither JFRs nor
     * thread dumps are captured.
     */
    private final MovingAverage[] shortTermMovingAveragesByPhase;
    private final MovingAverage[] longTermMovingAveragesByPhase;
    /**
     * Stores CPU load as percent times one hundred, keeping two decimals in a long-valued average.
     */
    private final MovingAverage cpuMovingAveragePercentTimesHundred;
    private final MovingAverage memoryMovingAverage;
    private final AtomicInteger currentPhaseIndex = new AtomicInteger(0);
    private final boolean verboseProgressOutput;
    private final boolean captureJFRs;
    private final boolean captureThreadDumps;
    private final boolean multiPhase;
    private final InstrumentationContext shortTerm;
    private final InstrumentationContext longTerm;
    private final GlobalMemory memory;

    /**
     * Counts down samples between additions to the long-term average; it starts at 0, so the first
     * sample is added.
     */
    private int longTermAverageCadence;
    /**
     * Opened lazily on the first thread dump and shared by both contexts.
     */
    private PrintStream threadDumpStream;
    /**
     * The volatile progress fields are written by the importer's thread and read by the
     * scheduler's sampling job.
     */
    private volatile long targetProgress;
    private int shortTermObservedConsecutiveBad = 0;
    private volatile long currentReportedProgress;
    private volatile long prevReportedShortTermProgress;
    private int threadDumpPerIntervalCadence = 0;
    /**
     * Tick snapshot from the previous system sample; null until the first one, when no CPU load
     * can be computed yet.
     */
    private long[] systemCpuLoadTicks;
    private CentralProcessor cpu;

    /**
     * Prevents overlapping recordings: only the caller that flips it from false to true starts
     * one, and stopAndCloseJFR resets it.
     */
    private final AtomicBoolean currentlyCapturingJFR = new AtomicBoolean(false);
    private volatile Recording activeJfrRecording = null;
    /**
     * Set under the instance lock in close, so that startJFRCapture, also synchronized, cannot
     * begin a recording after shutdown.
     */
    private boolean closed = false;

    ReportingImportPerformanceInstrumentation(
            String importStepName,
            JobScheduler scheduler,
            DetailedProgressReportBase.Timer timer,
            Path instrumentationDir,
            FileSystemAbstraction fs,
            AtomicBoolean hasCapturedSomething,
            double reportingThreshold,
            boolean verboseProgressOutput,
            boolean captureJFRs,
            boolean captureThreadDumps,
            int phaseCount) {
        this(
                importStepName,
                scheduler,
                timer,
                instrumentationDir,
                fs,
                hasCapturedSomething,
                reportingThreshold,
                verboseProgressOutput,
                captureJFRs,
                captureThreadDumps,
                phaseCount,
                new SystemInfo());
    }

    ReportingImportPerformanceInstrumentation(
            String importStepName,
            JobScheduler scheduler,
            DetailedProgressReportBase.Timer timer,
            Path instrumentationDir,
            FileSystemAbstraction fs,
            AtomicBoolean hasCapturedSomething,
            double reportingThreshold,
            boolean verboseProgressOutput,
            boolean captureJFRs,
            boolean captureThreadDumps) {
        this(
                importStepName,
                scheduler,
                timer,
                instrumentationDir,
                fs,
                hasCapturedSomething,
                reportingThreshold,
                verboseProgressOutput,
                captureJFRs,
                captureThreadDumps,
                1);
    }

    @VisibleForTesting
    ReportingImportPerformanceInstrumentation(
            String importStepName,
            JobScheduler scheduler,
            DetailedProgressReportBase.Timer timer,
            Path instrumentationDir,
            FileSystemAbstraction fs,
            AtomicBoolean hasCapturedSomething,
            double reportingThreshold,
            boolean verboseProgressOutput,
            boolean captureJFRs,
            boolean captureThreadDumps,
            int phaseCount,
            SystemInfo si) {
        this.importStepName = importStepName;
        this.scheduler = scheduler;
        this.timer = timer;
        this.instrumentationDir = instrumentationDir;
        this.fs = fs;
        this.hasCapturedSomething = hasCapturedSomething;
        this.verboseProgressOutput = verboseProgressOutput;
        this.captureJFRs = captureJFRs;
        this.captureThreadDumps = captureThreadDumps;
        // Phase numbers are only added to thread dump headers when there is more than one phase.
        this.multiPhase = phaseCount > 1;
        this.reportingThreshold = reportingThreshold;
        // Progress sampling and both capture contexts exist only if some capture is enabled;
        // otherwise no sampling job is scheduled and these fields stay null.
        if (captureJFRs || captureThreadDumps) {
            this.shortTermMovingAveragesByPhase = new MovingAverage[phaseCount];
            this.longTermMovingAveragesByPhase = new MovingAverage[phaseCount];
            for (int i = 0; i < phaseCount; i++) {
                shortTermMovingAveragesByPhase[i] = new MovingAverage(NUMBER_OF_SHORT_TERM_SAMPLES);
                longTermMovingAveragesByPhase[i] = new MovingAverage(NUMBER_OF_LONG_TERM_SAMPLES);
            }
            this.progressMonitoringJob = scheduler.scheduleRecurring(
                    Group.STORAGE_MAINTENANCE, this::sampleAndMaybeReport, period, periodTimeUnit);
            shortTerm = new InstrumentationContext("Short term", NUMBER_OF_BACKOFF_SAMPLES);
            // Long-term captures back off ten times longer than short-term ones, 300 versus 30
            // qualifying calls.
            longTerm = new InstrumentationContext("Long term", NUMBER_OF_BACKOFF_SAMPLES * 10);
        } else {
            this.shortTerm = null;
            this.longTerm = null;
            this.shortTermMovingAveragesByPhase = null;
            this.longTermMovingAveragesByPhase = null;
            this.progressMonitoringJob = null;
        }

        // Only collect and report on CPU and Memory usage on non-Windows platforms, and when running verbose progress
        // reporting only
        if (verboseProgressOutput && supportsMemoryAndCpuReporting()) {
            this.cpu = si.getHardware().getProcessor();
            this.cpuMovingAveragePercentTimesHundred = new MovingAverage(NUMBER_OF_SHORT_TERM_SAMPLES);
            this.memoryMovingAverage = new MovingAverage(NUMBER_OF_SHORT_TERM_SAMPLES);
            this.memory = si.getHardware().getMemory();

            // CPU and memory are sampled every 5 seconds, independently of the 1-second progress
            // sampling.
            this.systemMonitoringJob = scheduler.scheduleRecurring(
                    Group.STORAGE_MAINTENANCE, this::sampleSystemResources, 5, TimeUnit.SECONDS);
        } else {
            this.memory = null;
            this.systemMonitoringJob = null;
            this.cpuMovingAveragePercentTimesHundred = null;
            this.memoryMovingAverage = null;
        }
    }

    /**
     * Runs every second on the scheduler and does nothing until setCurrentProgress has seen 10%
     * progress.
     */
    private void sampleAndMaybeReport() {
        // Sampling only happens once we have observed 10% progress.
        if (tenPercentProgressMade.get()) {
            // Progress made since the previous sample, e.g. 5200 - 4000 = 1200 entities in the
            // last second.
            long shortTermDelta = currentReportedProgress - prevReportedShortTermProgress;
            int phaseIndex = currentPhaseIndex.get();
            MovingAverage shortTermAverage = shortTermMovingAveragesByPhase[phaseIndex];
            MovingAverage longTermAverage = longTermMovingAveragesByPhase[phaseIndex];
            // The delta is judged against the average before it is added, so a sample never
            // softens its own comparison.
            if (shortTermAverage.numberOfCurrentlyTrackedValues() > MINIMUM_SAMPLES
                    && shortTermAverage.average() * reportingThreshold > shortTermDelta) {

                // We have a stream of consecutive bad samples, possible performance problem
                if (++shortTermObservedConsecutiveBad >= SHORT_TERM_CONSECUTIVE_BAD_SAMPLES_THRESHOLD) {
                    // Reached on the fifth consecutive bad sample and on every further one; the
                    // context's backoff then limits how many captures actually happen.
                    shortTerm.maybeCapture(phaseIndex);
                    // Allow sampling to continue to see if this spike triggers the long term
                    // degradation
                }
            } else {
                // We observed a good sample and can reset the bad counter.
                shortTermObservedConsecutiveBad = 0;
            }
            // Checked independently of the short-term rule, so one slow stretch can trigger both
            // contexts.
            if (longTermAverage.numberOfCurrentlyTrackedValues() > MINIMUM_SAMPLES
                    && shortTermAverage.average()
                            < (longTermAverage.average() * LONG_TERM_DEGRADATION_REPORTING_THRESHOLD)) {

                longTerm.maybeCapture(phaseIndex);
            }

            shortTermAverage.add(shortTermDelta);
            // Post-decrement from 10 down to 0 means the long-term average gets one of every
            // eleven samples, spanning a much longer time than the short-term one.
            if (longTermAverageCadence-- <= 0) {
                longTermAverage.add(shortTermDelta);
                longTermAverageCadence = LONG_TERM_AVERAGE_CADENCE_MAX;
            }
            // Must follow the delta computation so the next sample measures only the next second's
            // progress.
            prevReportedShortTermProgress = currentReportedProgress;

            // Reset the per-interval dump counters every 600 samples
            if (threadDumpPerIntervalCadence-- <= 0) {
                // Clears each context's capture count; the counter starts at 0, so this also
                // happens on the first sample.
                shortTerm.startInterval();
                longTerm.startInterval();
                threadDumpPerIntervalCadence = 600;
            }
        }
    }

    /**
     * Synchronized because getExtraInfo may also call it, from a thread other than the 5-second
     * job, and both update the tick snapshot.
     */
    private synchronized void sampleSystemResources() {
        if (systemCpuLoadTicks != null) {
            // OSHI gives the load as a fraction over the interval since the previous ticks, e.g.
            // 0.4537 * 100 * 100 = 4537, which getExtraInfo divides back to 45.37%.
            double cpuLoad = cpu.getSystemCpuLoadBetweenTicks(systemCpuLoadTicks) * 100 * 100;
            cpuMovingAveragePercentTimesHundred.add((long) cpuLoad);
        }
        // Snapshot for the next call; on the first call this is the only CPU effect.
        systemCpuLoadTicks = cpu.getSystemCpuLoadTicks();

        long totalMem = memory.getTotal();
        // Used memory is total minus available, e.g. 16 GiB - 6 GiB = 10 GiB.
        long usedMem = totalMem - memory.getAvailable();
        memoryMovingAverage.add(usedMem);
    }

    /**
     * Appends a header line with wall-clock time and elapsed import time from the timer, then
     * every live thread's name and stack frames.
     */
    private void captureThreadDump(String entryHeader) {
        double percent = currentReportedProgress * 100d / targetProgress;
        threadDumpStream.printf(
                "~~~~~ %s time stamp: %s, at %s%%, relative time: %s ~~~~~%n",
                entryHeader,
                LocalTime.now().format(THREAD_DUMP_DATE_TIME_FORMATTER),
                percent,
                Format.duration(timer.snapshot().toMillis(), TimeUnit.DAYS, TimeUnit.SECONDS));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            threadDumpStream.println("Thread: " + t.getName());
            for (StackTraceElement ste : t.getStackTrace()) {
                threadDumpStream.println("\t" + ste);
            }
        }
    }

    /**
     * Creates the dump file once per instance, making parent directories first; I/O failures are
     * rethrown unchecked.
     */
    private void ensureOutputStream() {
        if (this.threadDumpStream == null) {
            try {
                Path threadDumpFile = this.instrumentationDir.resolve(String.format(
                        INSTRUMENTATION_FILE_NAME_TEMPLATE,
                        importStepName,
                        SPACELESS_DATE_FORMATTER.format(Instant.now()),
                        "-thread-dumps.txt"));
                this.fs.mkdirs(threadDumpFile.getParent());
                this.threadDumpStream =
                        new PrintStream(new BufferedOutputStream(new FileOutputStream(threadDumpFile.toFile())));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Cancels the recurring jobs and closes the dump file before dealing with any recording.
     */
    @Override
    public void close() {
        if (this.progressMonitoringJob != null) {
            this.progressMonitoringJob.cancel();
        }
        if (this.systemMonitoringJob != null) {
            this.systemMonitoringJob.cancel();
        }
        if (this.threadDumpStream != null) {
            this.threadDumpStream.close();
        }
        // Under the same lock as startJFRCapture, closed is set before the running recording is
        // stopped, so no new one can start afterwards.
        synchronized (this) {
            closed = true;
            stopAndCloseJFR();
        }
    }

    @Override
    public void setCurrentProgress(long updatedProgress, long targetProgress) {
        this.targetProgress = targetProgress;
        // Latches once progress exceeds a tenth of the target, e.g. above 100 of 1000; prev takes
        // the last reported value so the first delta covers only the latest update.
        if (!tenPercentProgressMade.get() && updatedProgress > (targetProgress / 10)) {
            tenPercentProgressMade.set(true);
            prevReportedShortTermProgress = currentReportedProgress;
        }
        currentReportedProgress = updatedProgress;
    }

    @Override
    public String getExtraInfo() {
        // Stays empty when CPU and memory reporting is off and no capture notice is pending.
        String extraInfo = "";
        if (memory != null) {
            // Forces one system sample if the 5-second job has not run yet, so the memory average
            // has a value on the first call.
            if (systemCpuLoadTicks == null) {
                sampleSystemResources();
            }
            long totalMem = memory.getTotal();
            double cpuLoad = cpuMovingAveragePercentTimesHundred.average() / 100d;
            long usedMem = memoryMovingAverage.average();

            // E.g. a CPU average of 4537 and 8 GiB used of 16 GiB give "[CPU: 45.4% RAM: 50.0%]".
            extraInfo += String.format("[CPU: %.1f%% RAM: %.1f%%]", cpuLoad, (100d * usedMem) / (double) totalMem);
        }
        // getAndSet clears the flag so each notice is reported only once.
        if (verboseProgressOutput && extraInfoToReport.getAndSet(false)) {
            extraInfo += captureThreadDumps ? " [Thread dump captured]" : "";
            extraInfo += captureJFRs ? " [Java flight recording captured]" : "";
        }
        return extraInfo;
    }

    @Override
    public void setPhaseIndex(int phaseIndex) {
        // Selects the averages used by later samples; must be below the phaseCount given at
        // construction.
        this.currentPhaseIndex.set(phaseIndex);
    }

    /**
     * Per-kind capture limiter: a backoff counter that skips qualifying calls after each capture,
     * plus a per-interval count that sampleAndMaybeReport resets periodically.
     */
    private class InstrumentationContext {
        private static final int MAX_DUMPS_PER_INTERVAL = 10;
        int backoff = 0;
        int dumpsThisInterval = 0;

        private final String name;
        private final int backoffMax;

        public InstrumentationContext(String name, int backoffMax) {
            this.name = name;
            this.backoffMax = backoffMax;
        }

        void maybeCapture(int phaseIndex) {
            // backoff is decremented on every call, even when the interval count blocks the
            // capture; after a capture it skips backoffMax calls, e.g. 30, and the next one
            // captures.
            if (backoff-- <= 0 && dumpsThisInterval < MAX_DUMPS_PER_INTERVAL) {
                if (captureJFRs) {
                    startJFRCapture();
                }
                if (captureThreadDumps) {
                    ensureOutputStream();
                    captureThreadDump(name + " slow down" + (multiPhase ? " in phase: " + phaseIndex : ""));
                }
                dumpsThisInterval += 1;
                // Both flags are set whichever kinds of capture are enabled.
                extraInfoToReport.set(true);
                hasCapturedSomething.set(true);
                backoff = backoffMax;
            }
        }

        void startInterval() {
            dumpsThisInterval = 0;
        }
    }

    /**
     * Synchronized with close so the closed check and the start cannot interleave with shutdown.
     */
    private synchronized void startJFRCapture() {
        if (closed) {
            return;
        }
        // If a recording is already running, the request is dropped.
        if (currentlyCapturingJFR.compareAndSet(false, true)) {
            try {
                // Starts from the JDK's built-in "profile" settings.
                Configuration config = Configuration.getConfiguration("profile");
                Recording recording = new Recording(config);
                // The recording ends itself after this duration; the scheduled stopAndCloseJFR
                // then closes it and clears the flag.
                recording.setDuration(JFR_DURATION);

                // Adds a thread dump event every 4 seconds, about five per 20-second recording.
                Map<String, String> settings = recording.getSettings();
                settings.put("jdk.ThreadDump#period", "4s");
                recording.setSettings(settings);

                Path jfrPath = instrumentationDir.resolve(String.format(
                        INSTRUMENTATION_FILE_NAME_TEMPLATE,
                        importStepName,
                        SPACELESS_DATE_FORMATTER.format(Instant.now()),
                        ".jfr"));
                fs.mkdirs(jfrPath.getParent());
                recording.setDestination(jfrPath);
                recording.start();

                // Published before the stop is scheduled, so stopAndCloseJFR from the job or from
                // close finds it.
                activeJfrRecording = recording;

                scheduler.schedule(
                        Group.STORAGE_MAINTENANCE,
                        this::stopAndCloseJFR,
                        JFR_DURATION.toSeconds(),
                        TimeUnit.SECONDS);
            } catch (IOException e) {
                // Resets the flag on failure so a later slowdown can try again.
                currentlyCapturingJFR.set(false);
                throw new UncheckedIOException(e);
            } catch (ParseException e) {
                currentlyCapturingJFR.set(false);
                throw new RuntimeException("unexpected error when getting JFR configuration", e);
            }
        }
    }

    /**
     * Called by the scheduled job and by close; reading the volatile field once keeps both paths
     * on the same recording.
     */
    private void stopAndCloseJFR() {
        Recording recording = activeJfrRecording;
        if (recording != null) {
            try {
                // Stops only a recording still running, since one that reached its duration has
                // already stopped.
                if (recording.getStopTime() == null) {
                    recording.stop();
                }
                recording.close();
            } catch (Throwable e) {
                // Failures are printed rather than thrown, as this runs on a scheduler thread or
                // during close.
                System.err.println("Error closing JFR recording after duration expired: " + e.getMessage());
            } finally {
                // Always clears the flag and field, so a failed close does not block future
                // recordings.
                currentlyCapturingJFR.set(false);
                activeJfrRecording = null;
            }
        }
    }

    /**
     * Only collect and report on CPU and Memory usage on non-Windows platforms.
     *
     * @return true if we should report memory/CPU usage
     */
    private static boolean supportsMemoryAndCpuReporting() {
        return SystemInfo.getCurrentPlatform() != PlatformEnum.WINDOWS;
    }
}
