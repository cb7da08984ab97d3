/*
 * Serializable flag; a payload without the valid field decodes as false.
 */
package tv.obrelio.previews.core.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class KeyValidation(val valid: Boolean = false)
