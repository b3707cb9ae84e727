// Stand-in, not the real runtime: the pieces of package kyo.ffi.internal that the bindings
// import (Scratch, FfiUnsafe, AbiCheck, NativeLoader, BlockingBridge), written from their calls.
// The maker's runtime is not fetched; only the called members are here.
package kyo.ffi.internal

import java.lang.foreign.Arena
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kyo.Fiber
import scala.reflect.ClassTag

/** A bump arena of native memory, one per thread and key, for the short-lived allocations of a call. */
final class Scratch private (size: Long):
    private val segment = Arena.ofAuto().allocate(size, 16)
    private var top     = 0L

    def mark(): Long             = top
    def reset(mark: Long): Unit  = top = mark

    def alloc(size: Long, align: Long, iface: String, method: String): MemorySegment =
        val base  = segment.address()
        val start = (base + top + align - 1) / align * align - base
        if start + size > segment.byteSize() then
            throw IllegalStateException(s"$iface.$method: scratch arena of ${segment.byteSize()} bytes is used up")
        top = start + size
        segment.asSlice(start, size)
    end alloc
end Scratch

object Scratch:
    private val current = ThreadLocal.withInitial(() => java.util.HashMap[String, Scratch]())

    /** The arena's size in bytes: the system property kyo.ffi.scratchSize, 4096 by default. */
    def configuredSize(): Long = java.lang.Long.getLong("kyo.ffi.scratchSize", 4096L)

    def currentFor(key: String, size: Long): Scratch = current.get().computeIfAbsent(key, _ => new Scratch(size))
end Scratch

object FfiUnsafe:
    /** raw as a T, or a failure naming the call and what was expected. */
    def expect[T](raw: Any, expectation: String, iface: String, method: String)(using tag: ClassTag[T]): T =
        expect(raw, tag.runtimeClass.asInstanceOf[Class[T]], expectation, iface, method)

    def expect[T](raw: Any, cls: Class[T], expectation: String, iface: String, method: String): T =
        raw match
            case ref: AnyRef if cls.isInstance(ref) => cls.cast(ref)
            case _ => throw IllegalArgumentException(s"$iface.$method: expected $expectation, got $raw")
end FfiUnsafe

object AbiCheck:
    private val version = 1

    def verify(expected: Int, iface: String): Unit =
        if expected != version then
            throw IllegalStateException(s"$iface: built for binding ABI $expected, this runtime speaks $version")
end AbiCheck

object NativeLoader:
    /** "c" is the C library; any other name is lib<name>.so, looked up on java.library.path. */
    def load(name: String): SymbolLookup =
        if name == "c" then Linker.nativeLinker().defaultLookup()
        else
            val file = System.mapLibraryName(name)
            System.getProperty("java.library.path", "").split(java.io.File.pathSeparator)
                .map(Path.of(_, file)).find(Files.isRegularFile(_)) match
                case Some(path) => SymbolLookup.libraryLookup(path, Arena.global())
                case None       => throw UnsatisfiedLinkError(s"native library $name ($file) is not on java.library.path")
end NativeLoader

object BlockingBridge:
    private val threads = Executors.newCachedThreadPool { task =>
        val thread = Thread(task, "kyo-blocking")
        thread.setDaemon(true)
        thread
    }

    /** Runs block on a thread that may block; the fiber completes with its value or its exception. */
    def run[A](block: => A): Fiber.Unsafe[A, Any] =
        Fiber.Unsafe(CompletableFuture.supplyAsync(() => block, threads))
end BlockingBridge
