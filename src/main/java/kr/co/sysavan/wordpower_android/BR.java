/*
 * Defines one public integer constant, _all, whose value is zero.
 */
package kr.co.sysavan.wordpower_android;

public class BR {
  public static final int _all = 0;
}
