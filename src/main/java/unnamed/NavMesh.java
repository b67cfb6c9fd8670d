/*
 * Holds a navigation mesh of triangles over StreamReader vertices and moves a probe across it.
 * placeOnMesh converts the probe's position and the target into mesh space with unmapX/unmapY. It
 * walks from the probe's triangle through adjacent triangles and slides the target along blocked
 * edges. It then writes back world x, y and a height taken from the triangle's plane through
 * mapX/mapY/mapZ. The same class also serves as a triangle record, as the probe itself, and as a
 * menu node linked through items and parent.
 */
package unnamed;

// 내비메시 트라이앵글

public final class NavMesh{

    /**
     * On a probe, -1 means it is on no triangle, and placeOnMesh then goes straight to the full
     * scan.
     */
    public short triangleIndex;                 // 삼각형 인덱스 / 플래그
    public int originX;             // 메시 X 오프셋
    public NavMesh[] items;
    public String label;
    public NavMesh parent;
    public int originY;                     // Y 위치 / 메시 Y 오프셋
    public short[] vertexIndices;
    public short[] adjacent;
    /**
     * placeOnMesh reads the mesh's screenX as the mask and the probe's screenX as its X
     * coordinate.
     */
    public int screenX;                     // X 위치 / 메시 마스크
    public int count;
    public int[] xBuffer;
    public int[] yBuffer;
    public int triangleCount;
    public int[] uBuffer;
    public int movementStepsX;
    public boolean itemsHidden;
    public int[] vBuffer;
    /**
     * A positive value scales mesh units up into world units and a negative value scales them
     * down; unmapping shifts the other way and drops low bits when it shifts right.
     */
    public int shift;                       // 좌표 스케일 시프트
    public int movementStepsY;
    public int originZ;                     // Z 위치 / 메시 Z 오프셋
    /**
     * Indexed by triangle vertexIndices with the sign bit masked off, because that bit only marks
     * the edge direction.
     */
    StreamReader[] vertices;
    /**
     * Indexed by triangle number and by adjacent entries; the mesh's triangleCount bounds the
     * fallback scan.
     */
    NavMesh[] triangles;

    /**
     * Puts the probe on no triangle; originX and shift are left as they are.
     */
    public void reset(){
        triangleIndex = -1;
        originZ = 0;
        originY = 0;
        screenX = 0;
    }

    /**
     * Triangle record with three vertex slots and three neighbour slots, one neighbour per edge.
     */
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

    /**
     * Menu entry: triangleCount holds the text id, screenX the action and parent the submenu.
     */
    public NavMesh( MenuScreen menu, int textId, int action, int count, NavMesh submenu ){
        this.triangleCount = textId;
        this.screenX = action;
        this.count = count;
        this.parent = submenu;
    }

    /**
     * Menu container; it points each item's submenu back at this node, skipping null items and
     * items without a submenu.
     */
    public NavMesh( MenuScreen menu, int i, NavMesh[] menuItems, int itemCount, int kind ){
        triangleCount = kind;
        items = menuItems;

        int index = 0;
        count = itemCount;

        while( index < count ){
            if( items[index] != null && items[index].parent != null ){
                items[index].parent.parent = this;
            }
            index++;
        }
    }

    /**
     * Example: shift 2, originZ 100, value 5 gives 5 << 2 + 100 = 120; shift -2 with value 20
     * gives 20 >> 2 + 100 = 105.
     */
    int mapZ( int value ){

        int scaled;

        if( shift < 0 ){
            scaled = value >> -shift;
        }else{
            scaled = value << shift;
        }

        return scaled + originZ;
    }

    private int mapY( int value ){

        int scaled;

        if( shift < 0 ){
            scaled = value >> -shift;
        }else{
            scaled = value << shift;
        }

        return scaled + originY;
    }

    private int mapX( int value ){

        int scaled;

        if( shift >= 0 ){
            scaled = value << shift;
        }else{
            scaled = value >> -shift;
        }

        return scaled + originX;
    }

    int unmapX( int value ){

        // Inverse of mapX: shift 2, originX 100 and value 120 give (120 - 100) >> 2 = 5, with
        // truncation toward negative infinity.
        int relative = value - originX;

        if( shift < 0 ){
            return relative << -shift;
        }
        return relative >> shift;
    }

    int unmapY( int value ){

        int relative = value - originY;

        if( shift < 0 ){
            return relative << -shift;
        }
        return relative >> shift;
    }

