// Stand-in for the JSR 184 class javax.microedition.m3g.Group, for building and running without an M3G implementation.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector<Node> children = new Vector<Node>();

    /**
     * Null or parented children are accepted; M3G throws.
     */
    public void addChild(Node child) {
        children.addElement(child);
    }
}
