/*
 * io_uring for IoUringBindingsImpl, over liburing. The ring is a struct io_uring in memory the
 * caller allocates (kyo_uring_sizeof() bytes); an SQE is a struct io_uring_sqe *; a completion
 * travels as its address in a 64-bit integer, and cqePtr is the caller's slot that receives one.
 */
#define _GNU_SOURCE /* POLLRDHUP */
#include <errno.h>
#include <liburing.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/eventfd.h>
#include <sys/utsname.h>
#include <unistd.h>

#define CQE(c) ((struct io_uring_cqe *)(uintptr_t)(c))

int kyo_uring_queue_init(int entries, struct io_uring *ring, int flags) {
    return io_uring_queue_init((unsigned)entries, ring, (unsigned)flags);
}

void kyo_uring_queue_exit(struct io_uring *ring) { io_uring_queue_exit(ring); }

int kyo_uring_submit(struct io_uring *ring) { return io_uring_submit(ring); }

int64_t kyo_uring_sizeof(void) { return (int64_t)sizeof(struct io_uring); }

int kyo_uring_get_features(struct io_uring *ring) { return (int)ring->features; }

struct io_uring_sqe *kyo_uring_get_sqe(struct io_uring *ring) { return io_uring_get_sqe(ring); }

int kyo_uring_prep_read(struct io_uring_sqe *sqe, int fd, void *buf, int nbytes, int64_t offset) {
    io_uring_prep_read(sqe, fd, buf, (unsigned)nbytes, (__u64)offset);
    return 0;
}

int kyo_uring_prep_write(struct io_uring_sqe *sqe, int fd, void *buf, int nbytes, int64_t offset) {
    io_uring_prep_write(sqe, fd, buf, (unsigned)nbytes, (__u64)offset);
    return 0;
}

int kyo_uring_prep_recv(struct io_uring_sqe *sqe, int fd, void *buf, int64_t len, int flags) {
    io_uring_prep_recv(sqe, fd, buf, (size_t)len, flags);
    return 0;
}

int kyo_uring_prep_send(struct io_uring_sqe *sqe, int fd, void *buf, int64_t len, int flags) {
    io_uring_prep_send(sqe, fd, buf, (size_t)len, flags);
    return 0;
}

void kyo_uring_prep_accept(struct io_uring_sqe *sqe, int fd, struct sockaddr *addr, socklen_t *addrlen, int flags) {
    io_uring_prep_accept(sqe, fd, addr, addrlen, flags);
}

void kyo_uring_prep_multishot_accept(struct io_uring_sqe *sqe, int fd, struct sockaddr *addr, socklen_t *addrlen, int flags) {
    io_uring_prep_multishot_accept(sqe, fd, addr, addrlen, flags);
}

void kyo_uring_prep_connect(struct io_uring_sqe *sqe, int fd, struct sockaddr *addr, int addrlen) {
    io_uring_prep_connect(sqe, fd, addr, (socklen_t)addrlen);
}

void kyo_uring_prep_cancel64(struct io_uring_sqe *sqe, int64_t userData, int flags) {
    io_uring_prep_cancel64(sqe, (__u64)userData, flags);
}

void kyo_uring_prep_poll_multishot(struct io_uring_sqe *sqe, int fd, int pollMask) {
    io_uring_prep_poll_multishot(sqe, fd, (unsigned)pollMask);
}

void kyo_uring_prep_nop(struct io_uring_sqe *sqe) { io_uring_prep_nop(sqe); }

void kyo_uring_sqe_set_data64(struct io_uring_sqe *sqe, int64_t data) { io_uring_sqe_set_data64(sqe, (__u64)data); }

static struct __kernel_timespec timespec_of(int64_t ns) {
    struct __kernel_timespec ts = {.tv_sec = ns / 1000000000, .tv_nsec = ns % 1000000000};
    return ts;
}

