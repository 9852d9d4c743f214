package com.seldaro.printing.document

/**
 * Interface to generate an HTML representation from domain models.
 *
 * @param T domain model type
 */
interface DocumentGenerator<T> {
    /**
     * Renders data as HTML; paper size, currency symbol and footer come from config.
     */
    fun generateHtml(data: T, config: DocumentConfig): String
}
