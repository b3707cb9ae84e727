/*
 * Declares the libc socket calls in two shapes. connect, accept, recv, send, read and close return
 * a fiber that is awaited with block(). Each *Now call makes the same call at once, so on a
 * non-blocking socket it returns -11 instead of waiting. socket, bind, listen, the option and name
 * calls and fstat return their result directly.
 */
package kyo.net.internal.posix

import kyo.*
import kyo.ffi.Buffer
import kyo.ffi.Ffi

/**
 * POSIX socket calls over libc. A failed call gives -errno (-11 for a would-block); close and
 * shutdown give libc's raw result. The blocking calls return a fiber that completes with it.
 */
trait SocketBindings:
    def connect(fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Int], Any]
    def accept(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Int], Any]
    def recv(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Long], Any]
    def send(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Long], Any]
    def read(fd: Int, buf: Buffer[Byte], count: Long)(using AllowUnsafe): Fiber.Unsafe[Ffi.Outcome[Long], Any]
    def close(fd: Int)(using AllowUnsafe): Fiber.Unsafe[Int, Any]

    /**
     * For sockets opened with SOCK_NONBLOCK: a connectNow that is still in progress returns a
     * negative code rather than 0, as the tests check.
     */
    def sendNow(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Ffi.Outcome[Long]
    def recvNow(fd: Int, buf: Buffer[Byte], len: Long, flags: Int)(using AllowUnsafe): Ffi.Outcome[Long]
    def acceptNow(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int]
    def connectNow(fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Ffi.Outcome[Int]

    def socket(domain: Int, `type`: Int, protocol: Int)(using AllowUnsafe): Ffi.Outcome[Int]
    def bind(fd: Int, addr: Buffer[Byte], addrlen: Int)(using AllowUnsafe): Ffi.Outcome[Int]
    def listen(fd: Int, backlog: Int)(using AllowUnsafe): Ffi.Outcome[Int]
    def setsockopt(fd: Int, level: Int, optname: Int, optval: Buffer[Byte], optlen: Int)(using AllowUnsafe): Ffi.Outcome[Int]
    def getsockopt(fd: Int, level: Int, optname: Int, optval: Buffer[Byte], optlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int]
    def getsockname(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int]
    def getpeername(fd: Int, addr: Buffer[Byte], addrlen: Buffer[Int])(using AllowUnsafe): Ffi.Outcome[Int]
    def fstat(fd: Int, buf: Buffer[Byte])(using AllowUnsafe): Ffi.Outcome[Int]
    /**
     * Returns 0, or -1 on failure rather than -errno, the same as close.
     */
    def shutdown(fd: Int, how: Int)(using AllowUnsafe): Int
end SocketBindings
