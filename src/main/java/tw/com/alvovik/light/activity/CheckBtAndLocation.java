/*
 * Declares a public class with no fields, methods or behaviour.
 */
package tw.com.alvovik.light.activity;

public class CheckBtAndLocation {
}
