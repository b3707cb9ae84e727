// Stand-in, not the real runtime: Buffer and Ffi of package kyo.ffi, written from the bindings'
// calls. The maker's runtime is not fetched; only the members the bindings, their tests and the
// example call are here.
package kyo.ffi

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.*

/** Native memory for n elements of Byte, Int or Long, freed when the buffer is unreachable. */
final class Buffer[A] private (segment: MemorySegment, elem: Buffer.Elem[A]):
    /** The platform's carrier of the memory: a MemorySegment on the JVM. */
    def raw: AnyRef                  = segment
    def apply(index: Int): A         = elem.get(segment, index)
    def update(index: Int, value: A): Unit = elem.set(segment, index, value)
end Buffer

object Buffer:
    final class Elem[A](val size: Long, val get: (MemorySegment, Long) => A, val set: (MemorySegment, Long, A) => Unit)

    given Elem[Byte] = Elem(1, _.getAtIndex(JAVA_BYTE, _), _.setAtIndex(JAVA_BYTE, _, _))
    given Elem[Int]  = Elem(4, _.getAtIndex(JAVA_INT, _), _.setAtIndex(JAVA_INT, _, _))
    given Elem[Long] = Elem(8, _.getAtIndex(JAVA_LONG, _), _.setAtIndex(JAVA_LONG, _, _))

    /** n zeroed elements, aligned for any of the element types. */
    def alloc[A](n: Int)(using elem: Elem[A]): Buffer[A] =
        new Buffer(Arena.ofAuto().allocate(n * elem.size, 16), elem)
end Buffer

object Ffi:
    /** A call's plain result; the bindings fold a failure into -errno. */
    type Outcome[A] = A

    /** A native object standing for an A, opaque to callers. */
    opaque type Handle[A] = AnyRef

    def wrapHandle[A](raw: AnyRef): Handle[A]      = raw
    def unwrapHandle[A](handle: Handle[A]): AnyRef = handle
end Ffi
