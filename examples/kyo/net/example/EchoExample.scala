package kyo.net.example

import kyo.AllowUnsafe.permit
import kyo.Maybe
import kyo.ffi.Buffer
import kyo.ffi.Ffi
import kyo.net.internal.posix.*

/**
 * Sends a message (the command line, or a default) over 127.0.0.1 and back, once through the
 * blocking socket calls and once through io_uring, and prints what came back each time.
 */
object EchoExample:
    val AF_INET     = 2
    val SOCK_STREAM = 1
    /**
     * Size in bytes of the IPv4 address that sockaddr builds, and of every address buffer here.
     */
    val addrLen     = 16

    /**
     * Both binding objects are built once and shared by the two echo paths.
     */
    val sockets = SocketBindingsImpl()
    val uring   = IoUringBindingsImpl()

    def main(args: Array[String]): Unit =
        val message = if args.isEmpty then "hello, loopback" else args.mkString(" ")
        println(s"blocking sockets echoed: ${echoBlocking(message)}")
        println(s"io_uring echoed:         ${echoThroughRing(message)}")

    def stop(reason: String): Nothing =
        System.err.println(reason)
        sys.exit(1)

    /** A result that the bindings folded into -errno ends the program, non-zero. */
    def ok(call: String, result: Long): Int =
        // For example, a send result of -11 prints "send failed: -11" and exits, while zero or a
        // positive count comes back as an Int.
        if result < 0 then stop(s"$call failed: $result")
        result.toInt

    def sockaddr(port: Int): Buffer[Byte] =
        val addr = Buffer.alloc[Byte](addrLen)
        // Writes only the non-zero bytes: the family at 0, the port big-endian at 2 and 3, and 127
        // and 1 at 4 and 7 for 127.0.0.1. Port 40000 gives 0x9C at byte 2 and 0x40 at byte 3.
        Seq(0 -> AF_INET, 2 -> (port >> 8), 3 -> port, 4 -> 127, 7 -> 1).foreach((i, v) => addr(i) = v.toByte)
        addr

    def lengthBuffer(): Buffer[Int] =
        val len = Buffer.alloc[Int](1)
        // accept and getsockname read this as the room in their address buffer and may overwrite
        // it with the length they filled.
        len(0) = addrLen
        len

    def bytes(text: String): Buffer[Byte] =
        val data = text.getBytes("UTF-8")
        val buf  = Buffer.alloc[Byte](data.length)
        data.indices.foreach(i => buf(i) = data(i))
        buf

    def text(buf: Buffer[Byte], length: Int): String = String(Array.tabulate(length)(buf(_)), "UTF-8")

    /** A socket listening on 127.0.0.1 at a port the kernel picks: (fd, port). */
    def listen(): (Int, Int) =
        val fd = ok("socket", sockets.socket(AF_INET, SOCK_STREAM, 0))
        // Port 0 lets the kernel pick a free port, which is why getsockname must read it back.
        ok("bind", sockets.bind(fd, sockaddr(0), addrLen))
        ok("listen", sockets.listen(fd, 8))
        val bound = Buffer.alloc[Byte](addrLen)
        // The bound port sits big-endian in bytes 2 and 3, and masking with 0xff undoes Byte's
        // sign, so 0x9C and 0x40 give (156 << 8) | 64 = 40000.
        ok("getsockname", sockets.getsockname(fd, bound, lengthBuffer()))
        (fd, ((bound(2) & 0xff) << 8) | (bound(3) & 0xff))
    end listen

    def echoBlocking(message: String): String =
        val (lfd, port) = listen()
        val client      = ok("socket", sockets.socket(AF_INET, SOCK_STREAM, 0))
        // connect's fiber is started before accept is awaited, because blocking on accept first
        // would wait for a client that this thread has not started yet.
        val connecting  = sockets.connect(client, sockaddr(port), addrLen)
        val server      = ok("accept", sockets.accept(lfd, Buffer.alloc[Byte](addrLen), lengthBuffer()).block())
        ok("connect", connecting.block())
        val out = bytes(message)
        // The length is the UTF-8 byte count that out holds, not the character count.
        ok("send", sockets.send(client, out, message.getBytes("UTF-8").length, 0).block())
        val atServer = Buffer.alloc[Byte](4096)
        val n        = ok("recv", sockets.recv(server, atServer, 4096, 0).block())
        // The server echoes exactly the n bytes it received.
        ok("send", sockets.send(server, atServer, n, 0).block())
        val back = Buffer.alloc[Byte](4096)
        val m    = ok("read", sockets.read(client, back, 4096).block())
        Seq(client, server, lfd).foreach(sockets.close(_).block())
        text(back, m)
    end echoBlocking

    def echoThroughRing(message: String): String =
        // The ring is a plain buffer of the size the native library reports, and
        // io_uring_queue_init fills it with room for 8 entries.
        val ring = Buffer.alloc[Byte](uring.kyo_uring_sizeof().toInt)
        ok("io_uring_queue_init", uring.io_uring_queue_init(8, ring, 0))
        // Reused by every wait to receive the address of one completion.
        val slot = Buffer.alloc[Long](1)

        /** Prepares one request per step, submits them and returns each completion's res, in step order. */
        def run(steps: (Ffi.Handle[IoUringSqe] => Unit)*): Seq[Int] =
            // Each request is tagged with its step index as user data, so its completion can be
            // matched whatever order the kernel delivers them in.
            for (step, i) <- steps.zipWithIndex do
                uring.kyo_uring_get_sqe(ring) match
                    case Maybe.Present(sqe) =>
                        step(sqe)
                        uring.kyo_uring_sqe_set_data64(sqe, i)
                    case Maybe.Absent => stop("kyo_uring_get_sqe: the submission queue is full")
            ok("io_uring_submit", uring.io_uring_submit(ring))
            val results = Array.fill(steps.size)(0)
            for _ <- steps do
                // Waits up to 5 seconds per completion, and a timeout's negative result ends the
                // program through ok.
                ok("kyo_uring_wait_cqe_timeout", uring.kyo_uring_wait_cqe_timeout(ring, slot, 5_000_000_000L).block())
                // Storing by tag keeps step order. If connect (tag 1) completes before accept (tag
                // 0), results(1) is filled first, but the Seq is still (accept's res, connect's
                // res).
                results(uring.kyo_uring_cqe_get_data64(slot(0)).toInt) = uring.kyo_uring_cqe_res(slot(0))
                uring.kyo_uring_cqe_seen(ring, slot(0))
            // A res is checked only after every completion is reaped, so a failure is named by its
            // step index.
            results.toSeq.zipWithIndex.map((res, i) => ok(s"ring request $i", res))
        end run

        val (lfd, port) = listen()
        val client      = ok("socket", sockets.socket(AF_INET, SOCK_STREAM, 0))
        val address     = sockaddr(port)
        // The kernel uses these buffers until the completions are reaped, so they are held in vals
        // (and through them by the steps) rather than made inside a step and dropped at once.
        val peer        = Buffer.alloc[Byte](addrLen)
        val peerLen     = lengthBuffer()
        // Accept and connect go in one batch, so neither has to finish before the other is
        // submitted.
        val Seq(server, _) = run(
            uring.kyo_uring_prep_accept(_, lfd, peer, peerLen, 0),
            uring.kyo_uring_prep_connect(_, client, address, addrLen)
        )
        val out      = bytes(message)
        val atServer = Buffer.alloc[Byte](4096)
        // The client's send and the server's recv share a batch, and n is the count the recv got.
        val Seq(_, n) = run(
            uring.kyo_uring_prep_send(_, client, out, message.getBytes("UTF-8").length, 0),
            uring.kyo_uring_prep_recv(_, server, atServer, 4096, 0)
        )
        val back = Buffer.alloc[Byte](4096)
        val Seq(_, m) = run(
            uring.kyo_uring_prep_send(_, server, atServer, n, 0),
            uring.kyo_uring_prep_recv(_, client, back, 4096, 0)
        )
        // The ring is torn down only after every request has been reaped, and the sockets are
        // closed after it.
        uring.io_uring_queue_exit(ring)
        Seq(client, server, lfd).foreach(sockets.close(_).block())
        text(back, m)
    end echoThroughRing
end EchoExample