    // 삼각형 평면 위 (x, y) 지점의 높이 보간
    int interpolateZ( int index, int x, int y ){
        // Height on the plane through the three vertices. det is the cross product of edges v1→v2
        // and v0→v1, and each z difference is weighted by the point's cross product with the other
        // edge. At the point (vertex1.x << 8, vertex1.y << 8) the first weight is 0 and the second
        // equals det, so the result is vertex1.z << 8. A degenerate triangle (det 0) returns
        // vertex0's height.
        NavMesh triangle = triangles[index];

        StreamReader vertex0 = vertices[triangle.vertexIndices[0] & Short.MAX_VALUE];
        StreamReader vertex1 = vertices[triangle.vertexIndices[1] & Short.MAX_VALUE];
        StreamReader vertex2 = vertices[triangle.vertexIndices[2] & Short.MAX_VALUE];

        long dx = x - ((long) vertex0.x << 8);
        long dy = y - ((long) vertex0.y << 8);
        long edge12X = (long) (vertex2.x - vertex1.x) << 8;
        long edge12Y = (long) (vertex2.y - vertex1.y) << 8;
        long edge01X = (long) (vertex1.x - vertex0.x) << 8;
        long edge01Y = (long) (vertex1.y - vertex0.y) << 8;
        long z = (long) vertex0.z << 8;
        long det = (edge12X * edge01Y) - (edge12Y * edge01X);
        if( det != 0 ){
            z += (int) (((((long) (vertex2.z - vertex1.z) << 8) * ((dx * edge01Y) - (dy * edge01X)))
                    + (((long) (vertex1.z - vertex0.z) << 8) * ((dy * edge12X) - (dx * edge12Y)))) / det);
        }
        return (int) z;
    }

