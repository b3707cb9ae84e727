/*
 * Exposes two native test hooks from the kyonet_boringssl library through the Java foreign
 * function API. The companion object runs an ABI check, loads the library and builds one downcall
 * handle per function, each set to capture errno. Each instance method takes an errno-sized
 * segment from a scratch allocator keyed by the bindings name, passes it with its arguments to the
 * handle, and resets the allocator to its earlier mark.
 */
package kyo.net.internal

import java.lang.foreign.*
import java.lang.invoke.MethodHandle
import kyo.AllowUnsafe
import kyo.ffi.internal.AbiCheck

final class BoringSslTestBindingsImpl extends BoringSslTestBindings:
    // Touching the companion forces its initializer, so ABI, library and symbol failures surface
    // when an instance is built rather than on first call.
    BoringSslTestBindingsImpl.loaded()
    def kyo_bssl_test_put_error()(using AllowUnsafe): Unit =
        val scratch = kyo.ffi.internal.Scratch.currentFor("kyo.net.internal.BoringSslTestBindings", kyo.ffi.internal.Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            // With captureCallState, the handle expects this segment as its first argument, ahead
            // of the native parameters.
            val errnoSeg = scratch.alloc(
                BoringSslTestBindingsImpl.captureLayout.byteSize(),
                BoringSslTestBindingsImpl.captureLayout.byteAlignment(),
                "kyo.net.internal.BoringSslTestBindings",
                "kyo_bssl_test_put_error"
            )
            BoringSslTestBindingsImpl.kyo_bssl_test_put_errorMH.invokeExact(errnoSeg): Unit
        finally
            // Resetting in finally frees the segment even when the native call throws.
            scratch.reset(mark)
        end try
    end kyo_bssl_test_put_error
    def kyo_bssl_test_break_write_bio(ssl: Long)(using AllowUnsafe): Int =
        val scratch = kyo.ffi.internal.Scratch.currentFor("kyo.net.internal.BoringSslTestBindings", kyo.ffi.internal.Scratch.configuredSize())
        val mark    = scratch.mark()
        try
            val errnoSeg = scratch.alloc(
                BoringSslTestBindingsImpl.captureLayout.byteSize(),
                BoringSslTestBindingsImpl.captureLayout.byteAlignment(),
                "kyo.net.internal.BoringSslTestBindings",
                "kyo_bssl_test_break_write_bio"
            )
            // The Int and Long types must match the descriptor exactly for invokeExact.
            BoringSslTestBindingsImpl.kyo_bssl_test_break_write_bioMH.invokeExact(errnoSeg, ssl): Int
        finally
            scratch.reset(mark)
        end try
    end kyo_bssl_test_break_write_bio
end BoringSslTestBindingsImpl

object BoringSslTestBindingsImpl:
    // Object fields initialize in order, so this check runs before the library loads.
    AbiCheck.verify(1, "kyo.net.internal.BoringSslTestBindings")
    private def loaded(): Unit = ()
    private val lib: SymbolLookup =
        kyo.ffi.internal.NativeLoader.load("kyonet_boringssl")
    private val linker: Linker = Linker.nativeLinker()
    private val capture: Linker.Option =
        Linker.Option.captureCallState("errno")
    private val captureLayout: StructLayout =
        Linker.Option.captureStateLayout()
    private val kyo_bssl_test_put_errorMH: MethodHandle =
        linker.downcallHandle(
            lib.find("kyo_bssl_test_put_error").orElseThrow(),
            FunctionDescriptor
                .ofVoid(),
            capture
        )
    private val kyo_bssl_test_break_write_bioMH: MethodHandle =
        linker.downcallHandle(
            lib.find("kyo_bssl_test_break_write_bio").orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_LONG
            ),
            capture
        )
end BoringSslTestBindingsImpl
