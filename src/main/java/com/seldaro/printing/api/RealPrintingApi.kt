/*
 * Implements PrintingApi by keeping a mutex-guarded table of open transports per DeviceId, handing
 * job storage and state changes to PrintQueue, and publishing lifecycle events on a telemetry bus.
 * A device must be opened with connect before submit or retry can write to it: both look the
 * device up in that table and fail as NotConnected when it is absent. Submit resolves the device,
 * checks tenant identity, encodes, enqueues, writes, and moves the job through markSubmitted then
 * markInFlight. Readback-capable transports get a background checkPrintedById that may mark the
 * job confirmed. Role defaults are cached in memory and stored in UserDefaults as a JSON string
 * map.
 */
package com.seldaro.printing.api

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.EncodeOptions
import com.seldaro.printing.protocol.PrintDocument
import com.seldaro.printing.queue.PrintErrorException
import com.seldaro.printing.queue.PrintQueue
import com.seldaro.printing.telemetry.PrintingTelemetryBus
import com.seldaro.printing.transport.PrinterTransport
import com.seldaro.storage.store.UserDefaults
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Concrete [PrintingApi].
 *
 * Composes a [PrinterRegistry] (discovery + transport factory), a
 * [PrintQueue], and an active-connection table keyed by
 * [DeviceId]. Per-business role defaults persist in
 * [UserDefaults] under a `print_defaults_<appId>_<businessId>` key.
 */
