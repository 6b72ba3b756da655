/*
 * Moves all lock acquisition and release onto one background thread. getLock creates a mail, puts
 * it on a bounded queue and blocks on the mail's condition until the proxy thread marks it Ready,
 * Fail or Closed. On Fail the caller yields and puts the same mail back on the queue, and sleeps 1
 * ms once more than 100 retries have passed, until it succeeds, the timeout passes or the proxy
 * closes. Closing the returned handle queues it again so the proxy thread releases the lock.
 * close() queues a sentinel that makes the thread drain the queue and stop.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.tools.Res

/**
 * Acquires locks on a dedicated proxy thread; callers queue a mail and wait until it is ready.
 */
abstract class LockProxy<TLock>(threadName: String) : Closeable {

	/**
	 * Created unstarted and started in init, so the queue and the sentinel exist before run()
	 * reads them.
	 */
	private val _proxyThread = thread(name = threadName, start = false) { run() }
	/**
	 * Callers block in put once 64 mails are waiting.
	 */
	private val _queue = ArrayBlockingQueue<LockApplyMail>(64)

	@Volatile
	private var _isClosed = false
	/**
	 * Sentinel that is matched by identity in run and clearQueue and never carries a lock.
	 */
	private val _closeMail = LockApplyMail()

	init {
		this._proxyThread.start()
	}

	/**
	 * Called only on the proxy thread. Returning null means the lock is not free yet, and the
	 * waiting caller will queue another attempt.
	 */
	protected abstract fun TLock.tryGetLock(): Closeable?

	internal fun run() {
		while (true) {
			try {
				val mail = this._queue.take()

				if (mail === _closeMail) {
					// Answers every mail still queued so that no waiting caller is left without a
					// signal.
					this.clearQueue()
					break
				}

				if (mail.lockState === LockState.Applying) {
					mail.applyingLock()
				} else if (mail.lockState === LockState.Closing) {
					mail.closeLock()
				}
			} catch (ex: Throwable) {
				// Errors are reported and the loop goes on, so one bad mail does not stop the
				// proxy thread.
				UnhandledExceptionEventArgs.onError(this, ex, this._proxyThread.name)
			}
		}
	}

	private fun clearQueue() {
		var mail = this._queue.poll()

		while (mail != null) {
			if (mail !== _closeMail) {
				when (mail.lockState) {
					// Pending requests are marked Closed so their callers throw, but pending
					// releases still free their locks.
					LockState.Applying -> mail.signalServiceClosed()
					LockState.Closing -> mail.closeLock()
					else -> throw SandboxUtils.notSupportedException(mail.lockState.toString())
				}
			}

			mail = this._queue.poll()
		}
	}

	fun getLock(metadataLock: TLock, timeout: Long, unit: TimeUnit): Closeable {
		if (this._isClosed) {
			throw OlapRuntimeException(Res.olapWorkspaceException_4)
		}

		val lockInstance = LockApplyMail()
		// Blocks until the lock is held, or throws on timeout or close. The mail itself becomes
		// the caller's handle.
		lockInstance.waitLock(metadataLock, timeout, unit)
		return lockInstance
	}

	override fun close() {
		if (!this._isClosed) {
			this._isClosed = true
			// The flag ensures the sentinel is queued only once, even if close runs again.
			this._queue.put(this._closeMail)
		}

		// Waits at most 300000 ms for the proxy thread to finish.
		this._proxyThread.join(300000)
	}

	private enum class LockState {
		Applying, Fail, Ready, Closing, Closed
	}

	private inner class LockApplyMail : Closeable {
		private val _lock = ReentrantLock()
		private val _pleaseCheck = this._lock.newCondition()
		private var _olapLock: TLock? = null
		private var _lockInstance: Closeable? = null

		@Volatile
		var lockState: LockState = LockState.Applying
			private set


		fun waitLock(olapLock: TLock, timeout: Long, unit: TimeUnit) {
			// For example, a timeout of 5 SECONDS becomes 5,000,000,000 ns.
			val nanos = unit.toNanos(timeout)
			val startTime = System.nanoTime()
			var tryCount = 0

			this._olapLock = olapLock
			val lock = this._lock

			// The mail is queued while this lock is held, and signalCheck needs the same lock. So
			// the proxy cannot signal until await has released it, and no signal is lost.
			lock.lockInterruptibly()
			try {
				this@LockProxy._queue.put(this)

				while (true) {
					this._pleaseCheck.await()

					when (this.lockState) {
						LockState.Fail -> {
							// A timeout of zero or less means retry without a time limit.
							if (timeout > 0 && System.nanoTime() - startTime >= nanos)
								throw TimeoutException(Res.format(Res.cubeDataLockException_1, unit.toSeconds(timeout)))

							Thread.yield()
							if (tryCount++ > 100) {
								Thread.sleep(1)
							}
							if (this@LockProxy._isClosed)
								throw OlapRuntimeException(Res.olapWorkspaceException_4)
							//锁重新上
							this.lockState = LockState.Applying
							this@LockProxy._queue.put(this)
						}
						LockState.Ready -> return
						LockState.Closing, LockState.Closed -> throw OlapRuntimeException(Res.olapWorkspaceException_4)
						else -> throw SandboxUtils.notSupportedException(this.lockState.toString())
					}
				}
			} finally {
				lock.unlock()
			}
		}

		fun applyingLock() {
			// Runs on the proxy thread.
			val lockInstance = this._olapLock!!.tryGetLock()

			if (lockInstance == null) {
				this.lockState = LockState.Fail
			} else {
				this._lockInstance = lockInstance
				this._olapLock = null
				this.lockState = LockState.Ready
			}

			this.signalCheck()
		}

		fun closeLock() {
			// The lock is released on the proxy thread, the same thread that acquired it.
			this._lockInstance?.close()

			this._lockInstance = null
			this.lockState = LockState.Closed
		}

		fun signalServiceClosed() {
			this._olapLock = null
			this.lockState = LockState.Closed
			this.signalCheck()
		}

		private fun signalCheck() {
			val lock = this._lock
			lock.lockInterruptibly()

			try {
				this._pleaseCheck.signal()
			} finally {
				lock.unlock()
			}
		}

		override fun close() {
			// Only a Ready handle queues a release, so calling close again after the state leaves
			// Ready does nothing.
			if (this.lockState == LockState.Ready) {
				this.lockState = LockState.Closing
				this@LockProxy._queue.put(this)
			}
		}
	}
}
