/*
 * Binds libc socket, I/O and file-status calls through the Java foreign-function linker, capturing
 * errno on every call. The companion object runs an ABI check, loads the library and builds one
 * downcall handle per binding when it is initialized. Each class method borrows a scratch arena,
 * allocates the capture segment there, unwraps the caller's buffers to MemorySegments, calls its
 * handle and folds a failure into a negative errno. The connect, accept, recv, send, read and
 * close wrappers run inside BlockingBridge.run and return a fiber; the rest run inline on the
 * caller's thread. Every method resets the arena to its entry mark in a finally block.
 */
package kyo.net.internal.posix

import java.lang.foreign.*
import java.lang.foreign.ValueLayout.*
import kyo.*
import kyo.ffi.Buffer
import kyo.ffi.Ffi
import kyo.ffi.internal.*

// Posix socket-syscall bindings for JVM; see `SocketBindings`.
final class SocketBindingsImpl extends SocketBindings:

    import SocketBindingsImpl.*

    // Touching the companion here runs its initializer during construction. A failing AbiCheck or
    // a missing libc symbol therefore surfaces as an initialization error when the first instance
    // is built, not at the first socket call.
    loaded()

    // Blocking-socket extern wrappers, run on fibers via `BlockingBridge`.
    override def connect(fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Int], Any] =
        // The scratch lookup, allocation and call all sit inside the block given to
        // BlockingBridge.run. The arena used is the one current where the block runs, and the
        // caller receives a Fiber.Unsafe holding the outcome rather than the Int itself.
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
            // The finally clause resets the arena to this mark, so the capture segment is released
            // even when expect or invokeExact throws.
            val mark    = scratch.mark()
            try
                // Unwraps the caller's buffer to the MemorySegment passed as the sockaddr pointer;
                // the strings tag the check with the expected kind, the binding and the method.
                val addrSeg  = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "connect")
                // Sized and aligned from captureLayout, so the linker's errno field lands at
                // errnoOffset inside this segment.
                val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "connect")
                // With captureCallState the linked handle gains a leading MemorySegment parameter
                // for the state, which is why errnoSeg goes first. invokeExact needs the exact
                // static call type, so the MemorySegment and Int ascriptions must
                // match the descriptor. A mismatch throws WrongMethodTypeException.
                val result   = connectMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlen): Int
                // Read only after the call returns, from the segment the linker filled in during
                // the call.
                val errno    = errnoSeg.get(JAVA_INT, errnoOffset)
                // Errno counts only when the call itself reported failure. For example, result -1
                // with errno 9 gives -9, result 0 with a leftover errno of 9 stays 0, and result
                // -1 with errno 0 stays -1. A non-negative outcome is therefore the call's own
                // result, and a negative one is a negated errno.
                if errno != 0 && result < 0 then -errno else result
            finally scratch.reset(mark)
            end try
        }
    end connect

    /**
     * Under POSIX, addrlen is a value-result cell: on entry it must hold the capacity of addr, and
     * on return it holds the address length actually written. The result is the new connection's
     * descriptor or a negated errno.
     */
    override def accept(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Int], Any] =
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                val addrSeg    = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "accept")
                // Both the address buffer and its length cell cross the boundary as pointers, so
                // both must be native segments.
                val addrlenSeg = FfiUnsafe.expect[MemorySegment](addrlen.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "accept")
                val errnoSeg   = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "accept")
                // After the leading capture segment, the arguments follow acceptMH's (int,
                // pointer, pointer) descriptor.
                val result     = acceptMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlenSeg: MemorySegment): Int
                val errno      = errnoSeg.get(JAVA_INT, errnoOffset)
                if errno != 0 && result < 0 then -errno else result
            finally scratch.reset(mark)
            end try
        }
    end accept

    /**
     * Returns the number of bytes received, 0 when the peer has closed the stream (per POSIX), or
     * a negated errno. The native call may write up to len bytes into buf, so len must not exceed
     * the buffer's size.
     */
    override def recv(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Long], Any] =
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                val bufSeg = FfiUnsafe.expect[MemorySegment](buf.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "recv")
                val errnoSeg =
                    scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "recv")
                // len stays a Long to match the JAVA_LONG size parameter in recvMH; an Int here
                // would fail the exact type check.
                val result = recvMH.invokeExact(errnoSeg, fd, bufSeg: MemorySegment, len, flags): Long
                val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
                // Negates and then widens; errno 11 becomes -11L, matching the Long outcome type.
                if errno != 0 && result < 0 then -errno.toLong else result
            finally scratch.reset(mark)
            end try
        }
    end recv

    /**
     * Returns the number of bytes actually sent, which under POSIX may be fewer than len. A caller
     * that needs the whole buffer delivered must resend the remainder.
     */
    override def send(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Long], Any] =
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                val bufSeg = FfiUnsafe.expect[MemorySegment](buf.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "send")
                val errnoSeg =
                    scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "send")
                val result = sendMH.invokeExact(errnoSeg, fd, bufSeg: MemorySegment, len, flags): Long
                val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
                if errno != 0 && result < 0 then -errno.toLong else result
            finally scratch.reset(mark)
            end try
        }
    end send

    // Non-blocking socket externs — direct invocation, no fiber allocation.
    override def sendNow(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Ffi.Outcome[Long] =
        // Runs on the calling thread with no fiber and returns the Ffi.Outcome directly. Whether
        // the call returns at once depends on how the socket was configured, since this method
        // sets no flags of its own.
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val bufSeg   = FfiUnsafe.expect[MemorySegment](buf.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "sendNow")
            val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "sendNow")
            // sendNowMH links the same send symbol with the same descriptor as sendMH, so the
            // argument ascriptions match those in send.
            val result   = sendNowMH.invokeExact(errnoSeg, fd, bufSeg: MemorySegment, len, flags): Long
            val errno    = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno.toLong else result
        finally scratch.reset(mark)
        end try
    end sendNow

    /**
     * Inline counterpart of recv with the same mapping: 0 still means end of stream, and a
     * negative value is a negated errno.
     */
    override def recvNow(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Ffi.Outcome[Long] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val bufSeg = FfiUnsafe.expect[MemorySegment](buf.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "recvNow")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "recvNow")
            val result = recvNowMH.invokeExact(errnoSeg, fd, bufSeg: MemorySegment, len, flags): Long
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno.toLong else result
        finally scratch.reset(mark)
        end try
    end recvNow

    /**
     * Inline counterpart of accept. It returns the new descriptor itself, and addrlen must still
     * carry addr's capacity on entry.
     */
    override def acceptNow(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val addrSeg    = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "acceptNow")
            val addrlenSeg = FfiUnsafe.expect[MemorySegment](addrlen.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "acceptNow")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "acceptNow")
            val result = acceptNowMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlenSeg: MemorySegment): Int
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end acceptNow

    /**
     * Inline counterpart of connect. POSIX lets connect on a non-blocking socket fail while the
     * connection is still in progress, and that case reaches the caller as a negated errno, not as
     * 0.
     */
    override def connectNow(fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val addrSeg = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "connectNow")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "connectNow")
            val result = connectNowMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlen): Int
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end connectNow

    // leaf externs (read/close)
    override def read(fd: Int, buf: Buffer[Byte], count: Long)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Long], Any] =
        // Uses the plain read call, which takes no flags. count is a Long to match readMH's
        // JAVA_LONG parameter, and the result is bytes read, 0 at end of stream, or a negated
        // errno.
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                val bufSeg = FfiUnsafe.expect[MemorySegment](buf.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "read")
                val errnoSeg =
                    scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "read")
                val result = readMH.invokeExact(errnoSeg, fd, bufSeg: MemorySegment, count): Long
                val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
                if errno != 0 && result < 0 then -errno.toLong else result
            finally scratch.reset(mark)
            end try
        }
    end read

    /**
     * Unlike most wrappers here, close returns the native result unchanged and never reads the
     * captured errno. A failure shows up as the raw negative return value, and the result type is
     * a plain Int.
     */
    override def close(fd: Int)(using AllowUnsafe): Fiber.Unsafe[Int, Any] =
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                // The capture segment is still needed because closeMH was linked with the capture
                // option and so takes it as its first argument.
                val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "close")
                closeMH.invokeExact(errnoSeg, fd): Int
            finally scratch.reset(mark)
            end try
        }
    end close

    // Pure leaf externs (socket/bind/listen/setsockopt/getsockopt/getsockname/getpeername/fstat/shutdown)
    // run inline — no fiber allocation.
    override def socket(domain: Int, `type`: Int, protocol: Int)(using AllowUnsafe): Ffi.Outcome[Int] =
        // Returns the new descriptor or a negated errno. domain, type and protocol pass through
        // unchanged; type is backquoted because it is a Scala keyword.
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "socket")
            // Three Int arguments follow the capture segment, matching socketMH's (int, int, int)
            // descriptor.
            val result   = socketMH.invokeExact(errnoSeg, domain, `type`, protocol): Int
            val errno    = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end socket

    /**
     * Here addrlen is the byte length of the sockaddr in addr, passed by value as an Int, unlike
     * accept where the length travels through a pointer.
     */
    override def bind(fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val addrSeg  = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "bind")
            val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "bind")
            val result   = bindMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlen): Int
            val errno    = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end bind

    /**
     * Only scalars cross the boundary, so the capture segment is the only memory allocated; the
     * outcome is 0 or a negated errno.
     */
    override def listen(fd: Int, backlog: Int)(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "listen")
            val result   = listenMH.invokeExact(errnoSeg, fd, backlog): Int
            val errno    = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end listen

    /**
     * The native call reads optlen bytes from optval, so the buffer must hold at least that many.
     */
    override def setsockopt(fd: Int, level: Int, optname: Int, optval: Buffer[Byte], optlen: Int)(using
        AllowUnsafe
    ): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val optvalSeg = FfiUnsafe.expect[MemorySegment](optval.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "setsockopt")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "setsockopt")
            val result = setsockoptMH.invokeExact(errnoSeg, fd, level, optname, optvalSeg: MemorySegment, optlen): Int
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end setsockopt

    /**
     * optlen is in-out: on entry it holds the capacity of optval, and on return the size actually
     * written.
     */
    override def getsockopt(fd: Int, level: Int, optname: Int, optval: Buffer[Byte], optlen: Buffer[Int])(using
        AllowUnsafe
    ): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val optvalSeg = FfiUnsafe.expect[MemorySegment](optval.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "getsockopt")
            val optlenSeg = FfiUnsafe.expect[MemorySegment](optlen.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "getsockopt")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "getsockopt")
            // optvalSeg and optlenSeg follow fd, level and optname in the order of getsockoptMH's
            // descriptor.
            val result = getsockoptMH.invokeExact(errnoSeg, fd, level, optname, optvalSeg: MemorySegment, optlenSeg: MemorySegment): Int
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end getsockopt

    /**
     * Writes the socket's local address into addr; as with accept, addrlen holds the capacity on
     * entry and the written length on return.
     */
    override def getsockname(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val addrSeg    = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "getsockname")
            val addrlenSeg = FfiUnsafe.expect[MemorySegment](addrlen.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "getsockname")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "getsockname")
            val result = getsocknameMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlenSeg: MemorySegment): Int
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end getsockname

    /**
     * Same in-out addrlen contract as getsockname. POSIX makes this call fail, which shows here as
     * a negated errno, when the socket has no connected peer.
     */
    override def getpeername(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val addrSeg    = FfiUnsafe.expect[MemorySegment](addr.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "getpeername")
            val addrlenSeg = FfiUnsafe.expect[MemorySegment](addrlen.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "getpeername")
            val errnoSeg =
                scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "getpeername")
            val result = getpeernameMH.invokeExact(errnoSeg, fd, addrSeg: MemorySegment, addrlenSeg: MemorySegment): Int
            val errno  = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end getpeername

    /**
     * The native call writes the platform's stat structure into buf, so buf must be at least that
     * structure's size. Only the Int result is interpreted here.
     */
    override def fstat(fd: Int, buf: Buffer[Byte])(using AllowUnsafe): Ffi.Outcome[Int] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val bufSeg   = FfiUnsafe.expect[MemorySegment](buf.raw, "MemorySegment on JVM", "kyo.net.internal.posix.SocketBindings", "fstat")
            val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "fstat")
            val result   = fstatMH.invokeExact(errnoSeg, fd, bufSeg: MemorySegment): Int
            val errno    = errnoSeg.get(JAVA_INT, errnoOffset)
            if errno != 0 && result < 0 then -errno else result
        finally scratch.reset(mark)
        end try
    end fstat

    /**
     * Returns shutdown's raw Int rather than an Ffi.Outcome. The captured errno is never read, so
     * a failure appears only as the negative return value.
     */
    override def shutdown(fd: Int, how: Int)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.SocketBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(captureLayout.byteSize(), captureLayout.byteAlignment(), "kyo.net.internal.posix.SocketBindings", "shutdown")
            shutdownMH.invokeExact(errnoSeg, fd, how): Int
        finally scratch.reset(mark)
        end try
    end shutdown
