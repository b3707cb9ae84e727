/*
 * Holds Linux constants and the IPv4 loopback helpers that the socket and io_uring tests share.
 * sockaddr and portOf write and read the 16-byte address, bytes and text move UTF-8 between
 * strings and native buffers, and int wraps one value as a native length. listener and
 * connectedPair build on these and assert each step, so a setup failure fails the calling test at
 * the step that broke.
 */
package kyo.net.internal.posix

import kyo.AllowUnsafe.permit
import kyo.ffi.Buffer
import org.junit.jupiter.api.Assertions.*

/** Linux constants and IPv4 loopback helpers shared by the binding tests. */
object Loopback:
    val AF_INET       = 2
    val SOCK_STREAM   = 1
    val SOCK_NONBLOCK = 0x800
    val SOL_SOCKET    = 1
    val SO_REUSEADDR  = 2
    val SOCK_ADDR_LEN = 16

    /** A sockaddr_in for 127.0.0.1 and port. */
    def sockaddr(port: Int): Buffer[Byte] =
        val addr = Buffer.alloc[Byte](SOCK_ADDR_LEN)
        addr(0) = AF_INET.toByte
        addr(2) = (port >> 8).toByte
        addr(3) = port.toByte
        addr(4) = 127
        addr(7) = 1
        addr
    end sockaddr

    /**
     * Masking with 0xff undoes Byte's sign, so bytes 0x9C and 0x40 give (156 << 8) | 64 = 40000.
     */
    def portOf(addr: Buffer[Byte]): Int = ((addr(2) & 0xff) << 8) | (addr(3) & 0xff)

    def bytes(text: String): Buffer[Byte] =
        val data = text.getBytes("UTF-8")
        // Allocates at least one byte, even for empty text.
        val buf  = Buffer.alloc[Byte](math.max(data.length, 1))
        for i <- data.indices do buf(i) = data(i)
        buf
    end bytes

    def text(buf: Buffer[Byte], length: Long): String =
        String(Array.tabulate(length.toInt)(buf(_)), "UTF-8")

    def int(value: Int): Buffer[Int] =
        val buf = Buffer.alloc[Int](1)
        buf(0) = value
        buf

    /** A listening socket on 127.0.0.1 at a port the kernel picks: (fd, port). */
    def listener(sockets: SocketBindings, typeFlags: Int = 0): (Int, Int) =
        val fd = sockets.socket(AF_INET, SOCK_STREAM | typeFlags, 0)
        assertTrue(fd >= 0, s"socket: $fd")
        val one = Buffer.alloc[Byte](4)
        one(0) = 1
        // SO_REUSEADDR is set before bind, passed as a 4-byte value with 1 in byte 0.
        assertEquals(0, sockets.setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, one, 4))
        assertEquals(0, sockets.bind(fd, sockaddr(0), SOCK_ADDR_LEN))
        assertEquals(0, sockets.listen(fd, 16))
        val bound = Buffer.alloc[Byte](SOCK_ADDR_LEN)
        assertEquals(0, sockets.getsockname(fd, bound, int(SOCK_ADDR_LEN)))
        (fd, portOf(bound))
    end listener

    /** A connected pair over loopback through the blocking calls: (client, server). */
    def connectedPair(sockets: SocketBindings): (Int, Int) =
        val (lfd, port) = listener(sockets)
        val client      = sockets.socket(AF_INET, SOCK_STREAM, 0)
        val connecting  = sockets.connect(client, sockaddr(port), SOCK_ADDR_LEN)
        val server      = sockets.accept(lfd, Buffer.alloc[Byte](SOCK_ADDR_LEN), int(SOCK_ADDR_LEN)).block()
        assertEquals(0, connecting.block())
        assertTrue(server >= 0, s"accept: $server")
        // Only the listener is closed, and the accepted server socket stays open for the caller.
        sockets.close(lfd).block()
        (client, server)
    end connectedPair
end Loopback
