/*
 * Describes a session on one cube, with an optional sandbox identity and transaction, and resolves
 * the locale that the current work should use.
 */
package kd.bos.olapServer2.server

import java.util.Locale

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.transactions.ITransaction

open class OlapSession(
        val cubeName: String,
    val sandBoxIdentity: String? = null,
    val transaction: ITransaction? = null) {


    companion object {
        /**
         * 获取当前语言环境
         */
        val currentLocale: Locale
            get() {
                // A Locale stored in the OlapContext takes precedence; if there is none, the JVM
                // default locale is used.
                var locale = OlapContext.tryGetContext(Locale::class.java)
                if (locale == null)
                    locale = Locale.getDefault()!!
                return locale
            }

    }


}
