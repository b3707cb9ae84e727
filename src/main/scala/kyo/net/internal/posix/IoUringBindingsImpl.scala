/*
 * Binds the native functions of the kyonet_posix_uring library to the IoUringBindings interface on
 * the JVM through java.lang.foreign downcall handles. The companion object loads the library and
 * builds one handle per exported symbol when it is first initialised, and the class constructor
 * touches it so that step happens when an instance is made. Every method follows the same
 * sequence: take a scratch area and mark it, narrow each Buffer or Ffi.Handle argument to a
 * MemorySegment, allocate a slot for the captured errno, call the handle with invokeExact, and
 * roll the scratch back in finally. The two waiting calls run that sequence inside
 * BlockingBridge.run and hand back a Fiber.Unsafe instead of the plain result.
 */
package kyo.net.internal.posix

import kyo.*
import kyo.ffi.*
import kyo.ffi.Buffer.*
import kyo.ffi.internal.*

/**
 * Each method is a thin shim whose arguments keep the order and primitive types of the matching
 * descriptor in the companion. Native results are returned unchanged, except the pointer result of
 * kyo_uring_get_sqe and the Int result of kyo_uring_probe_available.
 */
final class IoUringBindingsImpl extends IoUringBindings:

    // Runs in the constructor, so the library load and every symbol lookup in the companion have
    // already happened, or already failed, before any method can be called. A missing library or
    // symbol therefore shows up when an instance is built rather than on the first native call.
    IoUringBindingsImpl.loaded()

    /**
     * Passes the ring buffer's memory to the native init together with the entry count and flags,
     * and returns whatever Int the native side produces without checking it.
     */
    def io_uring_queue_init(entries: Int, ring: Buffer[Byte], flags: Int)(using AllowUnsafe): Int =
        // mark records the scratch position and reset(mark) in finally returns to it whether
        // invokeExact returns or throws, so the errno slot allocated below never outlives this
        // call. Every method in the class repeats this mark, alloc and reset shape.
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            // ring.raw must already be a MemorySegment on the JVM; the string arguments only
            // identify the binding and method to FfiUnsafe.expect. The segment crosses to native
            // code as a pointer, so the native side works on this Buffer's own memory.
            val ringSeg  = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "io_uring_queue_init"
            )
            // Sized and aligned from captureStateLayout, which covers every call state the linker
            // can capture and not just errno, so the slot fits whatever the linker writes. Because
            // it comes from the scratch, it is only valid until the reset in finally.
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "io_uring_queue_init"
            )
            // errnoSeg comes first although no FunctionDescriptor lists it. Every handle is built
            // with captureCallState, which makes the linker prepend a MemorySegment parameter and
            // write errno into it after the native call. The Int ascription sets the call
            // site's return type. invokeExact throws WrongMethodTypeException if that type or any
            // argument type differs from the handle's, here (MemorySegment, int, MemorySegment,
            // int)int.
            IoUringBindingsImpl.io_uring_queue_initMH.invokeExact(errnoSeg, entries, ringSeg, flags): Int
        finally scratch.reset(mark)
    end io_uring_queue_init

    /**
     * Hands the ring pointer to the native exit function; the ofVoid descriptor means there is no
     * result to pass back.
     */
    def io_uring_queue_exit(ring: Buffer[Byte])(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val ringSeg  = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "io_uring_queue_exit"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "io_uring_queue_exit"
            )
            IoUringBindingsImpl.io_uring_queue_exitMH.invokeExact(errnoSeg, ringSeg)
        finally scratch.reset(mark)
    end io_uring_queue_exit

    /**
     * Forwards the ring pointer to the native submit and returns its Int result unchanged.
     */
    def io_uring_submit(ring: Buffer[Byte])(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val ringSeg  = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "io_uring_submit"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "io_uring_submit"
            )
            // A bare Int ascription is enough because this handle's descriptor returns JAVA_INT.
            IoUringBindingsImpl.io_uring_submitMH.invokeExact(errnoSeg, ringSeg): Int
        finally scratch.reset(mark)
    end io_uring_submit

    /**
     * Takes no arguments, so the errno slot is the only scratch allocation.
     */
    def kyo_uring_sizeof()(using AllowUnsafe): Long =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_sizeof"
            )
            // The handle returns JAVA_LONG, so the ascription must be Long. An Int one would make
            // invokeExact fail.
            IoUringBindingsImpl.kyo_uring_sizeofMH.invokeExact(errnoSeg): Long
        finally scratch.reset(mark)
    end kyo_uring_sizeof

    /**
     * Returns Absent when the native function yields a null pointer and otherwise wraps the
     * pointer as an Ffi.Handle, the type that the prep and set_data methods below accept and
     * unwrap back into a MemorySegment.
     */
    def kyo_uring_get_sqe(ring: Buffer[Byte])(using AllowUnsafe): Maybe[Ffi.Handle[IoUringSqe]] =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val ringSeg  = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_get_sqe"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_get_sqe"
            )
            // An ADDRESS return arrives as a MemorySegment, so the ascription must name that type
            // for invokeExact to match. The linker gives such a returned segment zero length, so
            // only its address is meaningful here.
            val retVal   = IoUringBindingsImpl.kyo_uring_get_sqeMH.invokeExact(errnoSeg, ringSeg): java.lang.foreign.MemorySegment
            // Address 0 is the C null pointer: a returned address of 0 gives Absent, while any
            // nonzero address becomes Present with no further check.
            if retVal.address == 0L then Maybe.Absent
            else
                Maybe.Present(
                    Ffi.wrapHandle(retVal)
                )
            end if
        finally scratch.reset(mark)
    end kyo_uring_get_sqe

    /**
     * Argument order and types must track the descriptor exactly: sqe and buf as addresses, fd and
     * nbytes as Int, offset as Long. Swapping the nbytes and offset types, for instance, would
     * still compile but make invokeExact throw at run time.
     */
    def kyo_uring_prep_read(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], nbytes: Int, offset: Long)(using
        AllowUnsafe
    ): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            // The handle is expected to wrap a MemorySegment, which is what the handles made by
            // kyo_uring_get_sqe hold.
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_read"
            )
            // Only buf's address crosses to native code and nbytes travels separately, so keeping
            // nbytes within the buffer is the caller's job.
            val bufSeg   = FfiUnsafe.expect(
                buf.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_read"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_read"
            )
            // invokeExact checks the call-site type built from these arguments against the
            // handle's type, here (MemorySegment, MemorySegment, int, MemorySegment, int,
            // long)int.
            IoUringBindingsImpl.kyo_uring_prep_readMH.invokeExact(errnoSeg, sqeSeg, fd, bufSeg, nbytes, offset): Int
        finally scratch.reset(mark)
    end kyo_uring_prep_read

    /**
     * Same shape and descriptor types as kyo_uring_prep_read; only the native symbol called
     * differs.
     */
    def kyo_uring_prep_write(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], nbytes: Int, offset: Long)(using
        AllowUnsafe
    ): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_write"
            )
            val bufSeg   = FfiUnsafe.expect(
                buf.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_write"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_write"
            )
            IoUringBindingsImpl.kyo_uring_prep_writeMH.invokeExact(errnoSeg, sqeSeg, fd, bufSeg, nbytes, offset): Int
        finally scratch.reset(mark)
    end kyo_uring_prep_write

    /**
     * Unlike the read and write variants, the length here is a Long and the trailing Int is a
     * flags value, matching the (ADDRESS, INT, ADDRESS, LONG, INT) descriptor.
     */
    def kyo_uring_prep_recv(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using
        AllowUnsafe
    ): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_recv"
            )
            val bufSeg   = FfiUnsafe.expect(
                buf.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_recv"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_recv"
            )
            IoUringBindingsImpl.kyo_uring_prep_recvMH.invokeExact(errnoSeg, sqeSeg, fd, bufSeg, len, flags): Int
        finally scratch.reset(mark)
    end kyo_uring_prep_recv

    /**
     * Mirrors kyo_uring_prep_recv argument for argument, including the Long length followed by the
     * Int flags.
     */
    def kyo_uring_prep_send(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using
        AllowUnsafe
    ): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_send"
            )
            val bufSeg   = FfiUnsafe.expect(
                buf.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_send"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_send"
            )
            IoUringBindingsImpl.kyo_uring_prep_sendMH.invokeExact(errnoSeg, sqeSeg, fd, bufSeg, len, flags): Int
        finally scratch.reset(mark)
    end kyo_uring_prep_send

    /**
     * Both addr and addrlen go to native code by address, which is why addrlen is a Buffer[Int]
     * rather than an Int, in contrast with kyo_uring_prep_connect.
     */
    def kyo_uring_prep_accept(sqe: Ffi.Handle[IoUringSqe], fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int], flags: Int)(using
        AllowUnsafe
    ): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg     = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_accept"
            )
            val addrSeg    = FfiUnsafe.expect(
                addr.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_accept"
            )
            // Only the class of addrlen.raw is checked here; the Buffer's Int element type plays
            // no part in the call beyond its address.
            val addrlenSeg = FfiUnsafe.expect(
                addrlen.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_accept"
            )
            val errnoSeg   = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_accept"
            )
            // With a void descriptor there is no result; the method returns Unit once the native
            // call comes back.
            IoUringBindingsImpl.kyo_uring_prep_acceptMH.invokeExact(errnoSeg, sqeSeg, fd, addrSeg, addrlenSeg, flags)
        finally scratch.reset(mark)
    end kyo_uring_prep_accept

    /**
     * Unlike accept, addrlen is passed by value as an Int, matching the trailing JAVA_INT in its
     * descriptor, and only addr travels by address.
     */
    def kyo_uring_prep_connect(sqe: Ffi.Handle[IoUringSqe], fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_connect"
            )
            val addrSeg  = FfiUnsafe.expect(
                addr.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_connect"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_connect"
            )
            IoUringBindingsImpl.kyo_uring_prep_connectMH.invokeExact(errnoSeg, sqeSeg, fd, addrSeg, addrlen)
        finally scratch.reset(mark)
    end kyo_uring_prep_connect

    /**
     * Takes a Long user-data value and Int flags alongside the sqe; the native function returns
     * nothing.
     */
    def kyo_uring_prep_cancel64(sqe: Ffi.Handle[IoUringSqe], userData: Long, flags: Int)(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_cancel64"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_cancel64"
            )
            IoUringBindingsImpl.kyo_uring_prep_cancel64MH.invokeExact(errnoSeg, sqeSeg, userData, flags)
        finally scratch.reset(mark)
    end kyo_uring_prep_cancel64

    /**
     * pollMask crosses as a plain Int, and its bits are interpreted only on the native side.
     */
    def kyo_uring_prep_poll_multishot(sqe: Ffi.Handle[IoUringSqe], fd: Int, pollMask: Int)(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_poll_multishot"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_poll_multishot"
            )
            IoUringBindingsImpl.kyo_uring_prep_poll_multishotMH.invokeExact(errnoSeg, sqeSeg, fd, pollMask)
        finally scratch.reset(mark)
    end kyo_uring_prep_poll_multishot

    /**
     * Needs no ring or sqe, only a file descriptor, and returns the native Int unchanged.
     */
    def kyo_uring_poll_peer_closed(fd: Int)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_poll_peer_closed"
            )
            IoUringBindingsImpl.kyo_uring_poll_peer_closedMH.invokeExact(errnoSeg, fd): Int
        finally scratch.reset(mark)
    end kyo_uring_poll_peer_closed

    /**
     * Only the sqe pointer is passed, plus the errno slot every handle takes.
     */
    def kyo_uring_prep_nop(sqe: Ffi.Handle[IoUringSqe])(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_nop"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_nop"
            )
            IoUringBindingsImpl.kyo_uring_prep_nopMH.invokeExact(errnoSeg, sqeSeg)
        finally scratch.reset(mark)
    end kyo_uring_prep_nop

    /**
     * data is handed to native code unchanged as a JAVA_LONG; no conversion or check happens on
     * the JVM side.
     */
    def kyo_uring_sqe_set_data64(sqe: Ffi.Handle[IoUringSqe], data: Long)(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg   = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_sqe_set_data64"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_sqe_set_data64"
            )
            IoUringBindingsImpl.kyo_uring_sqe_set_data64MH.invokeExact(errnoSeg, sqeSeg, data)
        finally scratch.reset(mark)
    end kyo_uring_sqe_set_data64

    /**
     * Runs the wait through BlockingBridge.run, so this method returns a Fiber.Unsafe for the Int
     * result instead of the Int itself. cqePtr is passed by address rather than by its contents,
     * and timeoutNs goes across as a Long.
     */
    def kyo_uring_wait_cqe_timeout(ring: Buffer[Byte], cqePtr: Buffer[Long], timeoutNs: Long)(using
        AllowUnsafe
    ): Fiber.Unsafe[Int, Any] =
        BlockingBridge.run {
            // The scratch is looked up inside the block, so the mark, allocation and reset all
            // happen wherever BlockingBridge.run executes the block, not in the code that called
            // this method.
            val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                val ringSeg   = FfiUnsafe.expect(
                    ring.raw,
                    classOf[java.lang.foreign.MemorySegment],
                    "MemorySegment on JVM",
                    "kyo.net.internal.posix.IoUringBindings",
                    "kyo_uring_wait_cqe_timeout"
                )
                val cqePtrSeg = FfiUnsafe.expect(
                    cqePtr.raw,
                    classOf[java.lang.foreign.MemorySegment],
                    "MemorySegment on JVM",
                    "kyo.net.internal.posix.IoUringBindings",
                    "kyo_uring_wait_cqe_timeout"
                )
                val errnoSeg  = scratch.alloc(
                    IoUringBindingsImpl.captureLayout.byteSize,
                    IoUringBindingsImpl.captureLayout.byteAlignment,
                    "kyo.net.internal.posix.IoUringBindings",
                    "kyo_uring_wait_cqe_timeout"
                )
                // This Int is the value the block produces for BlockingBridge.run.
                IoUringBindingsImpl.kyo_uring_wait_cqe_timeoutMH.invokeExact(errnoSeg, ringSeg, cqePtrSeg, timeoutNs): Int
            finally scratch.reset(mark)
            end try
        }

    /**
     * Same wrapping and argument handling as kyo_uring_wait_cqe_timeout; only the native symbol
     * differs.
     */
    def kyo_uring_submit_and_wait_timeout(ring: Buffer[Byte], cqePtr: Buffer[Long], timeoutNs: Long)(using
        AllowUnsafe
    ): Fiber.Unsafe[Int, Any] =
        BlockingBridge.run {
            val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
            val mark    = scratch.mark()
            try
                val ringSeg   = FfiUnsafe.expect(
                    ring.raw,
                    classOf[java.lang.foreign.MemorySegment],
                    "MemorySegment on JVM",
                    "kyo.net.internal.posix.IoUringBindings",
                    "kyo_uring_submit_and_wait_timeout"
                )
                val cqePtrSeg = FfiUnsafe.expect(
                    cqePtr.raw,
                    classOf[java.lang.foreign.MemorySegment],
                    "MemorySegment on JVM",
                    "kyo.net.internal.posix.IoUringBindings",
                    "kyo_uring_submit_and_wait_timeout"
                )
                val errnoSeg  = scratch.alloc(
                    IoUringBindingsImpl.captureLayout.byteSize,
                    IoUringBindingsImpl.captureLayout.byteAlignment,
                    "kyo.net.internal.posix.IoUringBindings",
                    "kyo_uring_submit_and_wait_timeout"
                )
                IoUringBindingsImpl.kyo_uring_submit_and_wait_timeoutMH.invokeExact(errnoSeg, ringSeg, cqePtrSeg, timeoutNs): Int
            finally scratch.reset(mark)
            end try
        }

    /**
     * No arguments besides the errno slot; the native Int is returned as is.
     */
    def kyo_uring_kernel_version()(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_kernel_version"
            )
            IoUringBindingsImpl.kyo_uring_kernel_versionMH.invokeExact(errnoSeg): Int
        finally scratch.reset(mark)
    end kyo_uring_kernel_version

    /**
     * Reads an Int from the native side for the given ring, passed by address.
     */
    def kyo_uring_get_features(ring: Buffer[Byte])(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val ringSeg  = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_get_features"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_get_features"
            )
            IoUringBindingsImpl.kyo_uring_get_featuresMH.invokeExact(errnoSeg, ringSeg): Int
        finally scratch.reset(mark)
    end kyo_uring_get_features

    /**
     * Same argument shape and descriptor as kyo_uring_prep_accept, down to addrlen being passed by
     * address.
     */
    def kyo_uring_prep_multishot_accept(sqe: Ffi.Handle[IoUringSqe], fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int], flags: Int)(using
        AllowUnsafe
    ): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val sqeSeg     = FfiUnsafe.expect(
                Ffi.unwrapHandle(sqe),
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_multishot_accept"
            )
            val addrSeg    = FfiUnsafe.expect(
                addr.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_multishot_accept"
            )
            val addrlenSeg = FfiUnsafe.expect(
                addrlen.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_multishot_accept"
            )
            val errnoSeg   = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_prep_multishot_accept"
            )
            IoUringBindingsImpl.kyo_uring_prep_multishot_acceptMH.invokeExact(errnoSeg, sqeSeg, fd, addrSeg, addrlenSeg, flags)
        finally scratch.reset(mark)
    end kyo_uring_prep_multishot_accept

    /**
     * cqe is a raw Long, not a Buffer or Handle, so no segment is unwrapped; the descriptor passes
     * it as JAVA_LONG.
     */
    def kyo_uring_cqe_get_flags(cqe: Long)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_cqe_get_flags"
            )
            IoUringBindingsImpl.kyo_uring_cqe_get_flagsMH.invokeExact(errnoSeg, cqe): Int
        finally scratch.reset(mark)
    end kyo_uring_cqe_get_flags

    /**
     * The flag value comes from the native library at run time; no constant for it appears on the
     * JVM side.
     */
    def kyo_uring_recv_multishot_flag()(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_recv_multishot_flag"
            )
            IoUringBindingsImpl.kyo_uring_recv_multishot_flagMH.invokeExact(errnoSeg): Int
        finally scratch.reset(mark)
    end kyo_uring_recv_multishot_flag

    /**
     * Unlike the two wait methods, this one calls native code directly in the calling code and
     * returns the Int at once.
     */
    def kyo_uring_peek_cqe(ring: Buffer[Byte], cqePtr: Buffer[Long])(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val ringSeg   = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_peek_cqe"
            )
            val cqePtrSeg = FfiUnsafe.expect(
                cqePtr.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_peek_cqe"
            )
            val errnoSeg  = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_peek_cqe"
            )
            IoUringBindingsImpl.kyo_uring_peek_cqeMH.invokeExact(errnoSeg, ringSeg, cqePtrSeg): Int
        finally scratch.reset(mark)
    end kyo_uring_peek_cqe

    /**
     * The only handle with JAVA_LONG on both sides: a Long cqe in and a Long result out.
     */
    def kyo_uring_cqe_get_data64(cqe: Long)(using AllowUnsafe): Long =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_cqe_get_data64"
            )
            IoUringBindingsImpl.kyo_uring_cqe_get_data64MH.invokeExact(errnoSeg, cqe): Long
        finally scratch.reset(mark)
    end kyo_uring_cqe_get_data64

    /**
     * Returns the native Int for the given cqe value unchanged.
     */
    def kyo_uring_cqe_res(cqe: Long)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_cqe_res"
            )
            IoUringBindingsImpl.kyo_uring_cqe_resMH.invokeExact(errnoSeg, cqe): Int
        finally scratch.reset(mark)
    end kyo_uring_cqe_res

    /**
     * Takes both the ring, by address, and the cqe, as a Long; nothing comes back.
     */
    def kyo_uring_cqe_seen(ring: Buffer[Byte], cqe: Long)(using AllowUnsafe): Unit =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val ringSeg  = FfiUnsafe.expect(
                ring.raw,
                classOf[java.lang.foreign.MemorySegment],
                "MemorySegment on JVM",
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_cqe_seen"
            )
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_cqe_seen"
            )
            IoUringBindingsImpl.kyo_uring_cqe_seenMH.invokeExact(errnoSeg, ringSeg, cqe)
        finally scratch.reset(mark)
    end kyo_uring_cqe_seen

    /**
     * initval and flags cross as two Ints in that order, and the native Int is returned as is.
     */
    def kyo_uring_eventfd_create(initval: Int, flags: Int)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_eventfd_create"
            )
            IoUringBindingsImpl.kyo_uring_eventfd_createMH.invokeExact(errnoSeg, initval, flags): Int
        finally scratch.reset(mark)
    end kyo_uring_eventfd_create

    /**
     * This and the two methods after it take only a file descriptor and pass the native Int back
     * unchanged.
     */
    def kyo_uring_eventfd_write(fd: Int)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_eventfd_write"
            )
            IoUringBindingsImpl.kyo_uring_eventfd_writeMH.invokeExact(errnoSeg, fd): Int
        finally scratch.reset(mark)
    end kyo_uring_eventfd_write

    def kyo_uring_eventfd_read(fd: Int)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_eventfd_read"
            )
            IoUringBindingsImpl.kyo_uring_eventfd_readMH.invokeExact(errnoSeg, fd): Int
        finally scratch.reset(mark)
    end kyo_uring_eventfd_read

    def kyo_uring_eventfd_close(fd: Int)(using AllowUnsafe): Int =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_eventfd_close"
            )
            IoUringBindingsImpl.kyo_uring_eventfd_closeMH.invokeExact(errnoSeg, fd): Int
        finally scratch.reset(mark)
    end kyo_uring_eventfd_close

    /**
     * Converts the native Int into a Boolean rather than returning it.
     */
    def kyo_uring_probe_available(depth: Int)(using AllowUnsafe): Boolean =
        val scratch = Scratch.currentFor("kyo.net.internal.posix.IoUringBindings", Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                IoUringBindingsImpl.captureLayout.byteSize,
                IoUringBindingsImpl.captureLayout.byteAlignment,
                "kyo.net.internal.posix.IoUringBindings",
                "kyo_uring_probe_available"
            )
            val retVal   = IoUringBindingsImpl.kyo_uring_probe_availableMH.invokeExact(errnoSeg, depth): Int
            // 0 gives false and any other value gives true, so 1 and -1 both read as true.
            retVal != 0
        finally scratch.reset(mark)
    end kyo_uring_probe_available

