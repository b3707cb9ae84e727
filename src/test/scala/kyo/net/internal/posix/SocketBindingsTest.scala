/*
 * Checks the socket bindings over loopback. It covers a two-round exchange through the blocking
 * calls and the *Now calls on non-blocking sockets. It also queries options, names and stat on a
 * connected socket and checks end of stream after a write shutdown. The last test checks the
 * failure convention: the other calls fold errors into -errno, while close and shutdown return -1.
 */
package kyo.net.internal.posix

import kyo.AllowUnsafe.permit
import kyo.ffi.Buffer
import kyo.net.internal.posix.Loopback.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(30)
class SocketBindingsTest:
    val sockets: SocketBindings = SocketBindingsImpl()

    @Test def listenAndExchangeTwoMessagesEachWay(): Unit =
        val (client, server) = connectedPair(sockets)
        for (out, back) <- Seq("ping over loopback" -> "pong", "second" -> "second reply, longer") do
            // Each round sends from the client, receives at the server, replies, and reads the
            // reply at the client, using 64-byte buffers.
            assertEquals(out.length.toLong, sockets.send(client, bytes(out), out.length, 0).block())
            val atServer = Buffer.alloc[Byte](64)
            val got      = sockets.recv(server, atServer, 64, 0).block()
            assertEquals(out, text(atServer, got))
            assertEquals(back.length.toLong, sockets.send(server, bytes(back), back.length, 0).block())
            val atClient = Buffer.alloc[Byte](64)
            val read     = sockets.read(client, atClient, 64).block()
            assertEquals(back, text(atClient, read))
        end for
        assertEquals(0, sockets.close(client).block())
        assertEquals(0, sockets.close(server).block())
    end listenAndExchangeTwoMessagesEachWay

    @Test def nonBlockingCallsFoldWouldBlock(): Unit =
        val (lfd, port) = listener(sockets, SOCK_NONBLOCK)
        val peer        = Buffer.alloc[Byte](SOCK_ADDR_LEN)
        // No client has connected yet, so the non-blocking accept returns -11.
        assertEquals(-11, sockets.acceptNow(lfd, peer, int(SOCK_ADDR_LEN)))
        val client = sockets.socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK, 0)
        // A non-blocking connect reports that it is still in progress instead of returning 0.
        assertEquals(-115, sockets.connectNow(client, sockaddr(port), SOCK_ADDR_LEN))
        var server = -11
        // Polls every 5 ms until the connection reaches the listener, and the class timeout bounds
        // the loop.
        while server == -11 do
            Thread.sleep(5)
            server = sockets.acceptNow(lfd, peer, int(SOCK_ADDR_LEN))
        assertTrue(server >= 0, s"acceptNow: $server")
        val buf = Buffer.alloc[Byte](8)
        // Nothing has been sent yet, so the client's receive would block.
        assertEquals(-11L, sockets.recvNow(client, buf, 8, 0))
        assertEquals(3L, sockets.sendNow(server, bytes("now"), 3, 0))
        assertEquals(3L, sockets.recvNow(client, buf, 8, 0))
        assertEquals("now", text(buf, 3))
        Seq(client, server, lfd).foreach(sockets.close(_).block())
    end nonBlockingCallsFoldWouldBlock

    @Test def inspectConnectedSocket(): Unit =
        val (lfd, port) = listener(sockets)
        val client      = sockets.socket(AF_INET, SOCK_STREAM, 0)
        assertEquals(0, sockets.connect(client, sockaddr(port), SOCK_ADDR_LEN).block())
        val optval = Buffer.alloc[Byte](4)
        val optlen = int(4)
        assertEquals(0, sockets.getsockopt(client, SOL_SOCKET, 3 /* SO_TYPE */, optval, optlen))
        // SO_TYPE reads back SOCK_STREAM, with the length left at 4.
        assertEquals((SOCK_STREAM, 4), (optval(0).toInt, optlen(0)))
        assertEquals(0, sockets.getsockopt(client, SOL_SOCKET, 4 /* SO_ERROR */, optval, optlen))
        // An SO_ERROR of 0 means the connect left no pending error.
        assertEquals(0, optval(0))
        val peer    = Buffer.alloc[Byte](SOCK_ADDR_LEN)
        val peerLen = int(SOCK_ADDR_LEN)
        assertEquals(0, sockets.getpeername(client, peer, peerLen))
        assertEquals((port, 127, 1, SOCK_ADDR_LEN), (portOf(peer), peer(4).toInt, peer(7).toInt, peerLen(0)))
        val stat       = Buffer.alloc[Byte](256)
        assertEquals(0, sockets.fstat(client, stat))
        // st_mode sits at offset 16 of the stat buffer on aarch64 and at 24 otherwise. Its second
        // byte holds the file-type bits, so shifting that byte by 8 puts them back in place.
        val modeOffset = if System.getProperty("os.arch") == "aarch64" then 16 else 24
        val mode       = (stat(modeOffset + 1) & 0xff) << 8
        assertEquals(0xc000, mode & 0xf000, "st_mode is a socket")
        Seq(client, lfd).foreach(sockets.close(_).block())
    end inspectConnectedSocket

    @Test def shutdownWriteIsSeenAsEndOfStream(): Unit =
        val (client, server) = connectedPair(sockets)
        assertEquals(0, sockets.shutdown(client, 1 /* SHUT_WR */ ))
        // recv returns 0 once the peer has shut down its writing side.
        assertEquals(0L, sockets.recv(server, Buffer.alloc[Byte](8), 8, 0).block())
        Seq(client, server).foreach(sockets.close(_).block())

    @Test def failuresFoldErrnoButCloseAndShutdownStayRaw(): Unit =
        val (lfd, port) = listener(sockets)
        val second      = sockets.socket(AF_INET, SOCK_STREAM, 0)
        // Binding a second socket fails because the listener still holds the port.
        assertEquals(-98, sockets.bind(second, sockaddr(port), SOCK_ADDR_LEN))
        assertEquals(0, sockets.close(lfd).block())
        // Once the listener is closed, connecting to its port is refused.
        assertEquals(-111, sockets.connect(second, sockaddr(port), SOCK_ADDR_LEN).block())
        assertEquals(0, sockets.close(second).block())
        // second is already closed, so listen and recvNow fail with a folded negative code.
        assertEquals(-9, sockets.listen(second, 1))
        assertEquals(-9L, sockets.recvNow(second, Buffer.alloc[Byte](1), 1, 0))
        // close and shutdown on the same closed descriptor return libc's raw -1 instead.
        assertEquals(-1, sockets.close(second).block())
        assertEquals(-1, sockets.shutdown(second, 1))
    end failuresFoldErrnoButCloseAndShutdownStayRaw
end SocketBindingsTest