    void placeOnMesh( int x, int y, NavMesh probe ){
        // Edge that the target was last slid along; reset to -1 whenever the probe enters a
        // neighbour.
        int blockedEdge = -1;
        // The probe's position is converted in place, so the comparisons below run in mesh space,
        // with vertex coordinates shifted left by 8 to match.
        probe.screenX = unmapX( probe.screenX );
        probe.originY = unmapY( probe.originY );

        int unMapX = unmapX( x );
        int unMapY = unmapY( y );

        // previousTriangle differs from the current triangle once the probe has entered another
        // triangle, and the blocked-edge checks below test for that.
        short previousTriangle = probe.triangleIndex;
        int steps = 0;
        // 현재 삼각형에서 이웃 삼각형으로 최대 7번까지 따라간다
        while( steps <= 6 && probe.triangleIndex != -1 ){
            // Read again on each pass because a move changes probe.triangleIndex.
            NavMesh triangle = triangles[probe.triangleIndex];
            int edge = 0;

            while( true ){
                if( edge < 3 ){
                    // edgeEnd is the edge's next vertex, wrapping from 2 to 0.
                    int edgeEnd = edge >= 2 ? 0 : edge + 1;
                    boolean isOnRight;
                    StreamReader vertex1;
                    StreamReader vertex2;
                    // 음수 인덱스는 변의 방향이 반대임을 뜻한다
                    if( triangle.vertexIndices[edge] < 0 ){
                        vertex1 = vertices[triangle.vertexIndices[edgeEnd] & Short.MAX_VALUE];
                        vertex2 = vertices[triangle.vertexIndices[edge] & Short.MAX_VALUE];
                        isOnRight = true;
                    }else{
                        vertex1 = vertices[triangle.vertexIndices[edge] & Short.MAX_VALUE];
                        vertex2 = vertices[triangle.vertexIndices[edgeEnd] & Short.MAX_VALUE];
                        isOnRight = false;
                    }
                    // Cross product of (target − vertex1) with the edge direction; its sign gives
                    // the target's side, and long math keeps the scaled products from overflowing.
                    long targetSide = (unMapX - ((long) vertex1.x << 8)) * ((long) (vertex2.y - vertex1.y) << 8)
                            + (unMapY - ((long) vertex1.y << 8)) * ((long) (vertex1.x - vertex2.x) << 8);
                    // If the target is on the inner side of this edge, try the next edge. Reaching
                    // edge == 3 means the target lies in this triangle.
                    if( isOnRight ? targetSide > 0 : targetSide <= 0 ){
                        edge++;
                        continue;
                    }
                    // moveNormal is perpendicular to the move from the current position to the
                    // target. The edge counts as crossed if its endpoints fall on opposite sides
                    // of that line, or if the current position is already outside the edge.
                    int moveNormalX = unMapY - probe.originY;
                    int moveNormalY = probe.screenX - unMapX;
                    long vertex1Side = (long) ((vertex1.x << 8) - probe.screenX) * moveNormalX + (long) ((vertex1.y << 8) - probe.originY) * moveNormalY;
                    long vertex2Side = (long) ((vertex2.x << 8) - probe.screenX) * moveNormalX + (long) ((vertex2.y << 8) - probe.originY) * moveNormalY;
                    long currentSide = (probe.screenX - ((long) vertex1.x << 8)) * ((long) (vertex2.y - vertex1.y) << 8)
                            + (probe.originY - ((long) vertex1.y << 8)) * ((long) (vertex1.x - vertex2.x) << 8);
                    boolean crossed;
                    if( isOnRight ){
                        crossed = (vertex1Side <= 0 && vertex2Side > 0) || currentSide <= 0;
                    }else{
                        crossed = (vertex1Side > 0 && vertex2Side <= 0) || currentSide > 0;
                    }
                    if( !crossed ){
                        edge++;
                        continue;
                    }
                    short neighbor = triangle.adjacent[edge];
                    // 이웃 삼각형의 플래그가 메시 마스크와 겹칠 때만 넘어간다
                    if( neighbor >= 0 && (triangles[neighbor].triangleIndex & screenX) != 0 ){
                        previousTriangle = probe.triangleIndex;
                        probe.triangleIndex = neighbor;
                        blockedEdge = -1;
                    }else{
                        // Hitting the edge just slid along again skips it, so the remaining edges
                        // are tested.
                        if( blockedEdge == edge && previousTriangle == probe.triangleIndex ){
                            edge++;
                            continue;
                        }
                        // Hitting a different edge after a slide, before leaving the starting
                        // triangle, abandons the move: the target becomes the current position,
                        // which is written back as the result.
                        if( blockedEdge != -1 && previousTriangle == probe.triangleIndex ){
                            unMapX = probe.screenX;
                            unMapY = probe.originY;
                            edge = 3;
                        }else{
                            // 막힌 변을 따라 미끄러지도록 목표점을 밀어낸다
                            long edgeX = (long) (vertex2.x - vertex1.x) << 8;
                            long edgeY = (long) (vertex2.y - vertex1.y) << 8;
                            // lengthSquared is four times the squared edge length, and cross is five times
                            // the cross product, both scaled down by 2^16. cross/lengthSquared is then about 1.25
                            // times the signed distance over length squared, which pushes the
                            // point slightly past the edge back inside.
                            long lengthSquared = edgeY * edgeY + edgeX * edgeX << 2 >> 16;
                            long cross = (edgeY * (unMapX - (vertex1.x << 8)) - edgeX * (unMapY - (vertex1.y << 8))) * 5 >> 16;
                            // The displacement (-edgeY, edgeX) × cross / lengthSquared is
                            // perpendicular to the edge, so the target keeps its position along
                            // the edge.
                            unMapX -= (int) (edgeY * cross / lengthSquared);
                            unMapY += (int) (edgeX * cross / lengthSquared);
                            blockedEdge = edge;
                        }
                    }
                }
                // edge is 3 when every edge passed or the move was abandoned. Any other value
                // means a move or slide happened, so this pass ends and the walk restarts, with at
                // most seven passes in all.
                if( edge != 3 ){
                    steps++;
                    break;
                }
                if( probe.triangleIndex >= 0 ){
                    probe.screenX = mapX( unMapX );
                    probe.originY = mapY( unMapY );
                    probe.originZ = mapZ( interpolateZ( probe.triangleIndex, unMapX, unMapY ) );
                }
                return;
            }
        }

        // 따라가기에 실패하면 모든 삼각형에서 목표점을 포함하는 것을 찾는다
        probe.triangleIndex = -1;
        // If no triangle contains the target, triangleIndex stays -1, and screenX and originY are left
        // in mesh space.
        for( int candidateIndex = 0; candidateIndex < triangleCount; candidateIndex++ ){
            // Uses the same inside test as the walk: the target must be on the inner side of all
            // three edges. Neighbour flags and the mask are not checked here, and the first
            // triangle that passes wins.
            int candidateEdge = 0;
            NavMesh candidate = triangles[candidateIndex];
            for( ; candidateEdge < 3; candidateEdge++ ){
                int candidateEnd = candidateEdge < 2 ? candidateEdge + 1 : 0;
                boolean edgeReversed;
                StreamReader vertex3;
                StreamReader vertex4;
                if( candidate.vertexIndices[candidateEdge] < 0 ){
                    vertex3 = vertices[candidate.vertexIndices[candidateEnd] & Short.MAX_VALUE];
                    vertex4 = vertices[candidate.vertexIndices[candidateEdge] & Short.MAX_VALUE];
                    edgeReversed = true;
                }else{
                    edgeReversed = false;
                    vertex3 = vertices[candidate.vertexIndices[candidateEdge] & Short.MAX_VALUE];
                    vertex4 = vertices[candidate.vertexIndices[candidateEnd] & Short.MAX_VALUE];
                }
                long targetSide = (unMapX - ((long) vertex3.x << 8)) * ((long) (vertex4.y - vertex3.y) << 8)
                        + (unMapY - ((long) vertex3.y << 8)) * ((long) (vertex3.x - vertex4.x) << 8);
                if( edgeReversed ? targetSide <= 0 : targetSide > 0 ){
                    break;
                }
            }
            if( candidateEdge == 3 ){
                probe.triangleIndex = (short) candidateIndex;
                probe.screenX = mapX( unMapX );
                probe.originY = mapY( unMapY );
                probe.originZ = mapZ( interpolateZ( candidateIndex, unMapX, unMapY ) );
                return;
            }
        }
    }
}
