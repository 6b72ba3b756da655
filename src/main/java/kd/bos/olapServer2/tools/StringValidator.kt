/*
 * Checks user-supplied names and owner-unique-name paths for cube metadata, throwing a runtime
 * exception built from Res messages on the first rule broken. Plain, member and simple-member
 * names all go through validateCommon, which enforces length, allowed characters and the reserved
 * words. Each caller widens the allowed characters by passing a CharValidator, which can be
 * combined with or. Owner unique names are split on '.' and an optional '@', checked against the
 * given Cube, and returned as a list whose parts the generic check replaces with the cube's own
 * names.
 */
package kd.bos.olapServer2.tools

import java.util.Locale

import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.metadata.BlackWhiteScope
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DiscretePointScope
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.tools.Res.getRuntimeException

object StringValidator {
    /**
     * Reserved names, compared after lowercasing, so "ALL" or "Other" are rejected too.
     */
    private val keywords = setOf("all", "none", "other")

    /**
     * Builds a validator that accepts a character if either side accepts it, used to stack extra
     * allowed characters.
     */
    private fun or(first: CharValidator, validator: CharValidator): CharValidator {
        return OrCharValidator(first, validator)
    }

    /**
     * 只能包含 '-' / '_' 数字 字母，不包含[]和空白字符
     */
    fun validate(str: String): Boolean {
        return validateCommon(str, null)
    }

    /**
     * The empty check comes first, so str[0] below is safe; strLength is an inclusive maximum, and
     * errorMsg is only used for a bad character other than a space.
     */
    private fun validateCommon(str: String,
                               other: CharValidator?,
                               strLength: Int = 50,
                               errorMsg: String = Res.stringValidatorException_4): Boolean {
        if (str.isEmpty()) {
            throw getRuntimeException(Res.stringValidatorException_1)
        }
        if (str.length > strLength) {
            throw getRuntimeException(Res.stringValidatorException_2, str, strLength)
        }
        for (i in str.indices) {
            val c = str[i]
            // A character passes if it is a letter, a digit, '-' or '_' at any position except 0,
            // or anything other accepts. So "-ab" fails but "a-b" passes, unless other accepts
            // '-'.
            if (c !in 'a'..'z' &&
                    c !in 'A'..'Z' &&
                    c !in '0'..'9' &&
                    (c != '_' && c != '-' || i <= 0) &&
                    (other == null || !other.validate(c))) {
                // A rejected space gets its own message; with SimpleMemberValidator spaces are
                // accepted here and never reach this check.
                if (c == ' ') {
                    throw getRuntimeException(Res.stringValidatorException_3, str)
                }
                throw getRuntimeException(errorMsg, str, strLength)
            }
        }
        // Uppercases only the first character so the keyword test below can be skipped cheaply;
        // for example 'n' (110) becomes 110 - 97 + 65 = 78, which is 'N'.
        var pre = str[0].code
        if (pre >= 'a'.code) {
            pre = pre - 'a'.code + 'A'.code
        }
        // Lengths 3 to 5 and first letters A, N, O cover exactly "all", "none" and "other"; only
        // then is the whole string lowercased and looked up.
        if (str.length in 3..5 && (pre == 'A'.code || pre == 'N'.code || pre == 'O'.code)) {
            val strTemp = str.lowercase(Locale.ROOT)
            if (keywords.contains(strTemp)) {
                throw getRuntimeException(Res.stringValidatorException_5, strTemp)
            }
        }
        return true
    }

    /**
     * 只能包含 '.' '-' / '_' 数字 字母，不包含[]和空白字符，长度上限取自配置
     */
    fun validateMember(str: String): Boolean {
        // Adds '.' to the allowed characters and takes the length limit from configuration instead
        // of the default 50.
        return validateCommon(str, MemberValidator, OlapConfigItems.memberNameMaxLengthConfigItem.value)
    }

    /**
     * 除 '`' 外所有内容都可以 （首尾不能为空白字符）
     */
    fun validateSimpleMember(str: String): Boolean {
        val errorMsg = Res.stringValidatorException_11
        val strLength = 200
        val trim = str.trim()
        // Leading or trailing whitespace is rejected up front because validateCommon would
        // otherwise accept it through SimpleMemberValidator.
        if (str.isNotEmpty() && (str.first().isWhitespace() || str.last().isWhitespace())) {
            throw getRuntimeException(errorMsg, str, strLength)
        }
        // The combination accepts every character except '`', since '.' is also not '`'; letters,
        // '-', '_' and the keyword check still apply through validateCommon.
        val validator: CharValidator = or(MemberValidator, SimpleMemberValidator)
        return validateCommon(str, validator, strLength, errorMsg)
    }