end IoUringBindingsImpl

/**
 * Holds everything shared by all instances: the loaded library, the linker, the capture option and
 * layout, and one downcall handle per native symbol. Fields initialise top to bottom on first
 * access, so each handle is built only after lib, linker and capture exist.
 */
object IoUringBindingsImpl:
    import java.lang.foreign.FunctionDescriptor
    import java.lang.foreign.Linker
    import java.lang.foreign.ValueLayout

    // Runs first in the initialiser; if it throws, the library is never loaded and no handle is
    // built.
    AbiCheck.verify(1, "kyo.net.internal.posix.IoUringBindings")

    // No-op; calling it forces this object (library and handles) to initialise.
    private def loaded(): Unit = ()

    /**
     * Every handle below looks up its symbol here with find(...).orElseThrow, so a single missing
     * export makes initialisation of the whole object fail.
     */
    private val lib                        = NativeLoader.load("kyonet_posix_uring")
    /**
     * The platform's native linker, which turns each symbol and descriptor pair into a
     * MethodHandle.
     */
    private val linker                     = Linker.nativeLinker()
    /**
     * Shared by every handle below; the call sites always pass errnoSeg first, so a handle built
     * without it would no longer match its invokeExact call.
     */
    private val capture                    = Linker.Option.captureCallState("errno")
    /**
     * Its byteSize and byteAlignment size every errnoSeg allocation in the class.
     */
    private val captureLayout              = Linker.Option.captureStateLayout()
    /**
     * The Scala method is io_uring_queue_init but the symbol looked up is kyo_uring_queue_init,
     * and the exit and submit handles follow the same pattern. The descriptor lists the Int
     * return, then the entries Int, the ring address and the flags Int.
     */
    private val io_uring_queue_initMH      = linker.downcallHandle(
        lib.find("kyo_uring_queue_init").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
        capture
    )
    private val io_uring_queue_exitMH      = linker.downcallHandle(
        lib.find("kyo_uring_queue_exit").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
        capture
    )
    private val io_uring_submitMH          = linker.downcallHandle(
        lib.find("kyo_uring_submit").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
        capture
    )
    private val kyo_uring_sizeofMH         = linker.downcallHandle(
        lib.find("kyo_uring_sizeof").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_LONG),
        capture
    )
    /**
     * ADDRESS in and out: the ring pointer goes in, and kyo_uring_get_sqe tests the returned
     * pointer against 0.
     */
    private val kyo_uring_get_sqeMH        = linker.downcallHandle(
        lib.find("kyo_uring_get_sqe").orElseThrow,
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
        capture
    )
    /**
     * After the Int return come the sqe address, fd Int, buffer address, byte count Int and offset
     * Long; kyo_uring_prep_read's invokeExact arguments must keep exactly that order.
     */
    private val kyo_uring_prep_readMH      = linker.downcallHandle(
        lib.find("kyo_uring_prep_read").orElseThrow,
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_LONG
        ),
        capture
    )
    private val kyo_uring_prep_writeMH     = linker.downcallHandle(
        lib.find("kyo_uring_prep_write").orElseThrow,
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_LONG
        ),
        capture
    )
    /**
     * Differs from the read and write descriptors in its last two slots, a Long length then Int
     * flags, so recv and send call sites cannot reuse the read and write argument order.
     */
    private val kyo_uring_prep_recvMH      = linker.downcallHandle(
        lib.find("kyo_uring_prep_recv").orElseThrow,
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT
        ),
        capture
    )
    private val kyo_uring_prep_sendMH      = linker.downcallHandle(
        lib.find("kyo_uring_prep_send").orElseThrow,
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT
        ),
        capture
    )
    /**
     * Void return, with two address parameters after the fd, one for the address buffer and one
     * for its length.
     */
    private val kyo_uring_prep_acceptMH    = linker.downcallHandle(
        lib.find("kyo_uring_prep_accept").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
        capture
    )
    /**
     * The length is a by-value JAVA_INT here, unlike the address-passed length in the accept
     * descriptors.
     */
    private val kyo_uring_prep_connectMH   = linker.downcallHandle(
        lib.find("kyo_uring_prep_connect").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
        capture
    )
    /**
     * The sqe address, a Long and an Int, with no result.
     */
    private val kyo_uring_prep_cancel64MH  = linker.downcallHandle(
        lib.find("kyo_uring_prep_cancel64").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_prep_poll_multishotMH = linker.downcallHandle(
        lib.find("kyo_uring_prep_poll_multishot").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )
    /**
     * One JAVA_INT fd in and one JAVA_INT out, with no pointers involved.
     */
    private val kyo_uring_poll_peer_closedMH = linker.downcallHandle(
        lib.find("kyo_uring_poll_peer_closed").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_prep_nopMH       = linker.downcallHandle(
        lib.find("kyo_uring_prep_nop").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
        capture
    )
    private val kyo_uring_sqe_set_data64MH = linker.downcallHandle(
        lib.find("kyo_uring_sqe_set_data64").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
        capture
    )
    /**
     * Same descriptor as the submit_and_wait handle below: ring address, cqePtr address, then the
     * Long timeout, returning Int.
     */
    private val kyo_uring_wait_cqe_timeoutMH = linker.downcallHandle(
        lib.find("kyo_uring_wait_cqe_timeout").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
        capture
    )
    private val kyo_uring_submit_and_wait_timeoutMH = linker.downcallHandle(
        lib.find("kyo_uring_submit_and_wait_timeout").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
        capture
    )
    private val kyo_uring_kernel_versionMH       = linker.downcallHandle(
        lib.find("kyo_uring_kernel_version").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_get_featuresMH         = linker.downcallHandle(
        lib.find("kyo_uring_get_features").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
        capture
    )
    private val kyo_uring_prep_multishot_acceptMH = linker.downcallHandle(
        lib.find("kyo_uring_prep_multishot_accept").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
        capture
    )
    /**
     * The cqe parameter is a JAVA_LONG rather than ADDRESS, so the cqe accessors take a plain Long
     * and no segment conversion happens; the get_data64, res and seen descriptors treat it the
     * same way.
     */
    private val kyo_uring_cqe_get_flagsMH        = linker.downcallHandle(
        lib.find("kyo_uring_cqe_get_flags").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG),
        capture
    )
    private val kyo_uring_recv_multishot_flagMH  = linker.downcallHandle(
        lib.find("kyo_uring_recv_multishot_flag").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_peek_cqeMH             = linker.downcallHandle(
        lib.find("kyo_uring_peek_cqe").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
        capture
    )
    private val kyo_uring_cqe_get_data64MH       = linker.downcallHandle(
        lib.find("kyo_uring_cqe_get_data64").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG),
        capture
    )
    private val kyo_uring_cqe_resMH              = linker.downcallHandle(
        lib.find("kyo_uring_cqe_res").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG),
        capture
    )
    private val kyo_uring_cqe_seenMH             = linker.downcallHandle(
        lib.find("kyo_uring_cqe_seen").orElseThrow,
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
        capture
    )
    /**
     * Two Int parameters, initval then flags, and an Int result.
     */
    private val kyo_uring_eventfd_createMH       = linker.downcallHandle(
        lib.find("kyo_uring_eventfd_create").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_eventfd_writeMH        = linker.downcallHandle(
        lib.find("kyo_uring_eventfd_write").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_eventfd_readMH         = linker.downcallHandle(
        lib.find("kyo_uring_eventfd_read").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )
    private val kyo_uring_eventfd_closeMH        = linker.downcallHandle(
        lib.find("kyo_uring_eventfd_close").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )
    /**
     * Returns JAVA_INT, which kyo_uring_probe_available turns into a Boolean.
     */
    private val kyo_uring_probe_availableMH      = linker.downcallHandle(
        lib.find("kyo_uring_probe_available").orElseThrow,
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        capture
    )

end IoUringBindingsImpl
