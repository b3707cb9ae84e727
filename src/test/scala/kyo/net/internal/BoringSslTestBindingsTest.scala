/*
 * Tests the two BoringSSL hooks by calling libssl directly through the Java foreign-function API.
 * One test empties the thread's error queue, lets the hook push an error and checks the library
 * number packed into it. The other runs a client handshake on memory BIOs, with and without the
 * write-breaking hook, and compares the SSL_get_error codes.
 */
package kyo.net.internal

import java.lang.foreign.*
import java.lang.foreign.ValueLayout.*
import java.lang.invoke.MethodHandle
import kyo.AllowUnsafe.permit
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Plays the TLS layer: builds client SSLs on memory BIOs through BoringSSL and hands them in. */
class BoringSslTestBindingsTest:
    val hooks: BoringSslTestBindings = BoringSslTestBindingsImpl()

    // The hooks' library links BoringSSL's libssl and libcrypto, so both are loaded by soname now.
    val linker = Linker.nativeLinker()
    /**
     * Looked up in the global arena, so the library stays loaded for the whole run.
     */
    val ssl    = SymbolLookup.libraryLookup("libssl.so.0", Arena.global())

    /**
     * orElseThrow makes a missing symbol fail while the fields below are built, before any test
     * body runs.
     */
    def fn(name: String, result: MemoryLayout, args: MemoryLayout*): MethodHandle =
        linker.downcallHandle(ssl.find(name).orElseThrow(), FunctionDescriptor.of(result, args*))

    def proc(name: String, args: MemoryLayout*): MethodHandle =
        linker.downcallHandle(ssl.find(name).orElseThrow(), FunctionDescriptor.ofVoid(args*))

    val errGetError   = fn("ERR_get_error", JAVA_INT)
    val tlsMethod     = fn("TLS_method", ADDRESS)
    val sslCtxNew     = fn("SSL_CTX_new", ADDRESS, ADDRESS)
    val sslNew        = fn("SSL_new", ADDRESS, ADDRESS)
    val bioSMem       = fn("BIO_s_mem", ADDRESS)
    val bioNew        = fn("BIO_new", ADDRESS, ADDRESS)
    val sslSetBio     = proc("SSL_set_bio", ADDRESS, ADDRESS, ADDRESS)
    val connectState  = proc("SSL_set_connect_state", ADDRESS)
    val doHandshake   = fn("SSL_do_handshake", JAVA_INT, ADDRESS)
    val sslGetError   = fn("SSL_get_error", JAVA_INT, ADDRESS, JAVA_INT)

    /** A client SSL on two memory BIOs, with no server behind them: its handshake's SSL_get_error. */
    def handshakeError(breakWrites: Boolean): Int =
        val method = tlsMethod.invokeExact(): MemorySegment
        val ctx    = sslCtxNew.invokeExact(method): MemorySegment
        val client = sslNew.invokeExact(ctx): MemorySegment
        val rbio   = bioNew.invokeExact(bioSMem.invokeExact(): MemorySegment): MemorySegment
        val wbio   = bioNew.invokeExact(bioSMem.invokeExact(): MemorySegment): MemorySegment
        sslSetBio.invokeExact(client, rbio, wbio): Unit
        connectState.invokeExact(client): Unit
        // Called after the BIOs are set and before SSL_do_handshake, so the handshake already runs
        // against the broken writes; 1 is the hook's success result.
        if breakWrites then assertEquals(1, hooks.kyo_bssl_test_break_write_bio(client.address()))
        val ret = doHandshake.invokeExact(client): Int
        sslGetError.invokeExact(client, ret): Int
    end handshakeError

    @Test def putErrorQueuesAnSslLibraryError(): Unit =
        // Drains earlier errors so that the next ERR_get_error returns the hook's error.
        while (errGetError.invokeExact(): Int) != 0 do ()
        hooks.kyo_bssl_test_put_error()
        val packed = errGetError.invokeExact(): Int
        // The library number is in the top 8 bits of the packed code, so a packed value of
        // 0x10000041 gives 16.
        assertEquals(16, (packed >>> 24) & 0xff, "ERR_LIB_SSL")
        // The hook queued exactly one error.
        assertEquals(0, errGetError.invokeExact(): Int)
    end putErrorQueuesAnSslLibraryError

    @Test def brokenWriteBioFailsTheHandshakeOutright(): Unit =
        // With no server behind the BIOs, an intact handshake stops waiting for input.
        assertEquals(2, handshakeError(breakWrites = false), "SSL_ERROR_WANT_READ")
        val broken = handshakeError(breakWrites = true)
        assertTrue(broken == 1 || broken == 5, s"SSL_ERROR_SSL or SSL_ERROR_SYSCALL, got $broken")
        // A zero address is refused with 0.
        assertEquals(0, hooks.kyo_bssl_test_break_write_bio(0L))
    end brokenWriteBioFailsTheHandshakeOutright
end BoringSslTestBindingsTest
