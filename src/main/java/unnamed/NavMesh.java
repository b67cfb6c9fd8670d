package unnamed;

// 내비메시 트라이앵글

public final class NavMesh{

    public short edgeIndex;                 // 삼각형 인덱스 / 플래그
    public int adaptiveCenterX;             // 메시 X 오프셋
    public NavMesh[] neighbors;
    public String label;
    public NavMesh parent;
    public int originY;                     // Y 위치 / 메시 Y 오프셋
    public short[] vertexIndices;
    public short[] adjacent;
    public int screenX;                     // X 위치 / 메시 마스크
    public int count;
    public int[] xBuffer;
    public int[] yBuffer;
    public int triangleCount;
    public int[] uBuffer;
    public int movementStepsX;
    public boolean visited;
    public int[] vBuffer;
    public int shift;                       // 좌표 스케일 시프트
    public int movementStepsY;
    public int depth_0;                     // Z 위치 / 메시 Z 오프셋
    StreamReader[] vertices;
    NavMesh[] triangles;

    public void reset(){
        edgeIndex = -1;
        depth_0 = 0;
        originY = 0;
        screenX = 0;
    }

    public NavMesh( NavMesh parent ){
        this.vertexIndices = new short[3];
        this.adjacent = new short[3];
    }

    public NavMesh(){
        reset();
    }

    public NavMesh( boolean m ){

    }

    NavMesh( boolean k, boolean m ){

    }

    NavMesh( boolean shift, boolean m, boolean k ){

    }

    NavMesh( boolean shift, boolean m, boolean k, boolean downloadAborted ){
        xBuffer = new int[5];
        yBuffer = new int[5];
        uBuffer = new int[5];
        vBuffer = new int[5];
    }

    public NavMesh( MenuScreen menu, int triangleCount, int screenX, int count, NavMesh parent ){
        this.triangleCount = triangleCount;
        this.screenX = screenX;
        this.count = count;
        this.parent = parent;
    }

    public NavMesh( MenuScreen menu, int i, NavMesh[] navMeshArray, int i2, int i3 ){
        triangleCount = i3;
        neighbors = navMeshArray;

        int i5 = 0;
        count = i2;

        // Each neighbour's parent has its own parent pointer set to this mesh. Entries that are
        // null or have no parent are skipped.
        while( i5 < count ){
            if( neighbors[i5] != null && neighbors[i5].parent != null ){
                neighbors[i5].parent.parent = this;
            }
            i5++;
        }
    }

    /**
     * A negative shift scales down and a positive one scales up before the offset is added. For
     * example, with shift -2 and offset 10, 400 maps to 110.
     */
    int mapZ( int i ){

        int i3;

        if( shift < 0 ){
            i3 = i >> -shift;
        }else{
            i3 = i << shift;
        }

        return i3 + depth_0;
    }

    private int mapY( int i ){

        int i3;

        if( shift < 0 ){
            i3 = i >> -shift;
        }else{
            i3 = i << shift;
        }

        return i3 + originY;
    }

    private int mapX( int i ){

        int i3;

        if( shift >= 0 ){
            i3 = i << shift;
        }else{
            i3 = i >> -shift;
        }

        return i3 + adaptiveCenterX;
    }

    /**
     * This is the inverse of mapX. For example, with shift -2 and offset 10, 110 returns 400. Bits
     * dropped by the right shift in mapX are not recovered.
     */
    int unmapX( int i ){

        int i2 = i - adaptiveCenterX;

        if( shift < 0 ){
            return i2 << -shift;
        }
        return i2 >> shift;
    }

    int unmapY( int i ){

        int i2 = i - originY;

        if( shift < 0 ){
            return i2 << -shift;
        }
        return i2 >> shift;
    }

