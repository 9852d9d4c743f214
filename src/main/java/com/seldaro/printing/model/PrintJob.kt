package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A print job.
 *
 * The [documentBlob] is the encrypted document payload; it is serialised under the name
 * `documentBlobEncrypted`.
 */
@Serializable
data class PrintJob(
    val id: String,
    val appId: String,
    /** The business the job belongs to. */
    val businessId: String,
    /** Id of the device that submitted the job. */
    val originatorId: String,
    val sequence: Long,
    val state: PrintJobState,
    val transportUri: String,
    val protocol: ProtocolType,
    /** The encrypted document blob. */
    @SerialName("documentBlobEncrypted")
    val documentBlob: ByteArray,
    /** Print options as a JSON string. */
    val optionsJson: String,
    val submittedAt: Long? = null,
    val confirmedAt: Long? = null,
    val failedAt: Long? = null,
    val failureReason: String? = null,
    val retryCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
) {
    // Equality compares id, state, retry count and update time only; the document blob is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrintJob) return false
        // Jobs that differ only in other fields, such as optionsJson or failureReason, compare
        // equal, so a copy() changing those without a new updatedAt looks unchanged.
        return id == other.id &&
            state == other.state &&
            retryCount == other.retryCount &&
            updatedAt == other.updatedAt
    }

    /**
     * Hashing only id agrees with equals because equal jobs always share an id; equals must keep
     * comparing id.
     */
    override fun hashCode(): Int = id.hashCode()
}