    /**
     * OwnerUniqueName的格式检查。
     */
    fun validateOwnerUniqueName(cube: Cube, str: String, types: MetadataTypes): List<String> {
        // Blank input, including whitespace-only input, is refused before any splitting.
        if (str.isBlank()) {
            throw getRuntimeException(Res.stringValidatorException_1)
        }
        // Each type maps to a number of name parts: 1 for cube-level metadata, 2 for members and
        // simple members, 3 for aggregation factors and piecewise expressions. Data scopes and
        // lock rules have their own formats, and any other type throws.
        return when (types) {
            // 常规检查：拥有该元数据的立方名字要对应，并有相应的名字
            MetadataTypes.Dimension -> {
                validateStrFormat(cube, str, 1)
            }
            MetadataTypes.AggShieldRule -> {
                validateStrFormat(cube, str, 1)
            }
            MetadataTypes.ValidDataRule -> {
                validateStrFormat(cube, str, 1)
            }
            MetadataTypes.Member -> {
                validateStrFormat(cube, str, 2)
            }
            MetadataTypes.Measure -> {
                validateStrFormat(cube, str, 1)
            }
            MetadataTypes.AggFactor -> {
                validateStrFormat(cube, str, 3)
            }
            MetadataTypes.Sandbox -> {
                validateStrFormat(cube, str, 1)
            }
            MetadataTypes.CubeDataScope -> {
                validateCubeDataScopeStrFormat(cube, str)
            }
            MetadataTypes.PiecewiseExpression -> {
                validateStrFormat(cube, str, 3)
            }
            MetadataTypes.CubeLockRule -> {
                validateCubeLockRuleStrFormat(cube, str)
            }
            MetadataTypes.Partition -> {
                validateStrFormat(cube, str, 1)
            }
            MetadataTypes.SimpleMember -> {
                validateStrFormat(cube, str, 2)
            }
            MetadataTypes.Tag -> {
                validateStrFormat(cube, str, 1)
            }
            else -> throw RuntimeException()
        }
    }

    /**
     * 校验CubeLockRule的OwnerUniqueName格式
     * @param cube 该元数据属于哪个立方体
     * @param str OwnerUniqueName字符串
     * @return 做完检查后转成的数组
     */
    private fun validateCubeLockRuleStrFormat(cube: Cube, str: String): List<String> {
        // One part means a plain cube name; two parts mean cube plus scope. In the two-part case
        // only the cube name is compared, ignoring case. The scope name is checked only for
        // characters and keywords, and the list is returned without canonical names.
        val arr = splitOwnerUniqueName(str)
        val pattern = "cubeName.scopeName"
        when (arr.size) {
            1 -> {
                return validateStrFormat(cube, str, 1)
            }

            2 -> {
                val cubeName = arr[0]
                val scopeName = arr[1]
                if (!cube.name.equals(cubeName, ignoreCase = true)) {
                    throw getRuntimeException(Res.stringValidatorException_7, cubeName)
                }
                validate(scopeName)
                return arr
            }

            else -> {
                throw getRuntimeException(Res.stringValidatorException_6, str, pattern)
            }
        }
    }

