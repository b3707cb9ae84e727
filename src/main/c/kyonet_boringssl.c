/* Test hooks into BoringSSL for the tests of the TLS layer, which own the SSL. */
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/ssl.h>
#include <pthread.h>
#include <stdint.h>

/* Pushes one error of the SSL library onto the calling thread's error queue. */
void kyo_bssl_test_put_error(void) { OPENSSL_PUT_ERROR(SSL, ERR_R_INTERNAL_ERROR); }

static BIO_METHOD *broken_write_method;
static pthread_once_t broken_write_once = PTHREAD_ONCE_INIT;

/* Fails every write outright: no retry flag is left set. */
static int broken_write(BIO *bio, const char *data, int len) {
    BIO_clear_retry_flags(bio);
    return -1;
}

static void make_broken_write_method(void) {
    broken_write_method = BIO_meth_new(0, "kyo broken write");
    BIO_meth_set_write(broken_write_method, broken_write);
}

/* ssl is an SSL*; from now on each of its writes fails. 1, or 0 when ssl is 0. */
int kyo_bssl_test_break_write_bio(int64_t ssl) {
    if (ssl == 0) return 0;
    pthread_once(&broken_write_once, make_broken_write_method);
    BIO *bio = BIO_new(broken_write_method);
    BIO_set_init(bio, 1);
    SSL_set0_wbio((SSL *)(uintptr_t)ssl, bio);
    return 1;
}