/* 0 with the completion's address in *cqePtr, -ETIME when timeoutNs runs out, else -errno. */
int kyo_uring_wait_cqe_timeout(struct io_uring *ring, int64_t *cqePtr, int64_t timeoutNs) {
    struct io_uring_cqe *cqe = NULL;
    struct __kernel_timespec ts = timespec_of(timeoutNs);
    int ret = io_uring_wait_cqe_timeout(ring, &cqe, &ts);
    if (ret == 0) *cqePtr = (int64_t)(uintptr_t)cqe;
    return ret;
}

/* Submits what is prepared and waits for one completion: the number submitted, -ETIME when none
 * completes within timeoutNs (what was submitted stays submitted), else -errno. */
int kyo_uring_submit_and_wait_timeout(struct io_uring *ring, int64_t *cqePtr, int64_t timeoutNs) {
    struct io_uring_cqe *cqe = NULL;
    struct __kernel_timespec ts = timespec_of(timeoutNs);
    int pending = (int)io_uring_sq_ready(ring);
    int ret = io_uring_submit_and_wait_timeout(ring, &cqe, 1, &ts, NULL);
    if (ret < 0) return ret;
    if (cqe == NULL) return -ETIME;
    *cqePtr = (int64_t)(uintptr_t)cqe;
    return pending;
}

int kyo_uring_peek_cqe(struct io_uring *ring, int64_t *cqePtr) {
    struct io_uring_cqe *cqe = NULL;
    int ret = io_uring_peek_cqe(ring, &cqe);
    if (ret == 0) *cqePtr = (int64_t)(uintptr_t)cqe;
    return ret;
}

int kyo_uring_cqe_get_flags(int64_t cqe) { return (int)CQE(cqe)->flags; }

int64_t kyo_uring_cqe_get_data64(int64_t cqe) { return (int64_t)io_uring_cqe_get_data64(CQE(cqe)); }

int kyo_uring_cqe_res(int64_t cqe) { return CQE(cqe)->res; }

void kyo_uring_cqe_seen(struct io_uring *ring, int64_t cqe) { io_uring_cqe_seen(ring, CQE(cqe)); }

int kyo_uring_recv_multishot_flag(void) { return IORING_RECV_MULTISHOT; }

/* The running kernel's version as (major << 16) | (minor << 8) | patch, patch capped at 255. */
int kyo_uring_kernel_version(void) {
    struct utsname u;
    int major = 0, minor = 0, patch = 0;
    if (uname(&u) != 0) return -errno;
    sscanf(u.release, "%d.%d.%d", &major, &minor, &patch);
    return (major << 16) | (minor << 8) | (patch > 255 ? 255 : patch);
}

/* 1 when a ring of depth entries can be set up here, else 0. */
int kyo_uring_probe_available(int depth) {
    struct io_uring ring;
    if (io_uring_queue_init((unsigned)depth, &ring, 0) != 0) return 0;
    io_uring_queue_exit(&ring);
    return 1;
}

/* Without blocking: 1 when fd's peer has closed or shut down its sending side, 0 if not. */
int kyo_uring_poll_peer_closed(int fd) {
    struct pollfd p = {.fd = fd, .events = POLLRDHUP};
    if (poll(&p, 1, 0) < 0) return -errno;
    if (p.revents & POLLNVAL) return -EBADF;
    return (p.revents & (POLLRDHUP | POLLHUP)) ? 1 : 0;
}

int kyo_uring_eventfd_create(int initval, int flags) {
    int fd = eventfd((unsigned)initval, flags);
    return fd < 0 ? -errno : fd;
}

int kyo_uring_eventfd_write(int fd) { return eventfd_write(fd, 1) < 0 ? -errno : 0; }

/* Reads and resets the counter: its value, or -errno (-EAGAIN when non-blocking and none). */
int kyo_uring_eventfd_read(int fd) {
    eventfd_t value;
    return eventfd_read(fd, &value) < 0 ? -errno : (int)value;
}

int kyo_uring_eventfd_close(int fd) { return close(fd) < 0 ? -errno : 0; }
