/*
 * Exercises each io_uring binding against the running kernel, using the socket bindings for
 * descriptors. withRing sets up a ring of the given size around a test body and tears it down in a
 * finally. prep, take, reap and reapAll take an entry, tag it, and read a completion back as
 * (userData, res, flags). Completions can arrive in any order, so tests that submit two requests
 * compare them by tag through reapAll's map. Tests close the descriptors they open.
 */
package kyo.net.internal.posix

import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.*
import kyo.AllowUnsafe.permit
import kyo.Maybe
import kyo.ffi.Buffer
import kyo.ffi.Ffi
import kyo.net.internal.posix.Loopback.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * Each test gets 30 seconds, so a blocked call fails its test instead of hanging the run.
 */
@Timeout(30)
class IoUringBindingsTest:
    val uring: IoUringBindings   = IoUringBindingsImpl()
    val sockets: SocketBindings  = SocketBindingsImpl()
    val more                     = 2 // IORING_CQE_F_MORE

    def withRing(entries: Int)(body: Buffer[Byte] => Unit): Unit =
        val ring = Buffer.alloc[Byte](uring.kyo_uring_sizeof().toInt)
        // Any result other than 0 fails before body runs, so there is no ring for the finally to
        // tear down.
        assertEquals(0, uring.io_uring_queue_init(entries, ring, 0))
        try body(ring)
        finally uring.io_uring_queue_exit(ring)
    end withRing

    /** Takes an SQE, prepares it and tags it with userData. */
    def prep(ring: Buffer[Byte], userData: Long)(prepare: Ffi.Handle[IoUringSqe] => Unit): Unit =
        uring.kyo_uring_get_sqe(ring) match
            case Maybe.Present(sqe) =>
                prepare(sqe)
                uring.kyo_uring_sqe_set_data64(sqe, userData)
            case Maybe.Absent => fail("submission queue full")

    /** The completion that the address in slot names, as (userData, res, flags), marked seen. */
    def take(ring: Buffer[Byte], slot: Buffer[Long]): (Long, Int, Int) =
        val cqe    = slot(0)
        // All three fields are read before cqe_seen hands the entry back to the ring.
        val result = (uring.kyo_uring_cqe_get_data64(cqe), uring.kyo_uring_cqe_res(cqe), uring.kyo_uring_cqe_get_flags(cqe))
        uring.kyo_uring_cqe_seen(ring, cqe)
        result

    def reap(ring: Buffer[Byte]): (Long, Int, Int) =
        val slot = Buffer.alloc[Long](1)
        // Waits 5 seconds, and a timeout's non-zero result fails the assertion.
        assertEquals(0, uring.kyo_uring_wait_cqe_timeout(ring, slot, 5_000_000_000L).block())
        take(ring, slot)

    /** Reaps n completions, as userData -> res. */
    def reapAll(ring: Buffer[Byte], n: Int): Map[Long, Int] =
        // Keys are tags, so a repeated tag would keep only one result.
        Seq.fill(n)(reap(ring)).map((data, res, _) => data -> res).toMap

    @Test def ringLifecycle(): Unit =
        // A depth of 8 is reported available and 0 is not.
        assertTrue(uring.kyo_uring_probe_available(8))
        assertFalse(uring.kyo_uring_probe_available(0))
        val version        = uring.kyo_uring_kernel_version()
        // Splits on dots and dashes and keeps the first two parts as major and minor, to match
        // bits 16-23 and 8-15 of the packed version.
        val Array(maj, min) = System.getProperty("os.version").split("[.-]").take(2).map(_.toInt)
        assertEquals((maj, min), (version >> 16, (version >> 8) & 0xff))
        withRing(8)(ring => assertTrue((uring.kyo_uring_get_features(ring) & 1) != 0, "IORING_FEAT_SINGLE_MMAP"))
    end ringLifecycle

    @Test def nopCarriesUserDataThroughWaitPeekAndSubmitAndWait(): Unit = withRing(8) { ring =>
        val slot = Buffer.alloc[Long](1)
        // A plain wait: the nop's tag comes back with res 0 and no flags.
        prep(ring, 41)(uring.kyo_uring_prep_nop)
        assertEquals(1, uring.io_uring_submit(ring))
        assertEquals((41L, 0, 0), reap(ring))
        prep(ring, 42)(uring.kyo_uring_prep_nop)
        assertEquals(1, uring.io_uring_submit(ring))
        // The test expects the nop to have completed by the time the peek runs, with no wait in
        // between.
        assertEquals(0, uring.kyo_uring_peek_cqe(ring, slot))
        assertEquals((42L, 0, 0), take(ring, slot))
        // The completion queue is now empty, so the peek returns -11 rather than waiting.
        assertEquals(-11, uring.kyo_uring_peek_cqe(ring, slot))
        prep(ring, 43)(uring.kyo_uring_prep_nop)
        // Submits and waits in one call, and 1 is the number of entries submitted.
        assertEquals(1, uring.kyo_uring_submit_and_wait_timeout(ring, slot, 1_000_000_000L).block())
        assertEquals((43L, 0, 0), take(ring, slot))
        // Nothing is pending, so a 20 ms wait ends in a timeout.
        assertEquals(-62, uring.kyo_uring_wait_cqe_timeout(ring, slot, 20_000_000L).block())
    }

    @Test def getSqeIsAbsentOnceTheQueueIsFull(): Unit = withRing(4) { ring =>
        // Five gets without a submit on a 4-entry ring, so only the fifth finds the queue full.
        val taken = Seq.fill(5)(uring.kyo_uring_get_sqe(ring))
        assertTrue(taken.take(4).forall(_.isInstanceOf[Maybe.Present[?]]))
        assertEquals(Maybe.Absent, taken(4))
    }

    @Test def echoThroughAcceptConnectSendAndRecv(): Unit = withRing(8) { ring =>
        val (lfd, port) = listener(sockets)
        val client      = sockets.socket(AF_INET, SOCK_STREAM, 0)
        val address     = sockaddr(port)
        val peer        = Buffer.alloc[Byte](SOCK_ADDR_LEN)
        val peerLen     = int(SOCK_ADDR_LEN)
        // Accept and connect are submitted together, and the accept completes only once the
        // connect reaches the listener.
        prep(ring, 1)(uring.kyo_uring_prep_accept(_, lfd, peer, peerLen, 0))
        prep(ring, 2)(uring.kyo_uring_prep_connect(_, client, address, SOCK_ADDR_LEN))
        assertEquals(2, uring.io_uring_submit(ring))
        val connected = reapAll(ring, 2)
        // Tag 2 (connect) gives 0 and tag 1 (accept) gives the new server descriptor.
        assertEquals(0, connected(2))
        val server = connected(1)
        assertTrue(server >= 0, s"accept: $server")
        // The accept filled the peer address, with 127 at byte 4 and the length kept at 16.
        assertEquals((127, SOCK_ADDR_LEN), (peer(4).toInt, peerLen(0)))
        val message  = "through the ring"
        val out      = bytes(message)
        val received = Buffer.alloc[Byte](64)
        // message.length equals its byte count here because the text is ASCII.
        prep(ring, 3)(uring.kyo_uring_prep_send(_, client, out, message.length, 0))
        prep(ring, 4)(uring.kyo_uring_prep_recv(_, server, received, 64, 0))
        assertEquals(2, uring.io_uring_submit(ring))
        val exchanged = reapAll(ring, 2)
        // Both the send and the recv report all 16 bytes.
        assertEquals(Map(3L -> message.length, 4L -> message.length), exchanged)
        assertEquals(message, text(received, message.length))
        Seq(client, server, lfd).foreach(sockets.close(_).block())
    }

    @Test def readAndWriteThroughTheRingOnAPipe(): Unit = withRing(8) { ring =>
        val linker = Linker.nativeLinker()
        // pipe is called through the native linker because neither binding opens pipes.
        val pipe   = linker.downcallHandle(linker.defaultLookup().find("pipe").orElseThrow(), FunctionDescriptor.of(JAVA_INT, ADDRESS))
        val fds    = Buffer.alloc[Int](2)
        // fds(0) receives the read end and fds(1) the write end.
        assertEquals(0, pipe.invokeExact(fds.raw.asInstanceOf[MemorySegment]): Int)
        val message = "piped"
        val out     = bytes(message)
        // An offset of -1 asks for the descriptor's current position rather than a fixed offset.
        prep(ring, 5)(uring.kyo_uring_prep_write(_, fds(1), out, message.length, -1L))
        assertEquals(1, uring.io_uring_submit(ring))
        // The write completes with its byte count, 5, before the read is even prepared.
        assertEquals((5L, message.length, 0), reap(ring))
        val received = Buffer.alloc[Byte](16)
        prep(ring, 6)(uring.kyo_uring_prep_read(_, fds(0), received, 16, -1L))
        assertEquals(1, uring.io_uring_submit(ring))
        assertEquals((6L, message.length, 0), reap(ring))
        assertEquals(message, text(received, message.length))
        Seq(fds(0), fds(1)).foreach(sockets.close(_).block())
    }

    @Test def multishotAcceptTakesTwoConnectionsWithMoreFlag(): Unit = withRing(8) { ring =>
        assertEquals(2, uring.kyo_uring_recv_multishot_flag()) // IORING_RECV_MULTISHOT
        val (lfd, port) = listener(sockets)
        val peer        = Buffer.alloc[Byte](SOCK_ADDR_LEN)
        val peerLen     = int(SOCK_ADDR_LEN)
        prep(ring, 7)(uring.kyo_uring_prep_multishot_accept(_, lfd, peer, peerLen, 0))
        assertEquals(1, uring.io_uring_submit(ring))
        // Both clients connect with blocking calls, and the one multishot accept completes once
        // for each of them.
        val clients = Seq.fill(2) {
            val fd = sockets.socket(AF_INET, SOCK_STREAM, 0)
            assertEquals(0, sockets.connect(fd, sockaddr(port), SOCK_ADDR_LEN).block())
            fd
        }
        val accepted = Seq.fill(2)(reap(ring))
        for (data, res, flags) <- accepted do
            assertEquals(7L, data)
            assertTrue(res >= 0, s"accept: $res")
            // The more flag on each completion shows the accept is still armed.
            assertEquals(more, flags & more)
        (clients ++ accepted.map(_._2) :+ lfd).foreach(sockets.close(_).block())
    }

    @Test def cancelledRecvCompletesWithECANCELED(): Unit = withRing(8) { ring =>
        val (client, server) = connectedPair(sockets)
        val pending          = Buffer.alloc[Byte](8)
        prep(ring, 8)(uring.kyo_uring_prep_recv(_, server, pending, 8, 0))
        // Submitted, but nothing completes in time: a timeout, not a count with no completion.
        assertEquals(-62, uring.kyo_uring_submit_and_wait_timeout(ring, Buffer.alloc[Long](1), 20_000_000L).block())
        // Cancels by the pending recv's tag, 8.
        prep(ring, 9)(uring.kyo_uring_prep_cancel64(_, 8, 0))
        assertEquals(1, uring.io_uring_submit(ring))
        // The recv completes cancelled with -125, and the cancel request itself succeeds with 0.
        assertEquals(Map(8L -> -125, 9L -> 0), reapAll(ring, 2))
        Seq(client, server).foreach(sockets.close(_).block())
    }

    @Test def multishotPollFiresWhenDataArrives(): Unit = withRing(8) { ring =>
        val (client, server) = connectedPair(sockets)
        prep(ring, 10)(uring.kyo_uring_prep_poll_multishot(_, server, 1 /* POLLIN */ ))
        assertEquals(1, uring.io_uring_submit(ring))
        assertEquals(1L, sockets.send(client, bytes("!"), 1, 0).block())
        val (data, res, flags) = reap(ring)
        // res holds the ready events, so only the POLLIN bit is checked.
        assertEquals((10L, 1, more), (data, res & 1, flags & more))
        Seq(client, server).foreach(sockets.close(_).block())
    }

    @Test def peerClosedBeforeAndAfterThePeerCloses(): Unit =
        val (client, server) = connectedPair(sockets)
        // 0 while the client is open, 1 once it has closed, and negative once the server's own
        // descriptor is closed.
        assertEquals(0, uring.kyo_uring_poll_peer_closed(server))
        assertEquals(0, sockets.close(client).block())
        assertEquals(1, uring.kyo_uring_poll_peer_closed(server))
        assertEquals(0, sockets.close(server).block())
        assertEquals(-9, uring.kyo_uring_poll_peer_closed(server))
    end peerClosedBeforeAndAfterThePeerCloses

    @Test def eventfdCountsWakeUps(): Unit =
        // Non-blocking, so reading a counter of zero returns -11 instead of waiting.
        val fd = uring.kyo_uring_eventfd_create(0, 0x800 /* EFD_NONBLOCK */ )
        assertTrue(fd >= 0, s"eventfd: $fd")
        assertEquals(-11, uring.kyo_uring_eventfd_read(fd))
        assertEquals(0, uring.kyo_uring_eventfd_write(fd))
        assertEquals(0, uring.kyo_uring_eventfd_write(fd))
        // A single read returns the sum of both writes, 2.
        assertEquals(2, uring.kyo_uring_eventfd_read(fd))
        assertEquals(0, uring.kyo_uring_eventfd_close(fd))
        // Closing the same descriptor again fails with a negative result.
        assertEquals(-9, uring.kyo_uring_eventfd_close(fd))
    end eventfdCountsWakeUps
end IoUringBindingsTest