end SocketBindingsImpl

/**
 * Holds the linker state and downcall handles that every instance shares. The vals are initialized
 * once, in declaration order, when the object is first touched.
 */
object SocketBindingsImpl:
    // Runs first in the initializer, before the library is loaded or any symbol is looked up.
    kyo.ffi.internal.AbiCheck.verify(1, "kyo.net.internal.posix.SocketBindings")

    import scala.language.unsafeNulls

    /**
     * Symbol source for every lookup below. Each find(...).orElseThrow() throws during
     * initialization if the name is absent.
     */
    private val lib = kyo.ffi.internal.NativeLoader.load("c")

    /**
     * Linker for the platform's native calling convention; every handle below is built from it.
     */
    private val linker = Linker.nativeLinker()

    /**
     * Gives each handle it is passed to a leading MemorySegment parameter. The JVM stores errno
     * there as soon as the native call returns, before other Java code can change it.
     */
    private val capture       = Linker.Option.captureCallState("errno")
    /**
     * Layout of the captured state; its size and alignment drive every scratch allocation in the
     * class.
     */
    private val captureLayout = Linker.Option.captureStateLayout()
    /**
     * The offset is computed from the layout rather than fixed, because the shape of the state
     * struct depends on the platform. Every wrapper reads errno as a JAVA_INT at this offset.
     */
    private val errnoOffset   = captureLayout.byteOffset(MemoryLayout.PathElement.groupElement("errno"))

    // Direct MethodHandles for each libc function, all capturing errno.
    private val socketMH = linker.downcallHandle(
        lib.find("socket").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT),
        capture
    )
    /**
     * Takes (int, pointer, int), the same shape as the connect handles. The ADDRESS parameter
     * accepts the MemorySegment the wrapper passes.
     */
    private val bindMH = linker.downcallHandle(
        lib.find("bind").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT),
        capture
    )
    /**
     * Two int parameters, fd and backlog, with an int result.
     */
    private val listenMH = linker.downcallHandle(
        lib.find("listen").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT),
        capture
    )
    /**
     * After the int result come fd, level, optname, an optval pointer and an int optlen, in the
     * order setsockopt passes them.
     */
    private val setsockoptMH = linker.downcallHandle(
        lib.find("setsockopt").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT),
        capture
    )
    /**
     * The last parameter is ADDRESS rather than JAVA_INT because getsockopt receives optlen
     * through a pointer.
     */
    private val getsockoptMH = linker.downcallHandle(
        lib.find("getsockopt").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, ADDRESS),
        capture
    )
    /**
     * Both addr and addrlen are pointers, matching the two segments getsockname passes.
     */
    private val getsocknameMH = linker.downcallHandle(
        lib.find("getsockname").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, ADDRESS),
        capture
    )
    /**
     * Same shape as getsocknameMH, with the address and its length cell both passed by pointer.
     */
    private val getpeernameMH = linker.downcallHandle(
        lib.find("getpeername").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, ADDRESS),
        capture
    )
    /**
     * Takes fd and the pointer to the stat buffer, with an int result.
     */
    private val fstatMH = linker.downcallHandle(
        lib.find("fstat").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS),
        capture
    )
    /**
     * Same (int, int) shape as listenMH; used only by shutdown.
     */
    private val shutdownMH = linker.downcallHandle(
        lib.find("shutdown").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT),
        capture
    )
    /**
     * Used only by the blocking connect wrapper; connectNowMH links the same symbol with the same
     * descriptor.
     */
    private val connectMH = linker.downcallHandle(
        lib.find("connect").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT),
        capture
    )
    /**
     * Used by the blocking accept wrapper; acceptNowMH is a second handle with the same shape.
     */
    private val acceptMH = linker.downcallHandle(
        lib.find("accept").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, ADDRESS),
        capture
    )
    /**
     * JAVA_LONG result and length stand for ssize_t and size_t, matching the Long ascriptions in recv.
     */
    private val recvMH = linker.downcallHandle(
        lib.find("recv").orElseThrow(),
        FunctionDescriptor.of(JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT),
        capture
    )
    /**
     * Mirrors recvMH's descriptor, so send ascribes len and the result as Long in the same way.
     */
    private val sendMH = linker.downcallHandle(
        lib.find("send").orElseThrow(),
        FunctionDescriptor.of(JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT),
        capture
    )
    /**
     * A separate handle for the same send symbol with an identical descriptor; only sendNow calls
     * it.
     */
    private val sendNowMH = linker.downcallHandle(
        lib.find("send").orElseThrow(),
        FunctionDescriptor.of(JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT),
        capture
    )
    /**
     * A second recv handle, identical to recvMH and called only by recvNow.
     */
    private val recvNowMH = linker.downcallHandle(
        lib.find("recv").orElseThrow(),
        FunctionDescriptor.of(JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT),
        capture
    )
    /**
     * Identical to acceptMH; only acceptNow calls it.
     */
    private val acceptNowMH = linker.downcallHandle(
        lib.find("accept").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, ADDRESS),
        capture
    )
    /**
     * Identical to connectMH; only connectNow calls it.
     */
    private val connectNowMH = linker.downcallHandle(
        lib.find("connect").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT),
        capture
    )
    /**
     * Three parameters and no flags. JAVA_LONG for count and the result matches the Long
     * ascriptions in read.
     */
    private val readMH = linker.downcallHandle(
        lib.find("read").orElseThrow(),
        FunctionDescriptor.of(JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG),
        capture
    )
    /**
     * A single int parameter; the captured state is allocated by close but never read back.
     */
    private val closeMH = linker.downcallHandle(
        lib.find("close").orElseThrow(),
        FunctionDescriptor.of(JAVA_INT, JAVA_INT),
        capture
    )

    // Forces initialization of this object (and its handles) when an instance is created.
    private def loaded(): Unit = ()

end SocketBindingsImpl
