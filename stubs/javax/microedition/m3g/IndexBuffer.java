// Stand-in for the M3G (JSR 184) renderer: the base of the index buffers a mesh draws with.
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
