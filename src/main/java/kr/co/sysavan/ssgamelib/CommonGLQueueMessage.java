/*
 * Implementations decide where and when each Runnable runs; Runnable::run runs it at once on the
 * caller's thread.
 */
package kr.co.sysavan.ssgamelib;

/**
 * Hands a callback to the thread the native game reads its results on. Each bridge keeps one and
 * posts every result to the game through it.
 */
public interface CommonGLQueueMessage {
    void run(Runnable runnable);
}
