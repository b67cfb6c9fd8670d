package unnamed;

//레이스 트랙 데이터
final class RaceTrack{

    public int startX;                                       // 시작 X
    public int startY;                                       // 시작 Y
    public boolean finished;                                 // 레이스 완주
    public boolean crashed;                                  // 충돌 플래그
    public int startSlot;                                    // 그리드 슬롯
    public int track;                                        // 트랙 번호 (0-3)
    public int lane;                                         // 레인 위치 (0-3)
    public int turnType;                                     // 회전 타입 (0, 1, 2)
    public int turnDir;                                      // 회전 방향
    public int gearIndex;                                    // 기어 인덱스
    public int phase;                                        // 레이스 단계 (0,1,2,3)
    public boolean boosted;                                  // 부스터 플래그
    public boolean braking;                                  // 브레이크 플래그
    public boolean ready;                                    // 트랙 준비 완료
    public boolean drifting;                                 // 드리프트 상태
    public int segmentEndC;                                  // 경로 위치 C
    public int pendingSeg;                                   // 보류 세그먼트 인덱스
    public int exitX;                                        // 세그먼트 출구 X
    public int segmentType;                                  // 지형 타입
    public int tint;                                         // 지형 틴트 RGB
    public int tintStep;                                     // 틴트 단계
    public boolean wrecked;                                  // 파괴 플래그
    public int segmentStart;                                 // 경로 시작 위치
    public int segmentEndB;                                  // 경로 위치 B
    public int leftX;                                        // 좌 차선 X
    public int rightX;                                       // 우 차선 X
    public int centerX;                                      // 도로 중심 X
    public int segmentEndA;                                  // 경로 위치 A
    public boolean pitStop;                                  // 피트 정지 플래그
    private GameCanvas game;

    public RaceTrack( GameCanvas game ){
        this.game = game;
        // The slot is kept in 0..3 with Math.abs before the modulo.
        startSlot = Math.abs(this.game.nextRandom()) % 4;
        ready = false;
    }

    /**
     * 세그먼트 시작 위치 설정, 나머지 경로 위치 초기화
     */
    private void resetSegment( int paramCh, int baseA, int baseB, int targetZ, int gainA ){
        segmentStart = paramCh;
        segmentEndA = -1;
        segmentEndB = -1;
        segmentEndC = -1;
    }

    /**
     * 레인 지형 세그먼트 설정
     * @param segType 세그먼트 타입
     * @param laneR 우측 차선 좌표
     * @param laneL 좌측 차선 좌표
     * @param roadC 도로 중심 좌표
     * @param exitX 세그먼트 출구 X좌표 (불필요시 -1)
     */
    private void setSegmentData( int segType, int laneR, int laneL, int roadC, int pitY, int exitX ){
        segmentType = segType;
        leftX = laneR;
        rightX = laneL;
        centerX = roadC;
        pendingSeg = -1;
        this.exitX = exitX;
        // Segment types 250, 244 and 238 each get their own tint and step. Any other type gets the
        // 250 tint with step 0.
        switch( segmentType ){
            case 250:
                tint = 0x36307D;   tintStep = 55;   break;
            case 244:
                tint = 0x7D5F58;   tintStep = 48;   break;
            case 238:
                tint = 0x291842;   tintStep = 55;   break;
            default:   // 기본
                tint = 0x36307D;   tintStep = 0;    break;
        }
    }

    //레이스 트랙 초기화 메서드
    final void setTrack( int trackNum, int laneNum ){

        track = trackNum;
        lane = laneNum;

        if( lane < 0 ){
            // A negative lane picks the next grid slot in turn, cycling 0..3 across calls.
            lane = ( startSlot % 4 );
            ++startSlot;
        }

        // These flags are cleared before the switch so each lane case only needs to set the ones
        // it turns on.
        phase = 0;
        wrecked = false;
        ready = false;
        drifting = false;
        finished = false;
        crashed = false;

        // The switch uses laneNum as passed, not the slot chosen above, so a negative lane falls
        // through every case.
        switch( trackNum ){
        case 0:
            switch( laneNum ){
            case 0:
                turnType = 0;
                turnDir = 1;
                // In every case the three lane coordinates are consecutive odd numbers two apart,
                // and the segment start is two below the first, e.g. 449, 451, 453, 455.
                setSegmentData( 250, 451, 455, 453, -1, -1 );
                resetSegment( 449, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 1;
                turnDir = 1;
                drifting = true;
                setSegmentData( 238, 381, 385, 383, -1, -1 );
                resetSegment( 379, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 2;
                turnDir = 1;
                // Only turnType 2 lanes pass an exit X, always two above the last lane coordinate,
                // e.g. 431.
                setSegmentData( 244, 425, 429, 427, -1, 431 );
                resetSegment( 423, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                // This lane starts wrecked at a nonzero phase with gear 0; the same pattern recurs
                // once per track.
                phase = 1;
                wrecked = true;
                setSegmentData( 238, 451, 455, 453, -1, -1 );
                resetSegment( 449, -1, -1, -1, 0 );
                return;
            }
            break;

        case 1:
            switch( laneNum ){
            case 0:
                turnType = 1;
                turnDir = 1;
                drifting = true;
                setSegmentData( 238, 373, 377, 375, -1, -1 );
                resetSegment( 371, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                phase = 1;
                wrecked = true;
                setSegmentData( 244, 417, 421, 419, -1, -1 );
                resetSegment( 415, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 2;
                turnDir = 1;
                setSegmentData( 244, 407, 411, 409, -1, 413 );
                resetSegment( 405, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                setSegmentData( 244, 417, 421, 419, -1, -1 );
                resetSegment( 415, -1, -1, -1, 0 );
                return;
            }
            break;

        case 2:
            switch( laneNum ){
            case 0:
                turnType = 0;
                turnDir = 1;
                setSegmentData( 250, 443, 447, 445, -1, -1 );
                resetSegment( 441, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 1;
                turnDir = 1;
                setSegmentData( 238, 389, 393, 391, -1, -1 );
                resetSegment( 387, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 2;
                turnDir = 1;
                setSegmentData( 244, 397, 401, 399, -1, 403 );
                resetSegment( 395, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                phase = 2;
                wrecked = true;
                setSegmentData( 250, 443, 447, 445, -1, -1 );
                resetSegment( 441, -1, -1, -1, 0 );
                return;
            }
            break;

        case 3:
            switch( laneNum ){
            case 0:
                turnType = 2;
                turnDir = 1;
                setSegmentData( 238, 355, 359, 357, -1, 361 );
                resetSegment( 353, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                phase = 3;
                wrecked = true;
                setSegmentData( 250, 435, 439, 437, -1, -1 );
                resetSegment( 433, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 1;
                turnDir = 1;
                drifting = true;
                setSegmentData( 238, 365, 369, 367, -1, -1 );
                resetSegment( 363, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                setSegmentData( 250, 435, 439, 437, -1, -1 );
                resetSegment( 433, -1, -1, -1, 0 );
                return;
            }
            break;
        }
    }

    RaceTrack(){
    }

    RaceTrack( boolean compat ){
    }
}
