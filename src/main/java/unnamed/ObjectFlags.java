package unnamed;

final class ObjectFlags{
    public final boolean visible;
    public final int index;

    /**
     * Only the visibility flag and index are kept; the other arguments are ignored.
     */
    public ObjectFlags( int x, int z, boolean visible, int index, int lineSeg, String texture ){
        this.visible = visible;
        this.index = index;
    }
}
