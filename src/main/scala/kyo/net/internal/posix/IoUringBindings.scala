/*
 * Declares the native io_uring calls, in the order the tests and the example drive them. A caller
 * allocates kyo_uring_sizeof() bytes, sets them up with io_uring_queue_init and releases them with
 * io_uring_queue_exit. A request takes an entry from kyo_uring_get_sqe, is filled by one prep
 * call, tagged with kyo_uring_sqe_set_data64 and submitted. Its completion comes back as an
 * address that a wait or peek writes into a one-element Long buffer. It is read through the cqe
 * accessors and then handed to kyo_uring_cqe_seen.
 */
package kyo.net.internal.posix

import kyo.*
import kyo.ffi.Buffer
import kyo.ffi.Ffi

/** A submission queue entry of an io_uring ring; only its handle is seen. */
sealed trait IoUringSqe

/**
 * io_uring over the native library libkyonet_posix_uring. The ring lives in a Buffer of
 * kyo_uring_sizeof() bytes; a completion is passed around as its address, a Long.
 */
trait IoUringBindings:
    def io_uring_queue_init(entries: Int, ring: Buffer[Byte], flags: Int)(using AllowUnsafe): Int
    def io_uring_queue_exit(ring: Buffer[Byte])(using AllowUnsafe): Unit
    def io_uring_submit(ring: Buffer[Byte])(using AllowUnsafe): Int
    def kyo_uring_sizeof()(using AllowUnsafe): Long
    /**
     * Absent once every entry has been taken without a submit: a 4-entry ring gives 4 handles and
     * then Absent.
     */
    def kyo_uring_get_sqe(ring: Buffer[Byte])(using AllowUnsafe): Maybe[Ffi.Handle[IoUringSqe]]
    def kyo_uring_prep_read(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], nbytes: Int, offset: Long)(using AllowUnsafe): Int
    def kyo_uring_prep_write(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], nbytes: Int, offset: Long)(using AllowUnsafe): Int
    def kyo_uring_prep_recv(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Int
    def kyo_uring_prep_send(sqe: Ffi.Handle[IoUringSqe], fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Int
    def kyo_uring_prep_accept(sqe: Ffi.Handle[IoUringSqe], fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int], flags: Int)(using
        AllowUnsafe
    ): Unit
    def kyo_uring_prep_connect(sqe: Ffi.Handle[IoUringSqe], fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Unit
    def kyo_uring_prep_cancel64(sqe: Ffi.Handle[IoUringSqe], userData: Long, flags: Int)(using AllowUnsafe): Unit
    def kyo_uring_prep_poll_multishot(sqe: Ffi.Handle[IoUringSqe], fd: Int, pollMask: Int)(using AllowUnsafe): Unit
    def kyo_uring_poll_peer_closed(fd: Int)(using AllowUnsafe): Int
    def kyo_uring_prep_nop(sqe: Ffi.Handle[IoUringSqe])(using AllowUnsafe): Unit
    def kyo_uring_sqe_set_data64(sqe: Ffi.Handle[IoUringSqe], data: Long)(using AllowUnsafe): Unit
    /**
     * Completes with 0 after writing a completion address to cqePtr(0), or with a negative result
     * when timeoutNs passes with nothing to reap.
     */
    def kyo_uring_wait_cqe_timeout(ring: Buffer[Byte], cqePtr: Buffer[Long], timeoutNs: Long)(using AllowUnsafe): Fiber.Unsafe[Int, Any]
    def kyo_uring_submit_and_wait_timeout(ring: Buffer[Byte], cqePtr: Buffer[Long], timeoutNs: Long)(using
        AllowUnsafe
    ): Fiber.Unsafe[Int, Any]
    /**
     * Packed as major << 16 | minor << 8, which the tests compare against the os.version property.
     */
    def kyo_uring_kernel_version()(using AllowUnsafe): Int
    def kyo_uring_get_features(ring: Buffer[Byte])(using AllowUnsafe): Int
    def kyo_uring_prep_multishot_accept(sqe: Ffi.Handle[IoUringSqe], fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int], flags: Int)(using
        AllowUnsafe
    ): Unit
    def kyo_uring_cqe_get_flags(cqe: Long)(using AllowUnsafe): Int
    def kyo_uring_recv_multishot_flag()(using AllowUnsafe): Int
    /**
     * Returns at once: 0 with an address in cqePtr(0), or -11 when no completion is ready.
     */
    def kyo_uring_peek_cqe(ring: Buffer[Byte], cqePtr: Buffer[Long])(using AllowUnsafe): Int
    def kyo_uring_cqe_get_data64(cqe: Long)(using AllowUnsafe): Long
    def kyo_uring_cqe_res(cqe: Long)(using AllowUnsafe): Int
    def kyo_uring_cqe_seen(ring: Buffer[Byte], cqe: Long)(using AllowUnsafe): Unit
    def kyo_uring_eventfd_create(initval: Int, flags: Int)(using AllowUnsafe): Int
    def kyo_uring_eventfd_write(fd: Int)(using AllowUnsafe): Int
    /**
     * Returns the counter, e.g. 2 after two writes, or -11 when it is zero on a non-blocking
     * eventfd.
     */
    def kyo_uring_eventfd_read(fd: Int)(using AllowUnsafe): Int
    def kyo_uring_eventfd_close(fd: Int)(using AllowUnsafe): Int
    def kyo_uring_probe_available(depth: Int)(using AllowUnsafe): Boolean
end IoUringBindings