    // 삼각형 평면 위 (x, y) 지점의 높이 보간
    int interpolateZ( int i, int x, int y ){
        NavMesh m = triangles[i];

        // The masks strip the sign bit, which only marks the edge direction.
        StreamReader v = vertices[m.vertexIndices[0] & Short.MAX_VALUE];
        StreamReader nw = vertices[m.vertexIndices[1] & Short.MAX_VALUE];
        StreamReader w = vertices[m.vertexIndices[2] & Short.MAX_VALUE];

        long j4 = x - ((long) v.x << 8);
        long j5 = y - ((long) v.y << 8);
        long j7 = (long) (w.x - nw.x) << 8;
        long j9 = (long) (w.y - nw.y) << 8;
        long j11 = (long) (nw.x - v.x) << 8;
        long j13 = (long) (nw.y - v.y) << 8;
        long j15 = (long) v.z << 8;
        long j17 = (j7 * j13) - (j9 * j11);
        if( j17 != 0 ){
            j15 += (int) (((((long) (w.z - nw.z) << 8) * ((j4 * j13) - (j5 * j11)))
                    + (((long) (nw.z - v.z) << 8) * ((j5 * j7) - (j4 * j9)))) / j17);
        }
        return (int) j15;
    }

    /**
     * The current position in navMesh and the target are both moved into mesh space before
     * walking. A triangle index of -1 skips the walk and goes straight to the full search.
     */
    void placeOnMesh( int x, int y, NavMesh navMesh ){
        int blockedEdge = -1;
        navMesh.screenX = unmapX( navMesh.screenX );
        navMesh.originY = unmapY( navMesh.originY );

        int unMapX = unmapX( x );
        int unMapY = unmapY( y );

        short s = navMesh.edgeIndex;
        int i = 0;
        // 현재 삼각형에서 이웃 삼각형으로 최대 7번까지 따라간다
        while( i <= 6 && navMesh.edgeIndex != -1 ){
            NavMesh navMesh2 = triangles[navMesh.edgeIndex];
            int i4 = 0;

            while( true ){
                if( i4 < 3 ){
                    // Edge i4 runs to the next vertex, wrapping from 2 to 0.
                    int i5 = i4 >= 2 ? 0 : i4 + 1;
                    boolean isOnRight;
                    StreamReader vertex1;
                    StreamReader vertex2;
                    // 음수 인덱스는 변의 방향이 반대임을 뜻한다
                    if( navMesh2.vertexIndices[i4] < 0 ){
                        vertex1 = vertices[navMesh2.vertexIndices[i5] & Short.MAX_VALUE];
                        vertex2 = vertices[navMesh2.vertexIndices[i4] & Short.MAX_VALUE];
                        isOnRight = true;
                    }else{
                        vertex1 = vertices[navMesh2.vertexIndices[i4] & Short.MAX_VALUE];
                        vertex2 = vertices[navMesh2.vertexIndices[i5] & Short.MAX_VALUE];
                        isOnRight = false;
                    }
                    long j3 = (unMapX - ((long) vertex1.x << 8)) * ((long) (vertex2.y - vertex1.y) << 8)
                            + (unMapY - ((long) vertex1.y << 8)) * ((long) (vertex1.x - vertex2.x) << 8);
                    // If the target is on the inner side of this edge, try the next edge. Reaching
                    // i4 == 3 means the target lies in this triangle.
                    if( isOnRight ? j3 > 0 : j3 <= 0 ){
                        i4++;
                        continue;
                    }
                    int i7 = unMapY - navMesh.originY;
                    int i8 = navMesh.screenX - unMapX;
                    long j = (long) ((vertex1.x << 8) - navMesh.screenX) * i7 + (long) ((vertex1.y << 8) - navMesh.originY) * i8;
                    long j4 = (long) ((vertex2.x << 8) - navMesh.screenX) * i7 + (long) ((vertex2.y << 8) - navMesh.originY) * i8;
                    long j5 = (navMesh.screenX - ((long) vertex1.x << 8)) * ((long) (vertex2.y - vertex1.y) << 8)
                            + (navMesh.originY - ((long) vertex1.y << 8)) * ((long) (vertex1.x - vertex2.x) << 8);
                    boolean crossed;
                    if( isOnRight ){
                        // The edge only counts when the move from the current position to the
                        // target actually crosses it.
                        crossed = (j <= 0 && j4 > 0) || j5 <= 0;
                    }else{
                        crossed = (j > 0 && j4 <= 0) || j5 > 0;
                    }
                    if( !crossed ){
                        i4++;
                        continue;
                    }
                    short s2 = navMesh2.adjacent[i4];
                    // 이웃 삼각형의 플래그가 메시 마스크와 겹칠 때만 넘어간다
                    if( s2 >= 0 && (triangles[s2].edgeIndex & screenX) != 0 ){
                        s = navMesh.edgeIndex;
                        navMesh.edgeIndex = s2;
                        blockedEdge = -1;
                    }else{
                        // An edge already slid along in this triangle is not slid along again,
                        // which stops endless pushing.
                        if( blockedEdge == i4 && s == navMesh.edgeIndex ){
                            i4++;
                            continue;
                        }
                        // A second blocked edge in the same triangle leaves the target at the
                        // current position, so the object stops.
                        if( blockedEdge != -1 && s == navMesh.edgeIndex ){
                            unMapX = navMesh.screenX;
                            unMapY = navMesh.originY;
                            i4 = 3;
                        }else{
                            // 막힌 변을 따라 미끄러지도록 목표점을 밀어낸다
                            long j6 = (long) (vertex2.x - vertex1.x) << 8;
                            long j7 = (long) (vertex2.y - vertex1.y) << 8;
                            // j9 is four times the squared edge length, and j11 is five times the
                            // cross product, both scaled down by 2^16. j11/j9 is then about 1.25
                            // times the signed distance over length squared, which pushes the
                            // point slightly past the edge back inside.
                            long j9 = j7 * j7 + j6 * j6 << 2 >> 16;
                            long j11 = (j7 * (unMapX - (vertex1.x << 8)) - j6 * (unMapY - (vertex1.y << 8))) * 5 >> 16;
                            unMapX -= (int) (j7 * j11 / j9);
                            unMapY += (int) (j6 * j11 / j9);
                            blockedEdge = i4;
                        }
                    }
                }
                // Any exit before all three edges pass counts as one step, and the walk restarts
                // in the triangle now current.
                if( i4 != 3 ){
                    i++;
                    break;
                }
                // The point is written back in world space, with its height taken from the final
                // triangle.
                if( navMesh.edgeIndex >= 0 ){
                    navMesh.screenX = mapX( unMapX );
                    navMesh.originY = mapY( unMapY );
                    navMesh.depth_0 = mapZ( interpolateZ( navMesh.edgeIndex, unMapX, unMapY ) );
                }
                return;
            }
        }

        // 따라가기에 실패하면 모든 삼각형에서 목표점을 포함하는 것을 찾는다
        navMesh.edgeIndex = -1;
        // If no triangle contains the target, edgeIndex stays -1, and screenX and originY are left
        // in mesh space.
        for( int i10 = 0; i10 < triangleCount; i10++ ){
            int i11 = 0;
            NavMesh navMesh5 = triangles[i10];
            for( ; i11 < 3; i11++ ){
                int i12 = i11 < 2 ? i11 + 1 : 0;
                boolean outsideTriangle;
                StreamReader vertex3;
                StreamReader vertex4;
                if( navMesh5.vertexIndices[i11] < 0 ){
                    vertex3 = vertices[navMesh5.vertexIndices[i12] & Short.MAX_VALUE];
                    vertex4 = vertices[navMesh5.vertexIndices[i11] & Short.MAX_VALUE];
                    outsideTriangle = true;
                }else{
                    outsideTriangle = false;
                    vertex3 = vertices[navMesh5.vertexIndices[i11] & Short.MAX_VALUE];
                    vertex4 = vertices[navMesh5.vertexIndices[i12] & Short.MAX_VALUE];
                }
                long j12 = (unMapX - ((long) vertex3.x << 8)) * ((long) (vertex4.y - vertex3.y) << 8)
                        + (unMapY - ((long) vertex3.y << 8)) * ((long) (vertex3.x - vertex4.x) << 8);
                if( outsideTriangle ? j12 <= 0 : j12 > 0 ){
                    break;
                }
            }
            if( i11 == 3 ){
                navMesh.edgeIndex = (short) i10;
                navMesh.screenX = mapX( unMapX );
                navMesh.originY = mapY( unMapY );
                navMesh.depth_0 = mapZ( interpolateZ( i10, unMapX, unMapY ) );
                return;
            }
        }
    }
}
