/*
 * Holds named configuration entries that keep a user-supplied raw string and expose a typed value
 * with a default fallback. A caller passes text to update, which logs the old and new text, lets
 * the subclass parse it through updateCore, and then records the text as lastValue. The numeric
 * kinds use a sentinel to mean unset. Text that fails to parse or falls below the minimum stores
 * the sentinel, and text above the maximum is clamped to the maximum. Reading an unset value
 * yields the default. Items may chain to a parent, which supplies the resource bundle for
 * captions.
 */
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ResourceBundle
import kd.bos.olapServer2.tools.Res
import org.slf4j.LoggerFactory

abstract class OlapConfigItem(
    protected val parent: OlapConfigItem? = null,
    @JsonIgnore val visible: Boolean = true,
    @JsonIgnore val refreshEnabled: Boolean = true) {
    abstract val name: String
    /**
     * Looks up the key "ConfigItem_" plus name in the bundle from getRes, so a missing key makes
     * ResourceBundle.getString throw.
     */
    val caption: String
        get() = getRes().getString("ConfigItem_$name")

    private companion object {
        // sentinel values meaning "no value set, use the default"
        const val undefinedIntValue = Int.MIN_VALUE
        const val undefinedLongValue = Long.MIN_VALUE
        // Double.MIN_VALUE is the smallest positive double, so unlike the Int and Long sentinels
        // it lies just above zero.
        const val undefinedDoubleValue = Double.MIN_VALUE

        private val log = LoggerFactory.getLogger("userLog")
    }

    /**
     * These suppliers are invoked on every read of an unset value, so a default can change between
     * reads.
     */
    fun interface GetDefaultBoolValueFunc {
        fun invoke(): Boolean
    }

    fun interface GetDefaultDoubleValueFunc {
        fun invoke(): Double
    }

    fun interface GetDefaultIntValueFunc {
        fun invoke(): Int
    }

    fun interface GetDefaultLongValueFunc {
        fun invoke(): Long
    }

    fun interface GetDefaultStringValueFunc {
        fun invoke(): String?
    }

    /**
     * Walks up the parent chain, and the root falls back to Res.currentBundle; an override at any
     * level serves its whole subtree.
     */
    protected open fun getRes(): ResourceBundle {
        return parent?.getRes() ?: Res.currentBundle
    }

    /**
     * Raw text from the last update, serialized as userDefinedValue; neither the value setters nor
     * reset change it.
     */
    private var _lastValue : String? = null

    @get:JsonProperty("userDefinedValue")
    val lastValue: String?
        get() = _lastValue

    protected abstract fun updateCore(newValue: String?)

    fun update(newValue: String?) {
        // Logging happens before _lastValue is overwritten, so the message shows the previous text
        // alongside the new one.
        log.info(Res.format(Res.olapConfigItem_1, name, lastValue, newValue))
        updateCore(newValue)
        _lastValue = newValue
    }

    class OlapConfigBoolTypeItem(
        override val name: String,
        private val defaultValue: Boolean,
        parent: OlapConfigItem? = null,
        visible: Boolean = true,
        refreshEnabled: Boolean = true,
        private val defaultValueFunc: GetDefaultBoolValueFunc? = null
    ) : OlapConfigItem(parent, visible, refreshEnabled) {
        private var _value : Boolean? = null

        override fun updateCore(newValue: String?) {
            // Only "true", in any letter case, gives true, and other text gives false. Null clears
            // the stored value so the default applies again.
            _value = newValue?.toBoolean()
        }

        /**
         * Resolution order is the explicitly stored value, then the supplier, then the constructor
         * default.
         */
        var value : Boolean
            get() = _value ?: ((defaultValueFunc?.invoke() ?: defaultValue))
            set(value){_value = value}

        fun reset(){
            _value = null
        }
    }

    open class OlapConfigDoubleTypeItem(
        override val name: String,
        defaultValue: Double,
        val minValue: Double,
        val maxValue: Double,
        parent: OlapConfigItem? = null,
        visible: Boolean = true,
        refreshEnabled: Boolean = true,
        private val defaultValueFunc: GetDefaultDoubleValueFunc? = null
    ) : OlapConfigItem(parent, visible, refreshEnabled){
        private val _defaultValue: Double
        private var _value : Double

        init{
            // Construction fails with IllegalArgumentException if the default equals the sentinel
            // or the range is empty or inverted.
            require(defaultValue!= undefinedDoubleValue)
            require(minValue < maxValue)

            _defaultValue = defaultValue
            _value = undefinedDoubleValue
        }

        override fun updateCore(newValue: String?) {
            val tmp = newValue?.toDoubleOrNull()
            // With min 0.0 and max 10.0, "12" stores 10.0, "5" stores 5.0, and "-1" or "abc" store
            // the sentinel, so reads return the default.
            _value = if (tmp != null && tmp >= minValue){
                if (tmp in minValue..maxValue) tmp
                else if (tmp > maxValue) maxValue
                else undefinedDoubleValue}
            else undefinedDoubleValue
        }

        /**
         * A supplied default is clamped on both sides, so with range 1..10 a supplier returning 0
         * gives 1. The constructor default is returned unclamped.
         */
        private fun getDefaultValue() : Double {
            return if(defaultValueFunc != null){
                val tmp = defaultValueFunc.invoke()
                if (tmp<minValue) minValue
                else
                if (tmp>maxValue) maxValue
                else tmp
            }else _defaultValue
        }

        /**
         * Assignments are stored as given; storing the sentinel itself makes reads return the
         * default.
         */
        var value : Double
            get() = if (_value == undefinedDoubleValue) getDefaultValue() else _value
            set(value){_value = value}
    }

    open class OlapConfigIntTypeItem(
        override val name: String,
        defaultValue: Int = 0,
        @JsonIgnore open val minValueGetter : ()->Int,
        val maxValue: Int,
        parent: OlapConfigItem? = null,
        visible: Boolean = true,
        refreshEnabled: Boolean = true,
        private val defaultValueFunc: GetDefaultIntValueFunc? = null
    ) : OlapConfigItem(parent, visible, refreshEnabled){
        /**
         * Wraps a fixed minimum in a lambda so both constructors share the getter-based bounds.
         */
        constructor(
            name: String,
            defaultValue: Int = 0,
            minValue: Int,
            maxValue: Int,
            parent: OlapConfigItem? = null,
            visible: Boolean = true,
            refreshEnabled: Boolean = true,
            defaultValueFunc: GetDefaultIntValueFunc? = null
        ) : this(name, defaultValue, { minValue }, maxValue, parent, visible, refreshEnabled, defaultValueFunc)

        private val _defaultValue: Int
        private var _value : Int

        val minValue : Int
            get() = minValueGetter()

        init{
            require(defaultValue!= undefinedIntValue)
            // The range is checked once here; later changes in the getter's result are not
            // rechecked.
            require(minValue < maxValue)

            _defaultValue = defaultValue
            _value = undefinedIntValue
        }

        override fun updateCore(newValue: String?) {
            val tmp = newValue?.toIntOrNull()
            // With min 1 and max 100, "250" stores 100, "0" or "x" store the sentinel, and "42"
            // stores 42.
            _value = if (tmp != null && tmp >= minValue){
                if (tmp in minValue..maxValue) tmp
                else if (tmp > maxValue) maxValue
                else undefinedIntValue}
            else undefinedIntValue
        }

        private fun getDefaultValue() : Int {
            return if(defaultValueFunc != null){
                val tmp = defaultValueFunc.invoke()
                // With range 1..100, a supplier returning 500 yields 100 and one returning -3
                // yields 1.
                if (tmp<minValue) minValue
                else
                if (tmp>maxValue) maxValue
                else tmp
            }else _defaultValue
        }

        var value : Int
            get() = if (_value== undefinedIntValue) getDefaultValue() else _value
            set(value){_value =value}
    }

    class OlapConfigLongTypeItem(
        override val name: String,
        defaultValue: Long = 0,
        val minValue: Long,
        val maxValue: Long,
        parent: OlapConfigItem? = null,
        visible: Boolean = true,
        refreshEnabled: Boolean = true,
        private val defaultValueFunc: GetDefaultLongValueFunc? = null
    ) : OlapConfigItem(parent, visible, refreshEnabled){
        /**
         * Both fields are set at declaration, so init only validates the arguments.
         */
        private val _defaultValue =defaultValue
        private var _value = undefinedLongValue

        init{
            require(defaultValue!= undefinedLongValue)
            require(minValue < maxValue)
        }

        override fun updateCore(newValue: String?) {
            val tmp = newValue?.toLongOrNull()
            // Follows the Int rules: with range 0..1000, "5000" stores 1000 and "-7" stores the
            // sentinel.
            _value = if (tmp != null && tmp >= minValue){
                if (tmp in minValue..maxValue) tmp
                else if (tmp > maxValue) maxValue
                else undefinedLongValue}
            else undefinedLongValue
        }

        private fun getDefaultValue() : Long {
            return if(defaultValueFunc != null){
                val tmp = defaultValueFunc.invoke()
                if (tmp<minValue) minValue
                else
                if (tmp>maxValue) maxValue
                else tmp
            }else _defaultValue
        }

        var value : Long
            get() = if (_value == undefinedLongValue) getDefaultValue() else _value
            set(value){_value =value}
    }

    /**
     * Has no range and no parsing; update stores the text exactly as given.
     */
    class OlapConfigStringTypeItem(
        override val name: String,
        private val defaultValue: String = "",
        parent: OlapConfigItem? = null,
        visible: Boolean = true,
        refreshEnabled: Boolean = true,
        private val defaultValueFunc: GetDefaultStringValueFunc? = null
    ) : OlapConfigItem(parent, visible, refreshEnabled) {
        private var _value : String? = null

        override fun updateCore(newValue: String?) {
            _value = newValue
        }

        /**
         * An empty string, once stored, is returned as is; only null falls through, first to the
         * supplier and, if that yields null, to the constructor default.
         */
        var value : String
            get() = _value ?: defaultValueFunc?.invoke() ?: defaultValue
            set(value){_value = value}
    }
}
