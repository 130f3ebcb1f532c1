/*
 * Keeps all GoogleStore billing behavior under a second activity class name.
 */
package kr.co.sysavan.ssiap;

public class UnifiedStore extends GoogleStore {
}
