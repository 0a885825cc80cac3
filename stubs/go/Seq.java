// Stand-in for gomobile's runtime class go.Seq: the native side it readies is not loaded here.
package go;

public abstract class Seq {
    private Seq() {
    }

    public static void touch() {
    }
}