    /**
     * 校验CubeDataScope的OwnerUniqueName格式
     * @param cube 该元数据属于哪个立方体
     * @param str OwnerUniqueName字符串
     * @return 做完检查后转成的数组
     */
    private fun validateCubeDataScopeStrFormat(cube: Cube, str: String): List<String> {
        // Accepts a bare cube name, or exactly four parts such as "c.s.whites.p" or
        // "c.s.whites@p". The scope must exist in the cube and be a BlackWhiteScope.
        val arr = splitOwnerUniqueName(str)
        val pattern = "cubeName.scopeName.blacks.discretePointScopeName or cubeName.scopeName.whites.discretePointScopeName"
        if (arr.size == 1) {
            return validateStrFormat(cube, str, 1)
        }
        if (arr.size != 4) {
            throw getRuntimeException(Res.stringValidatorException_6, str, pattern)
        }
        val cubeName = arr[0]
        val scopeName = arr[1]
        val blacksOrWhites = arr[2]
        val discretePointScopeName = arr[3]
        if (!cube.name.equals(cubeName, ignoreCase = true)) {
            throw getRuntimeException(Res.stringValidatorException_7, cubeName)
        }
        if (!cube.cubeDataScopes.contains(scopeName)) {
            throw getRuntimeException(Res.stringValidatorException_8, cubeName, scopeName)
        }
        val scope = cube.cubeDataScopes[scopeName]
        if (scope !is BlackWhiteScope) {
            throw getRuntimeException(Res.stringValidatorException_9, cubeName, scopeName)
        }
        // "blacks" and "whites" are matched case-sensitively, and so is the discrete point scope
        // name.
        if (blacksOrWhites != "blacks" && blacksOrWhites != "whites") {
            throw getRuntimeException(Res.stringValidatorException_6, str, pattern)
        }
        if (blacksOrWhites == "blacks") {
            if (scope.blacks.any { it.name == discretePointScopeName && it is DiscretePointScope }) {
                return arr
            }
        } else {
            if (scope.whites.any { it.name == discretePointScopeName && it is DiscretePointScope }) {
                return arr
            }
        }
        throw getRuntimeException(Res.stringValidatorException_10, cubeName, scopeName, blacksOrWhites, discretePointScopeName)
    }

    /**
     * 通用检查。
     * @param cube 该元数据属于哪个立方体
     * @param str OwnerUniqueName字符串
     * @param splitSize 拆分成几份
     * @return 做完检查后转成的数组
     */
    private fun validateStrFormat(cube: Cube, str: String, splitSize: Int): List<String> {
        val arr = splitOwnerUniqueName(str)
        // The expected pattern is resolved before the size check so the error message can show it;
        // split sizes other than 1 to 3 throw immediately.
        val pattern = when(splitSize) {
            1 -> {
                "cubeName"
            }
            2 -> {
                "cubeName.dimensionName"
            }
            3 -> {
                "cubeName.dimensionName.memberName or cubeName.dimensionName@memberName"
            }
            else -> {
                throw RuntimeException()
            }
        }
        if (arr.size != splitSize) {
            throw getRuntimeException(Res.stringValidatorException_6, str, pattern)
        }
        if (arr.size >= 1) {
            if (!cube.name.equals(arr[0], ignoreCase = true)) {
                throw getRuntimeException(Res.stringValidatorException_7, arr[0])
            }
            // Replaces the user's spelling with the cube's own, e.g. "CUBE1" becomes "Cube1" when
            // the cube is named that.
            arr[0] = cube.name
        }
        if (arr.size >= 2) {
            arr[1] = cube.dimensions[arr[1]].name
        }
        if (arr.size >= 3) {
            // Uses arr[1], already replaced with the dimension's own name by the previous step, so
            // this lookup depends on that order.
            arr[2] = cube.dimensions[arr[1]].members[arr[2]].name
        }
        return arr
    }

    /**
     * 按 '.' 拆分名字；若含有 '@'，则 '@' 之前的部分按 '.' 拆分，'@' 之后的部分整体作为最后一项。<br/>
     * 例如 str = "a.b.c" => arr = [a, b, c]，str = "a.b@c.d" => arr = [a, b, c.d]
     *
     * @param str OwnerUniqueName字符串
     */
    private fun splitOwnerUniqueName(str: String): MutableList<String> {
        val atIndex = str.indexOf('@')
        // Only the first '@' counts, and everything after it stays one part, even if it contains
        // more dots. Empty segments are kept, so "a..b" gives [a, "", b], which changes the part
        // count.
        return if (atIndex < 0) str.split(".").toMutableList() else str.substring(0, atIndex).split(".").toMutableList().apply { add(str.substring(atIndex + 1)) }
    }

    /**
     * A single-character rule that validateCommon consults only for characters its built-in rules
     * reject.
     */
    private abstract class CharValidator {

        abstract fun validate(char: Char): Boolean

    }

    private class OrCharValidator(private val first: CharValidator, private val second: CharValidator) : CharValidator() {
        override fun validate(char: Char): Boolean {
            // Short-circuits, so second is not called once first accepts.
            return (this.first.validate(char) || this.second.validate(char))
        }
    }

    private object MemberValidator : CharValidator() {

        override fun validate(c: Char): Boolean {
            // Adds '.', letting member names contain dots.
            return (c == '.')
        }

    }

    private object SimpleMemberValidator : CharValidator() {

        override fun validate(c: Char): Boolean {
            // Accepts every character except the backtick.
            return c != '`'
        }

    }

}
