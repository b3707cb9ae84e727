package kyo.net.internal

import kyo.AllowUnsafe

/**
 * Hooks into the BoringSSL-based TLS layer, for that layer's tests, over the native library
 * libkyonet_boringssl. The tests own the SSL and hand it in as a 64-bit address.
 */
trait BoringSslTestBindings:
    /** Pushes one error of the SSL library onto the calling thread's error queue. */
    def kyo_bssl_test_put_error()(using AllowUnsafe): Unit

    /** From now on every write of ssl fails outright; 1, or 0 when ssl is 0. */
    def kyo_bssl_test_break_write_bio(ssl: Long)(using AllowUnsafe): Int
end BoringSslTestBindings
