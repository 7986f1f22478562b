/*
 * Declares an empty public class with no fields or methods.
 */
package kr.co.sysavan.wordpower_android;

public class DataBindingTriggerClass {
}
