package dev.pov.tv.data

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

// Bound reference to Net.publicJson.
internal class PublicJsonRef(receiver: Any) : FunctionReferenceImpl(1, receiver, Net::class.java, "publicJson", "publicJson(Ljava/lang/String;)Lorg/json/JSONObject;", 0), (String) -> JSONObject {
    /**
     * The bound receiver must be a Net, or the cast throws ClassCastException.
     */
    override fun invoke(url: String): JSONObject = (receiver as Net).publicJson(url)
}
