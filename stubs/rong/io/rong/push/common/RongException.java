// Stand-in for Rong Cloud push's RongException: a push registration failure.
package io.rong.push.common;

public class RongException extends Exception {
}
