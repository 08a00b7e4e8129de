/*
 * Stand-in for a class of the myTarget ads SDK under the shortened name the program uses (that SDK
 * is not available here); not the real SDK. No ad is ever available: each load reports "no ad".
 */
package l2;

/** The reward that a rewarded ad grants. */
public interface f_2 {
}