public class RealPrintingApi(
    internal val queue: PrintQueue,
    private val registry: PrinterRegistry,
    private val userDefaults: UserDefaults = UserDefaults.shared(),
    private val telemetryBus: PrintingTelemetryBus = PrintingTelemetryBus(),
) : PrintingApi {

    /** Scope for fire-and-forget transport I/O (confirm-vs-monitor). */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Runs in the scope declared above, which is already initialised because initialisers run in
     * textual order; construction returns without waiting for the sweep.
     */
    init {
        // Startup sweep: drop terminal jobs older than 24h so the local queue
        // doesn't grow forever. Best-effort; failures are only logged.
        scope.launch {
            try {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is the age threshold handed to
                // purgeTerminal.
                val purged = queue.purgeTerminal(24L * 60 * 60 * 1000)
                if (purged > 0) SeldaroLogger.d(TAG) { "Startup sweep purged $purged terminal print job(s)" }
            } catch (e: Exception) {
                // Cancellation of the scope is rethrown rather than logged, so the coroutine ends
                // as cancelled.
                if (e is CancellationException) throw e
                SeldaroLogger.w(TAG, "Terminal-job purge sweep failed: ${e.message}")
            }
        }
    }

    /** Cached role→deviceId defaults; loaded lazily, persisted on configure. */
    private var defaultByRole: Map<PrinterRole, DeviceId>? = null

    /** RUPEE fallback behaviour (process-scope; configureFallback mutates). */
    private var rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation

    /** Active transports keyed by deviceId. One per printer per process. */
    private val activeTransports: MutableMap<DeviceId, PrinterTransport> = mutableMapOf()
    /**
     * Guards every access to activeTransports in connect, disconnect, submit and retry; Mutex is
     * not reentrant, so code inside withLock must not call connect or disconnect directly.
     */
    private val transportMutex = Mutex()

    /**
     * Written only by connect and disconnect, each time from the current key set of
     * activeTransports.
     */
    private val _state = MutableStateFlow<PrintingState>(PrintingState.Idle)
    override val state: StateFlow<PrintingState> = _state.asStateFlow()

    /**
     * Eagerly collects queue.jobs in scope from construction, so value tracks the queue even with
     * no subscribers; it is emptyList() until the queue first emits.
     */
    override val jobs: StateFlow<List<PrintJob>> =
        queue.jobs.stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val pendingConfirmation: StateFlow<List<PrintJob>> =
        queue.pendingConfirmation.stateIn(scope, SharingStarted.Eagerly, emptyList())

    @ExperimentalPrintingApi
    override val telemetry: Flow<PrintingTelemetry> = telemetryBus.events

    override fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> =
        registry.discover(filter)

    /**
     * The lock is held across open(), so two concurrent connects for one device cannot both create
     * a transport; the second waits and then takes the already-connected branch.
     */
    override suspend fun connect(deviceId: DeviceId): Result<PrinterConnection> =
        transportMutex.withLock {
            // A repeat connect returns a new handle without reopening; every handle's callback
            // disconnects the shared device, not just that handle.
            if (activeTransports[deviceId] != null) {
                // Already connected — return a connection handle for it.
                return@withLock Result.success(
                    SimplePrinterConnection(deviceId) {
                        disconnect(deviceId)
                    },
                )
            }
            // A null from the registry means no transport exists for this device; it becomes
            // UnsupportedOnPlatform carrying the device's scheme.
            val transport = registry.createTransport(deviceId)
                ?: return@withLock Result.failure(
                    PrintErrorException(
                        PrintError.Transport.UnsupportedOnPlatform(
                            platform = "current",
                            transport = deviceId.scheme,
                        ),
                    ),
                )
            val open = transport.open()
            // On failure the transport is not stored, so state and telemetry are unchanged and a
            // later connect starts over.
            if (open.isFailure) return@withLock Result.failure(open.exceptionOrNull() ?: IllegalStateException("open failed"))
            activeTransports[deviceId] = transport
            // State lists every open device, e.g. after connecting A then B it is Connected({A,
            // B}).
            _state.value = PrintingState.Connected(activeTransports.keys.toSet())
            telemetryBus.tryEmit(PrintingTelemetry.ConnectionOpened(deviceId))
            Result.success(
                SimplePrinterConnection(deviceId) { disconnect(deviceId) },
            )
        }

    override suspend fun disconnect(deviceId: DeviceId) {
        transportMutex.withLock {
            // Removed before close(), so the device stops counting as connected even if close
            // throws.
            val transport = activeTransports.remove(deviceId)
            if (transport != null) {
                // A close() error is only logged so the bookkeeping below still
                // converges to the remaining transports.
                try {
                    transport.close()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Exception) {
                    SeldaroLogger.w(TAG, "disconnect($deviceId) close threw: ${t.message}")
                }
                // ConnectionClosed is emitted only for a device that was in the table, while state
                // below is recomputed either way.
                telemetryBus.tryEmit(PrintingTelemetry.ConnectionClosed(deviceId))
            }
            // Example: disconnecting B from {A, B} gives Connected({A}); then disconnecting A
            // gives Idle.
            _state.value = if (activeTransports.isEmpty()) {
                PrintingState.Idle
            } else {
                PrintingState.Connected(activeTransports.keys.toSet())
            }
        }
    }

    /**
     * Succeeds once the bytes are written and the job is marked in flight; confirmation comes
     * later from readback, confirmPrinted or reportNotPrinted. Failures before enqueueing leave no
     * queue entry, while a write failure leaves a job marked failed.
     */
    override suspend fun submit(doc: PrintDocument, opts: PrintOptions): Result<PrintJobHandle> {
        // 1. Resolve target deviceId (opts > configured default).
        val deviceId = opts.deviceId
            ?: defaultFor(opts.role)
            ?: return Result.failure(
                PrintErrorException(
                    PrintError.Transport.NotConnected,
                ),
            )

        // 2. Resolve transport — must be open.
        val transport = transportMutex.withLock { activeTransports[deviceId] }
            ?: return Result.failure(
                PrintErrorException(
                    PrintError.Transport.NotConnected,
                ),
            )

        // 3. Resolve submit identification. The idempotency-key namespace is
        // [appId, businessId]; fail loudly if either is blank so receipts
        // cannot collide across tenants.
        val appId = AppContextHolder.resolvedAppId()
        // Checked after the device lookup, so a missing connection is reported as NotConnected
        // even when tenant context is also blank.
        val businessId = AppContextHolder.businessId
        if (appId.isBlank() || businessId.isBlank()) {
            val msg = "Printing tenant context is not set (appId='$appId', businessId='$businessId'). " +
                "Set AppContextHolder.appId/businessId (or SeldaroSDK appId) before printing " +
                "so the idempotency key is tenant-scoped and receipts cannot collide across businesses."
            SeldaroLogger.e(TAG, msg)
            return Result.failure(
                PrintErrorException(
                    PrintError.Queue.StorageFailure(msg),
                ),
            )
        }

        // 4. Encode document bytes.
        val paperSize = opts.paperSize ?: PaperSize.Thermal80
        val encodeOpts = EncodeOptions(paperSize = paperSize, rupeeFallback = rupeeFallback)
        // Encoding runs before enqueueing, so a document that fails to encode never creates a
        // queue entry.
        val bytes = try {
            doc.encode(encodeOpts)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            SeldaroLogger.e(TAG, "encode failed: ${t.message}", t)
            return Result.failure(t)
        }

        // 5. Enqueue together with the serialized PrintOptions.
        val queueResult = queue.submit(
            appId = appId,
            businessId = businessId,
            originatorId = opts.originatorId,
            sequence = opts.sequence,
            protocol = doc.protocol,
            transportUri = deviceId,
            documentBlob = bytes,
            optionsJson = AppJson.json.encodeToString(
                SerializablePrintOptions.serializer(),
                opts.toSerializable(),
            ),
        )
        // A queue failure returns from submit directly out of the inline fold lambda, skipping
        // telemetry and the write.
        val job = queueResult.fold(
            onSuccess = { it },
            onFailure = { return Result.failure(it) },
        )

        telemetryBus.tryEmit(PrintingTelemetry.JobSubmitted(job.id))

        // 6. Write bytes. Mark submitted → after write lands mark inFlight.
        queue.markSubmitted(job.id)
        // The JobFailed duration covers only the write call, not encoding or enqueueing.
        val writeStart = clockMs()
        val writeResult = transport.write(bytes)
        if (writeResult.isFailure) {
            queue.markFailed(job.id, writeResult.exceptionOrNull()?.message ?: "write failed")
            telemetryBus.tryEmit(
                PrintingTelemetry.JobFailed(
                    job.id,
                    PrintError.Transport.IoFailure(
                        writeResult.exceptionOrNull()?.message ?: "write failed",
                    ),
                    clockMs() - writeStart,
                ),
            )
            // The caller gets the transport's exception itself, while the queue and telemetry get
            // only its message or "write failed".
            return Result.failure(writeResult.exceptionOrNull() ?: IllegalStateException("write failed"))
        }
        // Set only after a successful write; when readback is unsupported, no code here moves the
        // job further until confirmPrinted or reportNotPrinted.
        queue.markInFlight(job.id)

        // 7. When the transport supports readback, check in the background
        // whether the job actually printed.
        if (transport.capabilities.supportsReadback) {
            // Launched in the SupervisorJob scope, so submit returns without waiting and a failing
            // check cannot cancel sibling work.
            scope.launchCheckPrintedById(job.id, transport, doc.protocol)
        }

        // Progress is reported once, after the full write. For 512 bytes it is Progress(bytesSent
        // = 512, totalBytes = 512).
        opts.onProgress?.invoke(
            Progress(bytesSent = bytes.size.toLong(), totalBytes = bytes.size.toLong()),
        )
        return Result.success(PrintJobHandle(job.id))
    }

    override suspend fun cancel(jobId: String) {
        queue.cancel(jobId)
    }

    override suspend fun retry(jobId: String) {
        // Returns silently when the queue's retry yields a failure or null.
        val resetJob = queue.retry(jobId).getOrNull() ?: return
        val transport = transportMutex.withLock {
            // The device comes from the job's stored transportUri, not current role defaults, so a
            // retry goes to the printer first used.
            activeTransports[DeviceId(resetJob.transportUri)]
        }
        if (transport == null) {
            // Marks the reset job failed again without emitting telemetry.
            queue.markFailed(jobId, PrintError.Transport.NotConnected.message)
            return
        }
        queue.markSubmitted(resetJob.id)
        val writeStart = clockMs()
        // Resends the stored encoded bytes, so paper size and rupee fallback from the first submit
        // still apply even if configureFallback has changed since.
        val writeResult = transport.write(resetJob.documentBlob)
        if (writeResult.isFailure) {
            queue.markFailed(resetJob.id, writeResult.exceptionOrNull()?.message ?: "write failed")
            telemetryBus.tryEmit(
                PrintingTelemetry.JobFailed(
                    resetJob.id,
                    PrintError.Transport.IoFailure(
                        writeResult.exceptionOrNull()?.message ?: "write failed",
                    ),
                    clockMs() - writeStart,
                ),
            )
            // Unlike submit, retry returns normally on failure; the outcome shows only in queue
            // state and telemetry.
            return
        }
        queue.markInFlight(resetJob.id)
        if (transport.capabilities.supportsReadback) {
            // Uses the protocol stored with the job, since the original document is not available
            // here.
            scope.launchCheckPrintedById(resetJob.id, transport, resetJob.protocol)
        }
    }

    override suspend fun confirmPrinted(jobId: String) {
        // Read first to get submittedAt; e.g. submittedAt 1,000 and now 4,500 gives a 3,500 ms
        // duration.
        val job = queue.get(jobId)
        queue.confirmPrinted(jobId)
        // No JobConfirmed is emitted when the job is unknown or has no submittedAt.
        job?.submittedAt?.let { submitted ->
            telemetryBus.tryEmit(
                PrintingTelemetry.JobConfirmed(jobId, clockMs() - submitted),
            )
        }
    }

    override suspend fun reportNotPrinted(jobId: String) {
        val job = queue.get(jobId)
        queue.reportNotPrinted(jobId)
        // As in confirmPrinted, telemetry is skipped when the job or its submittedAt is missing.
        job?.submittedAt?.let { submitted ->
            telemetryBus.tryEmit(
                PrintingTelemetry.JobFailed(
                    jobId,
                    PrintError.Transport.NotConnected,
                    clockMs() - submitted,
                ),
            )
        }
    }

    @OptIn(kotlin.time.ExperimentalTime::class)
    private fun clockMs(): Long = kotlin.time.Clock.System.now().toEpochMilliseconds()

    override fun configureDefault(role: PrinterRole, deviceId: DeviceId) {
        // Loads from storage on first use, then adds or replaces this role's entry and writes the
        // whole map back.
        val current = (defaultByRole ?: loadRoleDefaults()).toMutableMap()
            .apply { this[role] = deviceId }
        defaultByRole = current
        persistRoleDefaults(current)
    }

    override fun defaultFor(role: PrinterRole): DeviceId? =
        (defaultByRole ?: loadRoleDefaults().also { defaultByRole = it })[role]

    override fun configureFallback(behavior: RupeeFallback) {
        // Plain field with no synchronization; submit reads it at encode time.
        rupeeFallback = behavior
    }

    public fun currentRupeeFallback(): RupeeFallback = rupeeFallback

    // ──────────────── persistence ────────────────

    private fun roleKey(): String =
        "print_defaults_${AppContextHolder.resolvedAppId()}_${AppContextHolder.businessId}"

    private fun loadRoleDefaults(): Map<PrinterRole, DeviceId> {
        // The key is built from current tenant context, e.g. appId "a" and businessId "b" give
        // "print_defaults_a_b".
        val raw = userDefaults.retrieve(roleKey())
        // An empty stored string means no defaults are saved.
        if (raw.isEmpty()) return emptyMap()
        return try {
            val decoded = AppJson.json.decodeFromString(
                MapSerializer(String.serializer(), String.serializer()),
                raw,
            )
            // Each entry is converted on its own, so one whose key is not a PrinterRole name, or
            // whose value DeviceId rejects, is dropped while the rest load.
            decoded.mapNotNull { (k, v) ->
                runCatching { PrinterRole.valueOf(k) to DeviceId(v) }.getOrNull()
            }.toMap()
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation.
            throw e
        } catch (t: Exception) {
            SeldaroLogger.w(TAG, "loadRoleDefaults decode failed: ${t.message}")
            // A malformed stored value yields no defaults, and the next configureDefault
            // overwrites it with a well-formed map.
            emptyMap()
        }
    }

    private fun persistRoleDefaults(map: Map<PrinterRole, DeviceId>) {
        // Stored as role name to device uri, the form loadRoleDefaults decodes.
        val asStringMap = map.entries.associate { (k, v) -> k.name to v.uri }
        userDefaults.store(
            roleKey(),
            AppJson.json.encodeToString(
                MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                asStringMap,
            ),
        )
    }

    /** Background readback: resolves the job once the printer reports its outcome. */
    private fun CoroutineScope.launchCheckPrintedById(
        jobId: String,
        transport: PrinterTransport,
        protocol: ProtocolType,
    ) {
        // Launches on the receiver scope, which both callers pass as the class's scope.
        launch {
            // A failed or empty readback leaves the job as it is, waiting for confirmPrinted or
            // reportNotPrinted.
            checkPrintedById(transport, jobId, protocol)
        }
    }

    internal companion object {
        /**
         * checkPrintedById picks its probe by scheme: IPP schemes get a job-state read, raw-pipe
         * schemes get an ESC/POS status query only for EscPos jobs, and any other scheme gets no
         * probe.
         */
        val IPP_SCHEMES = setOf("ipp", "ipps", "ipp-tcp")
        val RAW_BYTE_PIPE_SCHEMES = setOf("tcp", "bt", "ble", "usb")

        // IPP job-state values that mean the job completed.
        val IPP_COMPLETED_JOB_STATES = setOf("9", "completed")

        private const val TAG = "RealPrintingApi"
    }
}

/**
 * Maps a [PrintOptions] to the flat [SerializablePrintOptions] shape.
 */
private fun PrintOptions.toSerializable(): SerializablePrintOptions = SerializablePrintOptions(
    originatorId = originatorId,
    sequence = sequence,
    copies = copies,
    role = role,
)
