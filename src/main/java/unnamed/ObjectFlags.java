package unnamed;

final class ObjectFlags{
    public final boolean hasExternalReferences;
    public final int totalFileSize;

    /**
     * Only hasExternalReferences and totalFileSize are kept; the other arguments are ignored.
     */
    public ObjectFlags( int versionMajor, int versionMinor, boolean hasExternalReferences, int totalFileSize, int approximateContentSize, String authoringField ){
        this.hasExternalReferences = hasExternalReferences;
        this.totalFileSize = totalFileSize;
    }
}
