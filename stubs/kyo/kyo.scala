// Stand-in, not the real runtime: the pieces of package kyo that the bindings import
// (AllowUnsafe, Maybe, Fiber.Unsafe), written from their callers. The maker's runtime is not
// fetched; only the members that the bindings, their tests and the example call are here.
package kyo

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/** The capability every native call takes. A caller that accepts the risk writes `import AllowUnsafe.permit`. */
sealed abstract class AllowUnsafe

object AllowUnsafe:
    given permit: AllowUnsafe = new AllowUnsafe {}

/** A value that is Present or Absent. */
sealed abstract class Maybe[+A]

object Maybe:
    final case class Present[+A](value: A) extends Maybe[A]
    case object Absent                     extends Maybe[Nothing]

object Fiber:
    /** A pending result of type A; S names the effects still pending, none here. */
    final class Unsafe[A, S](future: CompletableFuture[A]):
        /** Waits for the result, or rethrows the exception the computation ended with. */
        def block(): A =
            try future.join()
            catch case e: CompletionException => throw e.getCause
    end Unsafe
end Fiber
