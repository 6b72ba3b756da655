/*
 * Provides cooperative cancellation and periodic continue checks for long-running work. A cancel
 * token (ICancellable) keeps the first failure recorded on it. continueToken reads the
 * IContinueToken and ICancellable entries from OlapContext and wraps them, so each canContinue
 * call first throws any recorded failure and then asks the registered tokens only every
 * checkInterval calls. withCancellable pushes a new cancel token when the context has none and
 * pops it afterwards, so continueToken sees that token only when read inside that scope.
 * TimeoutToken turns a deadline into a cancellation.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException
import kd.bos.olapServer2.tools.Res

object CancellableToken {
    /**
     * 如果true将使用真正的超时判断，性能较差
     */
    internal var enableRealCheckTimeout = false

    /**
     * Picks a wrapper: registered continue tokens are merged with the cancel token, a cancel token
     * alone only checks for cancellation, and with neither every call continues.
     */
    val continueToken : IContinueToken get() {
        val continueTokens = OlapContext.tryGetContexts(IContinueToken::class.java)
        val cancelToken = OlapContext.tryGetContext(ICancellable::class.java)

        return if (continueTokens != null) {
            mergeWithCancellable(continueTokens, cancelToken)
        } else cancelToken?.let {
            ContinueTokenProxy(it)
        } ?: EmptyContinueToken
    }

    /**
     * timeOut is in seconds, since genTimeOutStamp multiplies it by 1000000000; checkInterval is
     * how often the sampling wrappers forward calls to this token.
     */
    fun ICancellable.withTimeout(timeOut: Long = computingTimeOut,
                                 checkInterval: Int = 4095) : IContinueToken {
        return TimeoutToken(timeOut, this, checkInterval)
    }

    fun ICancellable.toContinueToken() : IContinueToken {
        return ContinueTokenProxy(this)
    }

    /**
     * Pops only a cancel token it pushed itself, so a token inherited from the context stays. Any
     * failure is recorded on the token and passed to catchBody, then rethrown wrapped in
     * RuntimeException, so catchBody's return value never becomes the result.
     */
    fun <R> withCancellable(body : () -> R,
                            catchBody : ((Throwable) -> R)? = null,
                            finallyBody : (() -> Unit)? = null)  : R {
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        var myCt : ICancellable? = null
        val cancelToken = ct ?: run {
            val cancelToken = createCancellable()
            myCt = cancelToken
            OlapContext.push(cancelToken)
            cancelToken
        }

        return try {
            body().also {
                // body can return normally after another thread cancelled the token, so the
                // recorded failure is rethrown here.
                cancelToken.exception?.let { throw it }
            }
        } catch (ex : Throwable) {
            cancelToken.cancel(ex)
            catchBody?.invoke(ex)
            throw RuntimeException(ex)
        } finally {
            myCt?.let { OlapContext.pop(it) }
            finallyBody?.invoke()
        }
    }

    /**
     * Unlike the overload above, this does not check the recorded exception or catch failures; it
     * only scopes a new cancel token.
     */
    inline fun <R> withCancellable(body : () -> R) : R {
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        return if (ct == null) {
            val cancelToken = createCancellable()
            OlapContext.push(cancelToken)
            try {
                body()
            } finally {
                OlapContext.pop(cancelToken)
            }
        } else {
            body()
        }
    }

    private fun mergeWithCancellable(continueTokens : List<IContinueToken>,
                                     cancellable: ICancellable?) : IContinueToken {
        // enableRealCheckTimeout asks every token on every call; otherwise tokens are sampled by
        // their checkInterval.
        return if (enableRealCheckTimeout) {
            object : IContinueToken {
                override fun canContinue(): Boolean {
                    if (cancellable?.isCancel == true) {
                        cancellable.throwException()
                    }
                    return continueTokens.all { it.canContinue() }
                }
            }
        } else if (continueTokens.size == 1) {
            LazyToken(continueTokens.first(), cancellable)
        } else {
            LazyTokenCollection(continueTokens, cancellable)
        }
    }

    private class ContinueTokenProxy(private val parent : ICancellable) : IContinueToken {
        override fun canContinue(): Boolean {
            if (parent.isCancel) {
                parent.throwException()
            }
            return true
        }
    }

    /**
     * Tokens with interval 1 are asked on every call; the others are asked only when the shared
     * counter reaches the nearest multiple of their interval.
     */
    private class LazyTokenCollection(tokens : List<IContinueToken>,
                                      private val cancellable: ICancellable?)
                                            : IContinueToken {
        private var checkCount = 0

        private val nextCheckers = mutableListOf<IContinueToken>()
        private var nextCheckerCount = 0

        private val oneIntervalTokens : List<IContinueToken>?
        private val gtOneIntervalTokens : List<IContinueToken>

        init {
            require(tokens.all { it.checkInterval > 0 }) { "checkInterval must > 0" }

            checkCount = 0
            nextCheckerCount = 0

            oneIntervalTokens = tokens.filter { it.checkInterval == 1 }.takeIf { it.isNotEmpty() }
            gtOneIntervalTokens = tokens.filter { it.checkInterval > 1 }
            updateNextChecker()
        }

        private fun updateNextChecker() {
            nextCheckers.clear()

            var min = Int.MAX_VALUE
            for (element in gtOneIntervalTokens) {
                // Example: intervals 3 and 5 at checkCount 12 give distances 3 and 3, so both are
                // due at 15; at checkCount 15 the distances are 3 and 5, so only the interval-3
                // token is due at 18.
                val distance = element.checkInterval - checkCount % element.checkInterval
                if (min > distance) {
                    nextCheckers.clear()
                    nextCheckers.add(element)
                    min = distance
                } else if (min == distance) {
                    nextCheckers.add(element)
                }
            }
            // With no tokens of interval above 1, min stays Int.MAX_VALUE, so shouldCheck never
            // matches in practice.
            nextCheckerCount = checkCount + min
        }

        private fun shouldCheck() : Boolean {
            ++checkCount
            return checkCount == nextCheckerCount
        }

        override fun canContinue(): Boolean {
            if (cancellable?.isCancel == true) cancellable.throwException()

            // If an interval-1 token returns false, the check stops there and the counter does not
            // advance for this call.
            return oneIntervalTokens?.all { it.canContinue() } != false && if (shouldCheck()) {
                (nextCheckers.all { it.canContinue() }).also { updateNextChecker() }
            } else {
                true
            }
        }
    }

    private object EmptyContinueToken : IContinueToken {
        override fun canContinue(): Boolean = true
    }

    private class LazyToken(private val parent: IContinueToken, private val cancellable: ICancellable?)
        : IContinueToken {
        private val _checkInterval : Int

        override fun canContinue(): Boolean {
            if (cancellable?.isCancel == true) cancellable.throwException()
            ++_checkCount
            // Example: with interval 4, calls 4, 8 and 12 go to parent; the other calls return
            // true.
            return (_checkCount % _checkInterval != 0) || parent.canContinue()
        }
        private var _checkCount = 0

        init {
            require(parent.checkInterval > 0) { "checkInterval must > 0" }
            _checkInterval = parent.checkInterval
        }
    }

    private class TimeoutToken(private val timeOut : Long, private val cancellable: ICancellable, override val checkInterval : Int) : IContinueToken {
        /**
         * Lazy, so the deadline is counted from the first canContinue call, not from construction.
         */
        private val _timeOutStamp : Long by lazy { genTimeOutStamp() }

        override fun canContinue(): Boolean {
            // Past the deadline, the TimeOutException is recorded on the cancel token so other
            // checks sharing it also stop, and then it is thrown.
            return System.nanoTime() <= _timeOutStamp || throwTimeoutException()
        }

        private fun throwTimeoutException() : Boolean {
            val ex = TimeOutException(Res.format(Res.timeOutException_1, timeOut))
            cancellable.cancel(ex)
            throw ex
        }

        private fun genTimeOutStamp() : Long {
            // A timeOut of zero or less means no deadline.
            return if (timeOut > 0) System.nanoTime() + timeOut * 1000000000 else Long.MAX_VALUE
        }
    }

    /**
     * Extends CancellationException, so code catching cancellation also catches timeouts.
     */
    class TimeOutException(message: String) : CancellationException(message)

    fun createCancellable(): ICancellable {
        return Cancellable()
    }

    private class Cancellable : ICancellable {
        override fun cancel(ex: Throwable) {
            // Only the first failure is kept; later cancel calls are ignored.
            synchronized(this) {
                if (_ex == null) {
                    _ex = ex
                }
            }
        }

        override val exception: Throwable? get() = _ex
        override val isCancel: Boolean get() = _ex != null
        /**
         * Volatile so isCancel and exception on other threads see the failure without taking the
         * lock.
         */
        @Volatile
        private var _ex : Throwable? = null
    }

    // 轮询等待异常可见，超过次数则抛出通用的取消异常
    private fun ICancellable.throwException() : Nothing {
        var ex = exception
        var checkCount = 0
        while (ex == null) {
            ex = exception
            if (++checkCount == Int.MAX_VALUE) {
                ex = CancellationException(Res.format(Res.cancelCommandException_1))
            }
        }
        throw ex
    }
}
