/*
 * Stand-in for a class of the myTarget ads SDK under the shortened name the program uses (that SDK
 * is not available here); not the real SDK. No ad is ever available: each load reports "no ad".
 */
package o2;

/** A load error, by its code. */
public class b_2 {
    public static final int NO_AD = 1000;

    public final int code;

    public b_2(int code) {
        this.code = code;
    }
}
